/*
 * Supplies EXIF metadata for a note and caches it in the exif_data table. getOrCreateExifForNote
 * first looks for a stored row through queryExifForNote. Only when none is found does it read the
 * image file with readExif, tag the result with the note ID and insert it. readExif turns absent
 * or invalid tags into unset or null fields, so those columns are stored as NULL. Later calls for
 * the same note use the stored row instead of reopening the file.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.text.TextUtils;

import it.selretra.app.bean.MomentDraft;
import it.selretra.app.bean.Note;
import it.selretra.app.model.ExifModel;
import it.selretra.app.util.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class ExifManager {
	/**
	 * Throws IOException when the file can't be opened; the caller catches it and returns null.
	 */
	private static MomentDraft readExif(String photoPath) throws IOException {
		ExifInterface exif = new ExifInterface(photoPath);
		MomentDraft exifData = new MomentDraft();

		//calculate timestamp
        String gpsTime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        String gpsDate = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        // The timestamp is built only when both the GPS date and the GPS time are present. EXIF
        // GPS stamps are UTC. A parse failure leaves gpsTime unset.
        if (!TextUtils.isEmpty(gpsDate) && !TextUtils.isEmpty(gpsTime)) {
        	String dateString = gpsDate + " " + gpsTime;
    	    // Once the colon-separated GPS date and time are joined with a space, this pattern
    	    // parses them, and the result is converted to epoch milliseconds.
    	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				exifData.gpsTime = sdf.parse(dateString).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }

		//aperture
		double aperture = exif.getAttributeDouble(ExifInterface.TAG_APERTURE,-1);
		if (aperture > 0) {
			exifData.aperture = String.valueOf(aperture);
		}

		//focal length
		double focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH,-1);
		if (focalLength > 0) {
			exifData.focalLength = String.valueOf(focalLength);
		}

		exifData.dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

		int flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, 0);
        // Bit 0 of the Flash tag tells whether the flash fired; a missing tag reads as 0 and gives
        // false.
        exifData.flashUsed = (flash & 1) != 0;

        exifData.exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        exifData.make = exif.getAttribute(ExifInterface.TAG_MAKE);
        exifData.model = exif.getAttribute(ExifInterface.TAG_MODEL);

        // A missing tag reads as -1 and is mapped to null, so the column is written as NULL rather
        // than -1. Assigning null requires the field to be a boxed Integer.
        exifData.orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
            if (exifData.orientation==-1) exifData.orientation = null;

        exifData.width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,-1);
            if (exifData.width==-1) exifData.width = null;

        exifData.height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,-1);
            if (exifData.height==-1) exifData.height = null;

		return exifData;
	}

	private static MomentDraft queryExifForNote(SQLiteDatabase db,  Note note) {
        MomentDraft exif = null;
        Cursor cursor = null;
        try {
            String where = String.format("%s = ?", "note_id");
            String[] whereArgs = new String[] { note.noteId };
            cursor = db.query("exif_data", ExifModel.exifProjection, where, whereArgs, null, null, null);
            // If several rows exist for the note, only the first one is used.
            if (cursor != null && cursor.moveToFirst()) {
            	exif = ExifModel.exifFromCursor(cursor);
            } else {
                exif = null;
            }
        } catch (Exception e) {
            // A query error leaves exif null, which makes the caller read the file again and
            // attempt another insert.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        return exif;
    }

    public static MomentDraft getOrCreateExifForNote(SQLiteDatabase db,  Note note) {
    	MomentDraft exif = queryExifForNote(db, note);
        if (exif==null) {
        	try {
        		exif = readExif(note.imagePath);
        		// Set before the values are built so that the inserted row is keyed to this note.
        		exif.noteId = note.noteId;
				db.beginTransaction();
		        try {	
		            ContentValues exifValues = new ContentValues();
		            exifValues.put("aperture", exif.aperture);
		            exifValues.put("date_time", exif.dateTime);
		            exifValues.put("exposure_time", exif.exposureTime);
		            exifValues.put("flash_used", exif.flashUsed);
		            exifValues.put("focal_length", exif.focalLength);
		            exifValues.put("make", exif.make);
		            exifValues.put("model", exif.model);
		            exifValues.put("note_id", exif.noteId);
                    exifValues.put("gps_time", exif.gpsTime);

                    exifValues.put("orientation", exif.orientation);
                    exifValues.put("width", exif.width);
                    exifValues.put("height", exif.height);
		            // insertOrThrow raises on failure, and the inner catch swallows it. The
		            // transaction then ends without success and nothing is stored, but the values
		            // read from the file are still returned.
		            db.insertOrThrow("exif_data", null, exifValues);
		            db.setTransactionSuccessful();
		        } catch (Exception e) {
		            e.printStackTrace();
		        } finally {
		            db.endTransaction();
		        }
			} catch (Exception e) {
				e.printStackTrace();
	        	Logger.logError("EXIFManager", "getOrCreateEXIFDataForNote("+note.noteId+"): cannot create EXIF data.");
			}
        }

        return exif;
    }

}
