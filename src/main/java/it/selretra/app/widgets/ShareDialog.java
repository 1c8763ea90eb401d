/*
 * Lets the user pick an app to share with, optionally asking first whether to share the image with
 * the note or the image alone. showOptions and shareImageOnly both lead to showShareList, which
 * builds the app list dialog. On the first share ever, that list appears only after a badge dialog
 * closes. Choosing an app dismisses the list and logs an analytics event unless tracking is
 * suppressed. It then records the choice in the share_event table and hands the app and the
 * image-only flag to the callback.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.selretra.app.R;
import it.selretra.app.adapter.ShareAppAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.ShareEventDao;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;

import java.util.Calendar;
import java.util.HashMap;

@SuppressLint({"ClickableViewAccessibility", "InflateParams", "DefaultLocale"})
public final class ShareDialog {

    // Receives the chosen app and whether only the image should be shared.
    public interface ShareCallback {
        void onAppSelected(ResolveInfo resolveInfo, boolean imageOnly);
    }

    protected Context context;
    protected Dialog shareDialog;
    protected ListView appList;
    // Set by shareImageOnly and never cleared. Once that method is called, no later share from
    // this object logs a sharing event.
    boolean suppressTracking = false;

    private DialogInterface.OnDismissListener dismissListener;
    // Attached only to the options prompt in showOptions. Cancelling the app list itself reaches
    // only the dismiss listener.
    private DialogInterface.OnCancelListener cancelListener;
    ShareCallback callback;

    public ShareDialog(final Context context, DialogInterface.OnDismissListener dismissListener,
                       DialogInterface.OnCancelListener cancelListener, ShareCallback callback) {
        this.context = context;
        this.dismissListener = dismissListener;
        this.cancelListener = cancelListener;
        this.callback = callback;
    }

    // With skip set, the prompt is bypassed and the list opens in image-only mode.
    public final void showOptions(boolean skip) {
        if (!skip) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.share_options_message)
                    .setPositiveButton(R.string.share_options_image_and_note, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showShareList(false);
                        }
                    })
                    .setNegativeButton(R.string.share_options_image_only, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showShareList(true);
                        }
                    })
                    .setOnCancelListener(cancelListener);
            builder.create().show();
        } else {
            showShareList(true);
        }
    }

    public final void shareImageOnly() {
        suppressTracking = true;
        showShareList(true);
    }

    private void showShareList(final boolean imageOnly) {
        LayoutInflater factory = LayoutInflater.from(context);
        View share = factory.inflate(R.layout.dialog_share_content, null);
        // A new dialog and adapter are built on each call, and the field keeps only the latest
        // dialog.
        shareDialog = new AlertDialog.Builder(context,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true)
                .setView(share).create();

        appList = (ListView) share.findViewById(R.id.lv_apps);
        final ShareAppAdapter appAdapter = new ShareAppAdapter(context);
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> av, final View view,
                                    final int position, final long id) {
                // Nulling the field after dismissing stops a repeated tap from dismissing the same
                // dialog twice. The rest of the handler still runs.
                if (shareDialog != null) {
                    shareDialog.dismiss();
                    shareDialog = null;
                }

                ResolveInfo resolveInfo = appAdapter.getApp(position);
                String appName = resolveInfo.activityInfo.loadLabel(context.getPackageManager()).toString();

                HashMap<String, String> map = new HashMap<>();
                map.put("app_name", appName);
                if (imageOnly) {
                    if (!suppressTracking) {
                        AnalyticsTracker.logEvent(context, "Click_Sharing_ImageOnly", map);
                    }
                } else {
                    if (!suppressTracking) {
                        AnalyticsTracker.logEvent(context, "Click_Sharing_PhotoNote", map);
                    }
                }
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // An app with an empty label is not recorded, but the callback below still fires.
                if (!TextUtils.isEmpty(appName)) {
                    // Upsert keyed by app name. An existing row gets share_count raised by one, so
                    // 4 becomes 5 and a missing value becomes 1. It also gets share_photo_count
                    // reset to 0 and last_share_time set to now. Otherwise a new row starts at
                    // count 1.
                    ContentValues cv = ShareEventDao.getShareEvent(db, appName);
                    if (cv != null) {
                        cv.put("app_name", appName);
                        Object count = cv.get("share_count");
                        cv.put("share_count", count == null ? 1 : (int) count + 1);
                        cv.put("share_photo_count", 0);
                        cv.put("last_share_time", currentTime);
                        if (!TextUtils.isEmpty(appName)) {
                            String whereClause = String.format("%s = ?", "app_name");
                            String[] whereArgs = {appName};
                            // Each write runs in its own transaction. endTransaction in finally
                            // commits only if setTransactionSuccessful was reached, and rolls back
                            // otherwise.
                            db.beginTransaction();
                            try {
                                int rows = db.update("share_event", cv, whereClause, whereArgs);
                                db.setTransactionSuccessful();
                                Logger.logDebug("ShareEventManager", "deleted recorder count >>> " + rows);
                            } finally {
                                db.endTransaction();
                            }
                        }
                    } else {
                        db.beginTransaction();
                        try {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("app_name", appName);
                            contentValues.put("share_count", 1);
                            contentValues.put("share_photo_count", 0);
                            contentValues.put("last_share_time", currentTime);
                            long id1 = db.insert("share_event", null, contentValues);
                            Logger.logDebug("ShareEventManager", "save a new recorder with id >>> " + id1);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
                // callback is called without a null check, so every ShareDialog needs a non-null
                // ShareCallback.
                callback.onAppSelected(resolveInfo, imageOnly);
            }
        });

        // The window is narrowed by a fixed 80 pixels, not a density-scaled amount, before it is
        // shown.
        int width = ScreenUtils.getScreenWidth(context);
        width = width - 80;
        Window dialogWindow = shareDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = width;
        dialogWindow.setAttributes(lp);
        shareDialog.setOnDismissListener(dismissListener);
        // On the first share ever, the badge is shown instead, and the list appears when the badge
        // is dismissed. The flag is cleared immediately, so later calls show the list directly.
        if (Prefs.loadBoolean(context,
                "is_first_share", true)) {
            final BadgeDialog dialog = new BadgeDialog(context);
            dialog.showMessage(context
                            .getString(R.string.title_first_share),
                    context.getString(R.string.msg_first_share));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    AnalyticsTracker.logEvent(context, "Click_CardDetail_ShareBadgeDialog");

                    shareDialog.show();
                }
            });
            Prefs.saveBoolean(context, "is_first_share", false);
        } else {
            shareDialog.show();
        }
    }
}
