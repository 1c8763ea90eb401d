/*
 * Copies two SQLite database files, one from each of two package data directories, into a folder
 * on external storage, adding a millisecond timestamp to each copy's name. backupDatabases builds
 * both destination paths and calls copyFile once per database. copyFile catches any Exception, so
 * one failed copy does not stop the other.
 */
package it.selretra.app.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class DatabaseBackup {

	public static void backupDatabases() {
		
		String strBackupDatabaseStorehouse = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vibindatabase";
		
		File backupFolder = new File(strBackupDatabaseStorehouse);
		
		backupFolder.mkdirs();
		
		// Each name calls getTimeInMillis on its own, so the two suffixes can differ by a
		// millisecond. Later backups create new files instead of overwriting earlier ones.
		String backupDatabaseName1 = "/app_db_" + Calendar.getInstance().getTimeInMillis() + ".db";
		
		String backupDatabaseName2 = "/dev_db_" + Calendar.getInstance().getTimeInMillis() + ".db";
		
		File backupFile1 = new File(backupFolder, backupDatabaseName1);
		
		File backupFile2 = new File(backupFolder, backupDatabaseName2);
		
		copyFile("/data/data/it.selretra.app/databases/photonotes.db", backupFile1.getAbsolutePath());
		
		copyFile("/data/data/it.selretra.dev/databases/photonotes.db", backupFile2.getAbsolutePath());
	}
	
	/**
	 * Copies in 1 KB chunks and counts the bytes for the log. A missing source is not an error:
	 * nothing is opened, no destination is created, and the log reports length 0.
	 */
	private static void copyFile(String sourcePath, String destinationPath) {
		
		InputStream inFile = null;
		
		FileOutputStream outFile = null;
		
		try {
			
			int count;
			
			int length = 0;
			
			File sourceFile = new File(sourcePath);
			
			if (sourceFile.exists() == true) {
				
				inFile = new FileInputStream(sourcePath);

				outFile = new FileOutputStream(destinationPath);

				byte[] buffer = new byte[1024];

				while ((count = inFile.read(buffer)) != -1) {

					length += count;

					outFile.write(buffer, 0, count);
				}

				outFile.flush();

				inFile.close();
			}

			Logger.logDebug("dump", "Finished. \n File length is >>> " + length);

		} catch (Exception backupExcp) {

			backupExcp.printStackTrace();

			Logger.logDebug("dump", "Failed to copy file from >>> " + sourcePath + " === to >>> " + destinationPath);
			
		} finally {

			try {
				
				if (inFile != null) {

					inFile.close();
				}

				if (outFile != null) {

					outFile.close();
				}
				
			} catch (IOException ioException) {
				
				ioException.printStackTrace();
			}
		}
	}
}
