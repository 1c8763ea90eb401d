package it.selretra.app.service;

import android.app.IntentService;
import android.content.Intent;

import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DateTimeManager;
import it.selretra.app.db.NoteManager;
import it.selretra.app.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Runs the one-off data upgrades of the versions after "old_database_version" up to
 * "database_version". A missing intent or extra gives 0, and nothing runs.
 */
public class MigrationService extends IntentService {

	public MigrationService() {
		super("MigrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final int DATABASE_VERSION = intent != null ? intent.getIntExtra("database_version", 0) : 0;
		// Every step after the old version runs: 20 to 25 back-fills both 22 and 24.
		final int OLD_DATABASE_VERSION = intent != null ? intent.getIntExtra("old_database_version", DATABASE_VERSION - 1) : 0;

		// The work runs on the worker thread of the IntentService, which stops the service
		// once every queued intent has been handled.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				for (int version = OLD_DATABASE_VERSION + 1; version <= DATABASE_VERSION; version++)
				switch (version) {
					case 22:
						List<Note> notes = DatabaseController.getAllNotes(MigrationService.this);
						if (notes != null && !notes.isEmpty()) {
							for (Note note : notes) {
								if (note != null) {
									String noteId = note.noteId;
									long flag = note.dateTaken;

									DateTimeManager.insertDateTime(DatabaseHelper.getInstance(MigrationService.this).getWritableDatabase(), noteId, flag);
								}
							}
						}
						break;
					case 24:
						List<Note> noteList = NoteManager.getNotesWithLocation(DatabaseHelper.getInstance(MigrationService.this).getReadableDatabase());
						if (noteList != null && noteList.size() > 0) {
							Logger.logDebug("MigrationService", "### note size : " + noteList.size());
							for (Note note : noteList) {
								// The geolocation is always saved for the US locale, and also for
								// the default locale when it differs.
								String locale = Locale.getDefault().toString();
								if (!locale.equals(Locale.US.toString())) {
									// save geolocation for the default locale
									DatabaseController.saveGeolocation(MigrationService.this, note, locale);
								}

								DatabaseController.saveGeolocation(MigrationService.this, note,
										Locale.US.toString());
							}
						}
						else {
							Logger.logDebug("MigrationService", "### note size is 0");
						}
						break;
					default:
						break;
				}
			}
		};

		runnable.run();
	}

}
