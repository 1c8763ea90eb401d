/*
 * Handles a downloaded update package. installApk stores the package's absolute path in a private
 * preferences file and starts the system installer. A later cleanUpOldApk call reads that path
 * back, deletes the file and removes the stored entry. The two methods share state only through
 * that preference key.
 */
package it.selretra.app.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import it.selretra.app.util.Logger;

import java.io.File;

public final class UpdateManager {
    private static final File externalDir = Environment.getExternalStorageDirectory();
    private static final String CHANNEL = "CH.CST1502";
    private static final int prefixLength = 3;

    private static final String channelCode = CHANNEL.substring(prefixLength).toString();
    private static final String EDIT_PATH = "new_apk_path";
    private static final String EDIT_KEY = "new_apk_path";

    // Clean up old apkfile
    public static void cleanUpOldApk(Context context) {
        SharedPreferences pref = context.getSharedPreferences(EDIT_PATH, Context.MODE_PRIVATE);

        String old_path = pref.getString(EDIT_KEY, null);
        if (!TextUtils.isEmpty(old_path)) {
            File oldFile = new File(old_path);
            // The stored path is removed only when the file still exists; if the file is already
            // gone, the path stays in preferences.
            if (oldFile.exists()) {
                oldFile.delete();

                pref.edit().remove(EDIT_KEY).apply();
            }
        }

        com.umeng.update.c.a();
        com.umeng.update.c.a(context);
    }

    // Start installation
    public static void installApk(Context context, File apkFile) {
        SharedPreferences pref = context.getSharedPreferences(EDIT_PATH, Context.MODE_PRIVATE);
        // The path is stored before the installer starts so that a later cleanUpOldApk can find
        // the file; apply writes the change asynchronously.
        pref.edit().putString(EDIT_KEY, apkFile.getAbsolutePath()).apply();

        Intent install = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive MIME type makes the system's package installer handle the intent.
        install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(install);

        Logger.logDebug("UpdateManager", "start to install new apk");
    }

}
