/*
 * Keeps links between notes and calendar events current while the service runs. It watches the
 * calendar provider's events table and registers a receiver for note broadcasts. A newer calendar
 * event, a created note or an explicit list of event ids leads to an AssociateTask, while deleted
 * notes lead to a DisassociateTask. Each task runs on a new plain thread; associate tasks match
 * notes to events by the note's date taken, store the pairs through DatabaseController and queue
 * calendar tagging for the affected note ids. The observer and receiver are created in onCreate
 * and unregistered in onDestroy.
 */
package it.selretra.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;

import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.CalendarEventQueries;
import it.selretra.app.db.NoteManager;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarEventsService extends Service {
    /**
     * Set to the service itself in onCreate and handed to the observer and tasks, which run after
     * onCreate returns.
     */
    private Context context;
    private CalendarObserver observer;
    private BroadcastReceiver noteReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        // register observer for receiving notification when a calendar event changes

        this.observer = new CalendarObserver(context, new Handler());
        // Passing false limits notifications to changes reported for this URI rather than for
        // child URIs; callbacks go through the Handler made here, so onChange runs on the main
        // thread.
        getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, false,
                this.observer);


        this.noteReceiver = new NoteChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // A broadcast must carry the Note category and one of the three actions to match; the
        // receiver then also checks the data_source extra.
        intentFilter.addCategory("Note");
        intentFilter.addAction("create");
        intentFilter.addAction("delete");
        intentFilter.addAction("batch_delete");
        // From API 33 a runtime receiver must declare whether it is exported. Not exported means
        // broadcasts from other apps are not delivered; before that the signature permission
        // keeps them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.noteReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.noteReceiver, intentFilter, DBBroadcastIntent.PERMISSION, null);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug("CalendarEventsService",">>> start Calendar Event Service");

        if (intent != null) {
            // A missing extra gives null, which puts the AssociateTask in its third mode: link all
            // notes, only if no event is stored yet.
            ArrayList<String> eventIds = intent.getStringArrayListExtra("events_ids");
            AssociateTask associateTask = new AssociateTask(this, null, eventIds);
            new Thread(associateTask).start();
        }


        // The result is Service's default, START_STICKY on current targets, so a killed service is
        // recreated with a null intent, which the check above skips.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("CalendarEventsService","<<< finish Calendar Event Service");
        super.onDestroy();

        // Both unregistrations pair with the registrations in onCreate; unregisterReceiver throws
        // if the receiver was never registered.
        getContentResolver().unregisterContentObserver(this.observer);
        unregisterReceiver(this.noteReceiver);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inner class so it can reach the service's context field; it turns note broadcasts into
     * background tasks and does no database work itself.
     */
    class NoteChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String dataSource = intent.getStringExtra("data_source");
            Logger.logDebug("CalendarEventsService", ">>> onReceive .... intent : " + intent.getAction() + ", " + dataSource);

            String action = intent.getAction();
            // The payload is read under the key named by data_source, so only "Note" sources are
            // handled and the note arrives under the key "Note".
            if ("Note".equals(dataSource)) {
                if ("create".equals(action)) {

                    // new Note created
                    Parcelable parcelable = null;
                    try {
                        // Unmarshalling failures are logged and leave parcelable null, so the
                        // broadcast is dropped without starting a task.
                        parcelable = intent.getParcelableExtra(dataSource);

                    } catch (Exception e) {
                        Logger.logDebug("CalendarEventsService", "catch >>> " + e.toString());
                    }

                    if (parcelable != null) {
                        Note note = (Note) parcelable;
                        ArrayList<Note> notes = new ArrayList<>();
                        notes.add(note);

                        // associate to calendar event
                        AssociateTask task = new AssociateTask(CalendarEventsService.this.context, notes, null);
                        new Thread(task).start();
                    }


                } else if ("delete".equals(action)) {
                    //  Note deleted
                    Parcelable parcelable = null;
                    try {
                        parcelable = intent.getParcelableExtra(dataSource);

                    } catch (Exception e) {
                        Logger.logDebug("CalendarEventsService", "catch >>> " +  e.toString());
                    }

                    if (parcelable != null) {
                        Note note = (Note) parcelable;
                        ArrayList<Note> notes = new ArrayList<>();
                        notes.add(note);
                        // remove associate to calendar event
                        DisassociateTask task = new DisassociateTask(CalendarEventsService.this.context, notes);
                        new Thread(task).start();
                    }


                } else if ("batch_delete".equals(action)) {

                    //  ArrayList<Note> deleted
                    ArrayList<Note> notes = null;


                    try {
                        // A batch arrives as one parcelable list, and the whole list goes to a
                        // single DisassociateTask.
                        notes = intent.getParcelableArrayListExtra(dataSource);

                    } catch (Exception e) {
                        Logger.logDebug("CalendarEventsService", "catch >>> " +  e.toString());
                    }


                    if (notes != null) {
                        // remove associate to calendar event
                        DisassociateTask task = new DisassociateTask(CalendarEventsService.this.context, notes);
                        new Thread(task).start();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the newest calendar event: if the provider's highest event id exceeds the
     * highest stored one, just that event is associated.
     */
    final class CalendarObserver extends ContentObserver {
        private Context context;

        public CalendarObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public final void onChange(final boolean selfChange) {
            Logger.logDebug("CalendarEventsService", ">>> onChange... selfChange = " + selfChange);

            // Both lookups and the holiday id query run on the observer's thread before any task
            // is started.
            CalendarEvent latestEvent = CalendarEventQueries.getLatestEvent(this.context);

            SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getReadableDatabase();
            CalendarEvent latestEventFromDb = CalendarEventQueries.getLatestEventFromDb(db);
            String holidayIds = CalendarEventQueries.getHolidayCalendarIds(this.context);
            // Example: stored latest id 40 and provider latest id 42 start a task for event 42
            // only, and event 41 is not looked at here; equal ids or no provider event do nothing.
            // holidayIds is a comma-separated id list, so with "3,7" an event in calendar 7 is
            // skipped and one in calendar 5 goes on.
            if ((latestEventFromDb == null && latestEvent != null)
                    || (latestEventFromDb != null && latestEvent != null && latestEventFromDb.id < latestEvent.id)) {
                // Events of holiday calendars are left out, as in CalendarEventQueries.
                if (!Arrays.asList(holidayIds.split(",")).contains(String.valueOf(latestEvent.calendarId))) {

                    ArrayList<String> eventIds = new ArrayList<>(1);
                    eventIds.add(String.valueOf(latestEvent.id));

                    // associate to notes
                    AssociateTask task = new AssociateTask(this.context, null, eventIds);
                    new Thread(task).start();
                }
            }
        }

        @Override
        public final void onChange(final boolean selfChange, final Uri uri) {
            // The superclass routes this Uri variant to the one-argument onChange above, so both
            // callback forms do the same work.
            super.onChange(selfChange, uri);
        }
    }

    /**
     * Removes each given note's stored note-event links; static, so it holds only the context and
     * list passed in.
     */
    static final class DisassociateTask implements Runnable {
        private Context context;
        private ArrayList<Note> notes;

        public DisassociateTask(Context context, ArrayList<Note> notes) {
            this.context = context;
            this.notes = notes;
        }

        @Override
        public final void run() {
            Logger.logDebug("CalendarEventsService","## Disassociate notes from events ...");



            if ((notes != null) && (notes.size() > 0)) {
                ArrayList<Note> notes = this.notes;
                if (notes != null && notes.size() > 0) {
                    Logger.logDebug("CalendarEventsService", "processDisassociateToNotes(notes)");
                    for (Note note : notes) {
                        Context context = this.context;
                        String noteId = note.noteId;
                        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                        // One transaction per note: a SQLiteException is printed and that note's
                        // delete is rolled back, while the loop goes on with the next note.
                        db.beginTransaction();
                        try {
                            CalendarEventQueries.deleteNoteEvents(db, noteId);
                            db.setTransactionSuccessful();
                        } catch (SQLiteException e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }
                    }

                }
            }
        }
    }

    /**
     * Has three modes, chosen by which argument is present. Notes: match each note's date taken to
     * events. Event ids: link notes taken during each event. Neither: link all notes, but only
     * when no event is stored yet.
     */
    static final class AssociateTask implements Runnable {
        private ArrayList<Note> notes;
        private Context context;
        private ArrayList<String> eventIds;

        public AssociateTask(Context context, ArrayList<Note> notes, ArrayList<String> eventIds) {
            this.notes = notes;
            this.context = context;
            this.eventIds = eventIds;
        }

        @Override
        public final void run() {

            // Modes are tested in order, so when both notes and event ids are given, the event ids
            // are ignored.
            if ((notes != null && !notes.isEmpty()) )  {
                ArrayList<Note> notes = this.notes;
                if (notes != null && notes.size() > 0) {
                    Logger.logDebug("CalendarEventsService", "processAssociateToNotes(notes)");

                    ArrayList<String> ids = new ArrayList<>();

                    for (Note note : notes) {
                        // get calendar events matching the note
                        List<CalendarEvent> events = DatabaseController.getEvents(context, note.dateTaken);
                        if ((events != null && !events.isEmpty()) ) {
                            ids.add(note.noteId);

                            for (CalendarEvent event : events) {
                                Logger.logDebug("CalendarEventsService", event.toString());
                                // No existence check is made here, unlike in associateAllNotes, so
                                // a repeated pair is handled however saveEvent stores it.
                                DatabaseController.saveEvent(this.context, note.noteId, event);
                            }
                        }

                    }

                    if (ids.size() > 0) {
                        // One tagging request covers all linked notes, using the same calendar tag
                        // keys as every other path in this class.
                        TagSaveService.enqueueTagging(context, ids, "calendar_events", "calendar_events_title");
                    }

                } else {

                    //  associate all notes to all events
                    associateAllNotes();

                }

            } else if (eventIds != null && eventIds.size() > 0) {
                // case of events are provided

                associateEvents(eventIds);

            } else {
                // no stored event yet: associate all notes

                SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                // Any stored event stops the full pass, so a start without event ids does not
                // relink all notes once events exist.
                CalendarEvent latestEvent = CalendarEventQueries.getLatestEventFromDb(db);

                if (latestEvent == null) {
                    associateAllNotes();
                }

            }

        }

        /**
         * Scans every note against its matching events, saves only pairs not already stored, and
         * tags each newly linked note once.
         */
        private void associateAllNotes() {
            Logger.logDebug("CalendarEventsService", ">>> processAssociateToNotes()");
            CalendarEventQueries.getAllEvents(this.context);

                ArrayList<String> ids = new ArrayList<>();
                List<Note> notes = DatabaseController.getAllNotes(this.context);
                if (notes != null && notes.size() > 0) {
                    for (Note note : notes) {
                        List<CalendarEvent> eventsMeet = DatabaseController.getEvents(this.context, note.dateTaken);

                        if (eventsMeet != null && !eventsMeet.isEmpty()) {
                            for (CalendarEvent event : eventsMeet) {
                                Context context = this.context;

                                String noteId = note.noteId;
                                long eventId = event.id;

                                boolean notExists = true;
                                // The existence check runs only for a non-empty note id and an
                                // event id other than -1; otherwise the pair is treated as new and
                                // saved.
                                if (!TextUtils.isEmpty(noteId) && (eventId != -1)) {
                                    SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
                                    notExists = !CalendarEventQueries.hasNoteEvent(db, noteId, eventId);
                                }

                                if (notExists) {
                                    DatabaseController.saveEvent(this.context, note.noteId, event);

                                    // The contains check keeps the tag list free of duplicates
                                    // when a note gains several events.
                                    if (!ids.contains(note.noteId)) {
                                        ids.add(note.noteId);
                                    }
                                }
                            }


                        }
                    }
                }

                if (ids.size() > 0) {
                    TagSaveService.enqueueTagging(this.context, ids, "calendar_events", "calendar_events_title");
                }
        }

        /**
         * Links each event to the notes whose date taken falls in the event's start-to-end range,
         * then tags those notes.
         */
        private void associateEvents(ArrayList<String> eventIds) {
            if ((eventIds != null && eventIds.size() > 0) ) {

                Logger.logDebug("CalendarEventsService", "processAssociateToNotes(events)");


                ArrayList<String> ids = new ArrayList<>();
                for (String eventId : eventIds) {
                    Logger.logDebug("CalendarEventsService", "eventId : " + eventId);

                    // A non-numeric id makes parseLong throw NumberFormatException, which ends the
                    // task's thread; a negative id just skips that event.
                    Long id = Long.parseLong(eventId);
                    CalendarEvent event;
                    if (id < 0L) {
                        event = null;
                    } else {
                        // look up the event in the DB first, then in the calendar provider
                        SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getWritableDatabase();
                        if (id < 0L) {
                            throw new IllegalArgumentException(">>> events id should not be null");
                        }
                        // The local database is checked first and the calendar provider only when
                        // no row is stored, so a provider event not yet saved is still found.
                        event = CalendarEventQueries.getEventFromDb(db, id.longValue());
                        if (event == null) {
                            event = CalendarEventQueries.getEventById(this.context, id.longValue());
                        }
                    }

                    if (event != null) {
                        // get Notes of this event in DB
                        List<Note> notesInDB = NoteManager.getNotesByDateTakenRange(DatabaseHelper.getInstance(this.context).getReadableDatabase(),
                                event.startTime,
                                event.endTime);
                        if (notesInDB != null && !notesInDB.isEmpty()) {

                            for (Note note : notesInDB) {
                                Logger.logDebug("CalendarEventsService", event.toString());
                                // A note inside two listed events is added twice, so the tag list
                                // can hold duplicates, and every matching note is saved again
                                // without an existence check.
                                ids.add(note.noteId);
                                DatabaseController.saveEvent(this.context, note.noteId, event);
                            }
                        }
                    }
                }

                if (ids.size() > 0) {
                    TagSaveService.enqueueTagging(this.context, ids, "calendar_events", "calendar_events_title");
                }


            } else {

                // all events
                associateAllNotes();
            }
        }
    }

}
