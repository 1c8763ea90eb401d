/*
 * Applies one schema migration by running an SQL script from the app's assets in a single
 * transaction. migrate gets the script through readMigrationSql, removes carriage returns and --
 * comments, splits it into statements and runs them in order; a failing statement rolls back the
 * whole migration and its exception is rethrown to the caller.
 */
package it.selretra.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DatabaseMigrator {

    static final String TAG = "VersionMigrationUtil";

    public static void migrate(Context context, SQLiteDatabase db, int newVersion) {
        String sql = readMigrationSql(context, newVersion);

        // A missing asset yields null and an empty file an empty string; in both cases nothing
        // runs and no error reaches the caller.
        if (TextUtils.isEmpty(sql)) {
            return;
        }

        // strip comments and split SQL into statements separated by blank lines
        sql = sql.replaceAll("\r", "").replaceAll("\\-\\-[^\\n]*", "").trim();
        // Statements are split on a blank line, so one statement may span several lines but must
        // not contain an empty line.
        String delimiter = "\n\n";
        String[] statements = sql.split(delimiter);
        List<String> statementsList = new ArrayList<String>(statements.length);
        for (String statementString : statements) {
            statementString = statementString.trim();
            if (TextUtils.isEmpty(statementString)) {
                continue;
            }
            // just warn for undone SQL in assert
            if (!statementString.endsWith(";")) {
                Logger.logError(TAG, "SQL did not end with semicolon: " + statementString);
                assert statementString.endsWith(";");
            }
            statementsList.add(statementString);
        }

        // i is declared outside the loop so the catch can log the statement that failed.
        int i = 0;
        db.beginTransaction();
        try {
            for (i = 0; i < statementsList.size(); i++) {
                Logger.logDebug(TAG, i + " ===> " + statementsList.get(i));
                db.execSQL(statementsList.get(i));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Migration (version = " + newVersion + ") error SQL: " + statementsList.get(i));
            throw e;
        } finally {
            // If setTransactionSuccessful was not reached, ending the transaction rolls back every
            // statement already executed.
            db.endTransaction();
        }
    }

    private static String readMigrationSql(Context context, int newVersion) {
        String migrationSql = null;

        // The script is the asset sqls/migration_<version>.sql read as UTF-8; for version 5 that
        // is sqls/migration_5.sql.
        try (InputStream is = context.getAssets().open("sqls/migration_" + newVersion + ".sql")) {
            migrationSql = IOUtils.toString(is, "utf-8");
            Logger.logDebug(TAG, ">>> migration sql : " + migrationSql);
        } catch (IOException e) {
            Logger.logWarn(TAG, "sqls/migration_" + newVersion + ".sql does not exist!");
            e.printStackTrace();
        }

        return migrationSql;
    }

}
