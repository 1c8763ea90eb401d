/*
 * Looks up accounts registered on the device through AccountManager and returns the name of the
 * first account whose type equals a fixed type string, or null when no account matches; the three
 * methods run the same scan, each for a different type.
 */
package it.selretra.app.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountUtils {
    public static String getTwitterAccountName(Context context) {
        String returnAc = null;
        for (Account account : AccountManager.get(context).getAccounts()) {
            // Only the first match, in the order AccountManager returns accounts, is used; the
            // break ends the scan there, so later accounts of the same type are ignored.
            if (account.type.equals("com.twitter.android.auth.login")) {
                returnAc = account.name;
                break;
            }
        }

        return returnAc;
    }

    public static String getFacebookAccountName(Context context) {
        String name = null;
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (account.type.equals("com.facebook.auth.login")) {
                name = account.name;
                break;
            }
        }
        return name;
    }

    public static String getGoogleAccountName(Context context) {
        String returnAc = null;

        for (Account account : AccountManager.get(context).getAccounts()) {
            if (account.type.equals("com.google")) {
                returnAc = account.name;
                break;
            }
        }
        return returnAc;
    }
}
