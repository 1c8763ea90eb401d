/*
 * Opens the app's SQLite database through one shared SQLiteOpenHelper and builds or upgrades its
 * schema one version step at a time. Both onCreate and onUpgrade pass each step number to
 * DatabaseMigrator.migrate through applyVersion, so a step's work is the same for fresh installs
 * and upgrades. After the schema work the helper starts background services, and on upgrade it
 * also stores the old and new versions in the "version" preferences.
 */
package it.selretra.app.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.selretra.app.service.MigrationService;
import it.selretra.app.service.StatisticsService;
import it.selretra.app.service.TagSaveService;
import it.selretra.app.util.DatabaseMigrator;
import it.selretra.app.util.Logger;

public final class DatabaseHelper extends SQLiteOpenHelper {

    // Database version
    private static final int DATABASE_VERSION = 25;

    /**
     * Created on the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static DatabaseHelper instance;
    private Context context;

    private DatabaseHelper(Context context) {
        super(context, "photonotes.db", null, DATABASE_VERSION);
        this.context = context;
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * The context the helper was created with, or null before the first getInstance call.
     */
    public static Context getContext() {
        return instance == null ? null : instance.context;
    }

    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
        int i= 1;
        // a new database runs every version step from the first one up to the current version.
        while(i <= DATABASE_VERSION) {
            applyVersion(sqLiteDatabase, i);
            i++;
        }
        // Both services are started only after the loop, once every step up to DATABASE_VERSION
        // has been applied.
        Intent intent = new Intent(context, TagSaveService.class);
        context.startService(intent);

        Intent intent1 = new Intent(context, StatisticsService.class);
        context.startService(intent1);
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        Logger.logDebug("DatabaseHelper", "<<< onUpgrade()");
        Logger.logDebug("DatabaseHelper", String.format("<<< database upgrade, oldVersion : %s, newversion : %s", oldVersion, newVersion));

        // record old and new db version.
        SharedPreferences.Editor editor = context.getSharedPreferences("version", context.MODE_PRIVATE).edit();
        editor.putInt("old_db_version", oldVersion);
        editor.putInt("new_db_version", newVersion);
        editor.apply();

        // Steps run from oldVersion+1 to newVersion inclusive, so upgrading from 22 to 25 applies
        // steps 23, 24 and 25 in that order.
        int i = oldVersion + 1;

        while(i <= newVersion) {
            applyVersion(sqLiteDatabase, i);
            i++;
        }

        Intent intent=new Intent(context, MigrationService.class);
        intent.putExtra("database_version", newVersion);
        // MigrationService runs the back-fills of every step after oldVersion.
        intent.putExtra("old_database_version", oldVersion);
        context.startService(intent);

        // These thresholds are checked against oldVersion, so an upgrade from 20 starts
        // StatisticsService and also enqueues tagging, while an upgrade from 24 only enqueues
        // tagging.
        if (oldVersion < 22) {
            Intent intent1 = new Intent(context, StatisticsService.class);
            context.startService(intent1);
        }
        if (oldVersion < 25) {
            TagSaveService.enqueueTagging(context, null, "holiday", null);
        }
    }

    private void applyVersion(final SQLiteDatabase sqLiteDatabase, final int i) {
        DatabaseMigrator.migrate(context,sqLiteDatabase, i);
    }
}
