/*
 * Stores, looks up and removes tags, their links to notes in note_tag and the per-note "generated"
 * markers in note_tag_generated, and builds SQL text that filters notes by tags or suggests tags
 * for autocompletion. Every method is static and opens its own cursor or transaction on the
 * SQLiteDatabase it is given; the only shared state is the two constant subtype lists. Tagging
 * runs findOrCreateTag through addTagToNote, and updateTagGeneratedTime then writes a
 * note_tag_generated row so that getNoteIdsWithMissingTags stops listing that note for that type.
 * The remove methods delete links first and then the matching note_tag_generated rows, which makes
 * the note eligible for tagging again. Many read methods log and swallow exceptions and return
 * null, not an empty list, when nothing matches or the query fails.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.model.TagModel;
import it.selretra.app.util.Logger;
import it.selretra.app.util.SqlJoinBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static-methods-only class to handle rows in the tag table and their links to notes.
 *
 */
public class TagManager {
    private static final String LOG_TAG = "TagManager";

    /**
     * Membership in this list decides whether a language condition is added.
     * findTagsByTypeOrSubtype checks the value it looks up, and buildTagFilterQuery checks the
     * tag's subtype. Tags whose subtype is listed are therefore matched only in the requested
     * language, while other tags match whatever their language.
     */
    private static final List<String> LOCATION_SUBTYPES;
    private static final List<String> DATE_SUBTYPES;
    static {
        // Filled once when the class is loaded. Every method in this class only reads these lists.
        LOCATION_SUBTYPES = new ArrayList<String>();
        LOCATION_SUBTYPES.add("location");
        LOCATION_SUBTYPES.add("locality");
        LOCATION_SUBTYPES.add("country");
        LOCATION_SUBTYPES.add("sublocality");
        LOCATION_SUBTYPES.add("administrative_area_level_1");
        LOCATION_SUBTYPES.add("route");

        DATE_SUBTYPES = new ArrayList<String>();
        DATE_SUBTYPES.add("date_taken");
        DATE_SUBTYPES.add("year");
        DATE_SUBTYPES.add("month");
        DATE_SUBTYPES.add("week_of_year");
        DATE_SUBTYPES.add("day_of_week");
        DATE_SUBTYPES.add("day_of_month");
        DATE_SUBTYPES.add("hour_of_day");
        DATE_SUBTYPES.add("weekend");
        DATE_SUBTYPES.add("weekday");
        DATE_SUBTYPES.add("season");
    }

    /**
     * Returns matching tag, or null if Tag was not found.
     *
     * @param db where to search for the tag.
     * @param term the tag term.
     * @param type the tag type.
     * @param subtype the tag subtype.
     * @param language the tag language; not filtered on when empty.
     * @return a Tag object representing the matching tag in te database if found, or null.
     */
    public static Tag findTag(SQLiteDatabase db, String term, String type, String subtype, String language) {
        // The method returns null when term or type is empty, when no row matches, and when the
        // query throws, so a caller can't tell these cases apart.
        Tag tag = null;
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(term) && !TextUtils.isEmpty(type)) {
                String selection = String.format("%s = ? AND %s = ? AND %s = ?",
                                "term",
                                "type",
                                "subtype");
                // The argument array must hold exactly one entry per "?" in the selection, in the
                // same order, so it is rebuilt whenever a condition is appended.
                String[] selectionArgs = new String[] { term, type, subtype };

                // With an empty language the match ignores language, so for term "Roma", type
                // "location", subtype "locality" any language's row can be returned.
                if(!TextUtils.isEmpty(language)) {
                    selection += String.format(" AND %s = ?", "language");
                    selectionArgs = new String[] { term, type, subtype, language };
                }
                // No ORDER BY is given, so when several rows match, which one comes first is left
                // to SQLite.
                cursor = db.query("tag", TagModel.tagProjection, selection, selectionArgs, null, null, null);

                // Only the first matching row is used, and any further rows are ignored.
                if (cursor != null && cursor.moveToFirst()) {
                    tag = TagModel.tagFromCursor(cursor);
                    Logger.logDebug(LOG_TAG, ">>> tag : " + tag.id + ", " + tag.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on success and after an exception alike.
            if (cursor != null) {
                cursor.close();
            }
        }

        return tag;
    }

    /**
     * One value is compared against both columns, so "country" matches tags typed country as well
     * as tags whose subtype is country. The method returns null when no row matches or the query
     * fails.
     */
    public static List<Tag> findTagsByTypeOrSubtype(SQLiteDatabase db,  String value, String language) {
        List<Tag> tagList = null;
        Cursor cursor = null;

        String selection = String.format("(%s = ? OR %s = ?)",
                "type",
                "subtype");
        String[] selectionArgs = new String[] { value, value };

        // The language condition applies only to location subtypes. For value "country" and
        // language "it" the WHERE clause is (type = ? OR subtype = ?) AND language = ? with
        // arguments country, country, it. For "year" the language is ignored.
        if(!TextUtils.isEmpty(language)
                && LOCATION_SUBTYPES.contains(value)){
            selection += String.format(" AND %s = ?", "language");
            selectionArgs = new String[] { value, value, language };
        }

        Logger.logDebug(LOG_TAG, ">>> where >>>" + selection);
        for(String arg : selectionArgs){
            Logger.logDebug(LOG_TAG, ">>> where arg >>>" + arg);
        }

        try {
            cursor = db.query("tag", TagModel.tagProjection, selection, selectionArgs, null, null, null);

            // Checking getCount first means an empty result leaves tagList null instead of an
            // empty list.
            if (cursor != null && cursor.getCount() > 0) {
                tagList = new ArrayList<Tag>();
                // A fresh cursor sits before the first row, so moveToNext visits each row exactly
                // once.
                while (cursor.moveToNext()) {
                    tagList.add(TagModel.tagFromCursor(cursor));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tagList;
    }

    /**
     * Returns the tags of the given type (and subtype, if not null) that are linked to non-deleted notes.
     *
     * @param sortOrder ORDER BY clause; newest date_taken first when empty.
     */
    public static List<Tag> getAllTagsWithType(SQLiteDatabase db, String type, String subtype, String sortOrder) {
        // Joining tag to note_tag to note keeps only tags linked to at least one note, and the
        // ts_deleted test drops soft-deleted notes. Each result row is one term/type/subtype
        // group.
        List<Tag> tagList = null;

        Cursor cursor = null;

        String tables = String.format("%s INNER JOIN %s ON %s.%s = %s.%s", "tag", "note_tag", "tag", "tag_id", "note_tag", "tag_id");
        tables = String.format("%s INNER JOIN %s ON %s.%s = %s.%s", tables, "note", "note", "note_id", "note_tag", "note_id");
        // ts_deleted IS NULL marks a live note, and the same test is used by the autocompletion
        // queries and getNoteIdsWithMissingTags.
        String selection = String.format("%s.%s IS NULL", "note", "ts_deleted");
        String[] selectionArgs = null;
        // A null subtype means "any subtype of this type", and only one argument is bound.
        if (subtype == null) {
            selection += String.format(" AND %s = ?", "type");
            selectionArgs = new String[]{type};
        } else {
            selection += String.format(" AND %s = ? AND %s = ?", "type", "subtype");
            selectionArgs = new String[]{type, subtype};
        }

        String language = null;
        if(!TextUtils.isEmpty(language)
                && (LOCATION_SUBTYPES.contains(type)
                    || LOCATION_SUBTYPES.contains(subtype))){
            selection += String.format(" AND %s = ?", "language");
            selectionArgs = new String[]{type, subtype, language};
        }


        // The projection map ties each column name TagModel reads to a qualified or aggregate
        // expression. Passing a null projection to the builder then selects every expression in
        // the map.
        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("path", String.format("%s.%s AS %s", "note", "path", "path"));
        // Within each group, max(date_taken) gives the newest note's date. Because the query has
        // exactly one max() aggregate, SQLite takes the bare path column from that same newest
        // row.
        projectionMap.put("date_taken", String.format("max(%s.%s) AS %s", "note", "date_taken", "date_taken"));
        // Columns are qualified with their table because tag_id and note_id exist in more than one
        // joined table and would otherwise be ambiguous.
        projectionMap.put("tag_id", String.format("%s.%s AS %s", "tag", "tag_id", "tag_id"));
        projectionMap.put("term", String.format("%s.%s AS %s", "tag", "term", "term"));
        projectionMap.put("subtype", String.format("%s.%s AS %s", "tag", "subtype", "subtype"));
        projectionMap.put("type", String.format("%s.%s AS %s", "tag", "type", "type"));
        // count(1) counts the joined rows in a group, that is one per link from a live note to a
        // tag in that group.
        projectionMap.put("occurrences", String.format("count(1) AS %s", "occurrences"));

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        builder.setProjectionMap(projectionMap);

        String sortOrderFinal = null;
        // The default order uses the aliased max(date_taken), so the tag whose latest note is
        // newest comes first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrderFinal = String.format("%s DESC", "date_taken");
        } else {
            sortOrderFinal = sortOrder;
        }


        // Grouping by term, type and subtype merges rows that share them but differ in tag_id,
        // such as the same place stored in two languages, into one result with a combined count.
        String groupBy = String.format("%s.%s, %s.%s, %s.%s", "tag", "term", "tag", "type", "tag", "subtype");


        // buildQuery only renders the SQL text for the log and is given the same parts as the
        // query below.
        Logger.logDebug(LOG_TAG, "getAllTagsWithType SQL: " + builder.buildQuery(null, selection, groupBy, null, sortOrderFinal, null));
        Logger.logDebug(LOG_TAG, "getAllTagsWithType whereArgs: " + selectionArgs);

        try {
            // The final null means no LIMIT, so every group is returned.
            cursor = builder.query(db, null, selection, selectionArgs, groupBy, null, sortOrderFinal, null);
            if (cursor != null && cursor.getCount() > 0) {
                tagList = new ArrayList<Tag>();
                while (cursor.moveToNext()) {
                    tagList.add(TagModel.tagFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tagList;
    }

    /**
     * Find or creates a tag.
     *
     * @return the found or created tag, or null.
     */
    private static Tag findOrCreateTag(SQLiteDatabase db, String term, String type, String subtype, String language) {
        // The lookup, insert and re-read run in one transaction, so a failed insert leaves nothing
        // behind.
        Tag tag = null;

        db.beginTransaction();
        try {
            tag = findTag(db, term, type, subtype, language);

            ContentValues tagValues = new ContentValues();

            // An empty term never creates a row; findTag has already returned null for it, so the
            // result stays null.
            if(tag == null && !TextUtils.isEmpty(term)) {
                tagValues.put("term", term);
                tagValues.put("type", type);
                tagValues.put("subtype", subtype);
                // Locale.US.toString() is "en_US", so US English tags are inserted with no
                // language value.
                if(!TextUtils.isEmpty(language)
                        && !Locale.US.toString().equals(language)){
                    tagValues.put("language", language);
                }
                // show_status is chosen from type and subtype. In the user_input/bucket case only
                // a bucket named Screenshots, in any letter case, is set to 1, and all other
                // buckets get 0.
                if ("user_input".equals(type) && "bucket".equals(subtype)) {
                    if("Screenshots".equalsIgnoreCase(term)){
                        tagValues.put("show_status", 1);
                    } else {
                        tagValues.put("show_status", 0);
                    }
                } else if("date_taken".equals(type)
                        && ("week_of_year".equals(subtype)) ||
                        ("day_of_month".equals(subtype))){
                    tagValues.put("show_status", 0);
                } else if("location".equals(type)){
                    if("country".equalsIgnoreCase(subtype) || "administrative_level_1".equals(subtype)
                        || "locality".equals(subtype) || "sublocality".equals(subtype)
                            || "administrative_area_level_1".equals(subtype)){
                        tagValues.put("show_status", 1);
                    } else {
                        tagValues.put("show_status", 0);
                    }
                } else if("venue".equals(type)){
                    if("category".equals(subtype) || "name".equals(subtype)){
                        tagValues.put("show_status", 1);
                    } else {
                        tagValues.put("show_status", 0);
                    }
                }
                else {
                    // Any type not handled above is given show_status 1.
                    tagValues.put("show_status", 1);
                }
                // insertOrThrow raises on failure instead of returning -1. The catch below then
                // skips setTransactionSuccessful, so the insert is rolled back and null is
                // returned.
                db.insertOrThrow("tag", null, tagValues);
                // The row is read back so that the returned Tag carries the id the database
                // assigned, which addTagToNote needs for the link row.
                tag = findTag(db, term, type, subtype, language);
            }

            // The transaction is marked successful even when the tag already existed and nothing
            // was written.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached and rolls back
            // otherwise.
            db.endTransaction();
        }

        return tag;
    }

    /**
     * Returns the tags linked to one note, limited to one type when type is non-null, or null when
     * none are found.
     */
    private static List<Tag> findTagsForNote(SQLiteDatabase db, String noteId, String type) {
        List<Tag> tagList = null;
        Cursor cursor = null;


        {
            String selection;
            String[] selectionArgs;
            // A null type means all types. An empty string is still bound and matches only rows
            // whose type is the empty string.
            if (type == null) {
                selection = String.format("%s = ?",
                        "note_id");
                selectionArgs = new String[]{noteId};
            } else {
                selection = String.format("%s = ? AND %s = ?",
                        "note_id",
                        "type");
                selectionArgs = new String[]{noteId, type};
            }

            // The tables come from SqlJoinBuilder, joining note_tag with tag on tag_id, so each
            // result is a tag that is linked to the note.
            String tables = SqlJoinBuilder.innerJoin("note_tag", "note_tag", "tag", "tag_id");
            HashMap<String, String> projectionMap = new HashMap<String, String>();
            // Every TagModel column is prefixed with "tag." so that columns present in both joined
            // tables, such as tag_id, resolve to the tag table.
            for (String s : TagModel.tagProjection) {
                projectionMap.put(s, String.format("%s.%s AS %s", "tag", s, s));
            }

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tables);
            builder.setProjectionMap(projectionMap);

            try {
                cursor = builder.query(db, null, selection, selectionArgs, null, null, null);
                // The method returns null rather than an empty list when the note has no matching
                // tags or the query fails.
                if (cursor != null && cursor.getCount() > 0) {
                    tagList = new ArrayList<Tag>();
                    while (cursor.moveToNext()) {
                        tagList.add(TagModel.tagFromCursor(cursor));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return tagList;
    }

    /**
     * Unlike findTag, language is always bound here, so only tags stored with exactly that
     * language value are returned.
     */
    public static List<Tag> findTagsForNoteByTypeAndLanguage(SQLiteDatabase db, String noteId, String type, String language) {
        List<Tag> tagList = null;
        Cursor cursor = null;


        {
            // The selection columns are unqualified; note_id and type are resolved by SQLite
            // against the joined tables.
            String selection = String.format("%s = ? AND %s = ? AND %s = ?",
                    "note_id",
                    "type",
                    "language");
            String[] selectionArgs = new String[]{noteId, type, language};

            String tables = SqlJoinBuilder.innerJoin("note_tag", "note_tag", "tag", "tag_id");
            HashMap<String, String> projectionMap = new HashMap<String, String>();
            // This uses the same tag-qualified projection as findTagsForNote, so
            // TagModel.tagFromCursor finds its usual column names.
            for (String s : TagModel.tagProjection) {
                projectionMap.put(s, String.format("%s.%s AS %s", "tag", s, s));
            }

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tables);
            builder.setProjectionMap(projectionMap);

            try {
                cursor = builder.query(db, null, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    tagList = new ArrayList<Tag>();
                    while (cursor.moveToNext()) {
                        tagList.add(TagModel.tagFromCursor(cursor));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return tagList;
    }

    /**
     * Any combination of null type and null subType picks its own WHERE clause. For type null and
     * subType "route" the clause is note_id = ? AND subtype = ? with arguments noteId, route.
     */
    private static List<Tag> findTagsForNoteBySubtype(SQLiteDatabase db, String noteId, String type, String subType) {
        List<Tag> tagList = null;
        Cursor cursor = null;

        // An empty noteId also throws, not just null, and this happens before any query runs.
        if(TextUtils.isEmpty(noteId)){
            throw new IllegalArgumentException("noteId is null");
        }

        Logger.logDebug(LOG_TAG,String.format("noteId = %s, type = %s, subType = %s", noteId, type, subType));

        {
            String selection;
            String[] selectionArgs;
            // With both filters null, every tag linked to the note is returned.
            if (type == null && subType == null) {
                selection = String.format("%s = ?",
                        "note_id");
                selectionArgs = new String[]{noteId};

            } else if (type != null &&  subType == null) {
                selection = String.format("%s = ? AND %s = ?",
                        "note_id",
                        "type");
                selectionArgs = new String[]{noteId, type};

            } else if (type == null &&  subType != null) {
                selection = String.format("%s = ? AND %s = ?",
                        "note_id",
                        "subtype");
                selectionArgs = new String[]{noteId, subType};

            } else {
                // When both type and subtype are given, all three conditions must hold, and the
                // arguments follow the same order.
                selection = String.format("%s = ? AND %s = ? AND %s = ?",
                        "note_id",
                        "type",
                        "subtype");
                selectionArgs = new String[]{noteId, type, subType};
            }


            String tables = SqlJoinBuilder.innerJoin("note_tag", "note_tag", "tag", "tag_id");
            HashMap<String, String> projectionMap = new HashMap<String, String>();
            for (String s : TagModel.tagProjection) {
                projectionMap.put(s, String.format("%s.%s AS %s", "tag", s, s));
            }

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tables);
            builder.setProjectionMap(projectionMap);

            try {
                cursor = builder.query(db, null, selection, selectionArgs, null, null, null);
                // The method returns null when nothing matches, and query errors are only logged.
                if (cursor != null && cursor.getCount() > 0) {
                    tagList = new ArrayList<Tag>();
                    while (cursor.moveToNext()) {
                        tagList.add(TagModel.tagFromCursor(cursor));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return tagList;
    }

    /**
     * This works like findTagsForNoteBySubtype, but the language condition is added in every
     * branch.
     */
    private static List<Tag> findTagsForNoteWithLanguage(SQLiteDatabase db, String noteId, String type, String subType, String language) {
        List<Tag> tagList = null;
        Cursor cursor = null;

        if(TextUtils.isEmpty(noteId)){
            throw new IllegalArgumentException("noteId is null");
        }

        Logger.logDebug(LOG_TAG,String.format("noteId = %s, type = %s, subType = %s", noteId, type, subType));

        {
            String selection;
            String[] selectionArgs;
            // For type "location", subType null and language "it", the clause is note_id = ? AND
            // type = ? AND language = ? with arguments noteId, location, it.
            if (type == null && subType == null) {
                selection = String.format("%s = ? AND %s = ?",
                        "note_id",
                        "language");
                selectionArgs = new String[]{noteId,language};

            } else if (type != null &&  subType == null) {
                selection = String.format("%s = ? AND %s = ? AND %s = ?",
                        "note_id",
                        "type",
                        "language");
                selectionArgs = new String[]{noteId, type,language};

            } else if (type == null &&  subType != null) {
                selection = String.format("%s = ? AND %s = ? AND %s = ?",
                        "note_id",
                        "subtype",
                        "language");
                selectionArgs = new String[]{noteId, subType,language};

            } else {
                selection = String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?",
                        "note_id",
                        "type",
                        "subtype",
                        "language");
                selectionArgs = new String[]{noteId, type, subType,language};
            }


            String tables = SqlJoinBuilder.innerJoin("note_tag", "note_tag", "tag", "tag_id");
            HashMap<String, String> projectionMap = new HashMap<String, String>();
            for (String s : TagModel.tagProjection) {
                projectionMap.put(s, String.format("%s.%s AS %s", "tag", s, s));
            }

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tables);
            builder.setProjectionMap(projectionMap);

            try {
                cursor = builder.query(db, null, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    tagList = new ArrayList<Tag>();
                    while (cursor.moveToNext()) {
                        tagList.add(TagModel.tagFromCursor(cursor));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return tagList;
    }

    public static void addTagToNote(SQLiteDatabase db, Note note, String term, String type, String subtype, String language) {
        // creates tag if it does not exist already.
        Tag tag = findOrCreateTag(db, term, type, subtype, language);
        // A null tag, from an empty term or a failed insert, makes the call a silent no-op. A null
        // note throws only once a tag exists.
        if(tag != null) {
            if (note == null || tag == null) {
                throw new IllegalArgumentException("Note or Tag is null");
            }

            // This is a second transaction, so a tag created above stays committed even if the
            // link insert fails.
            db.beginTransaction();
            try {
                ContentValues noteTagValues = new ContentValues();
                noteTagValues.put("note_id", note.noteId);
                noteTagValues.put("tag_id", tag.id);

                // CONFLICT_IGNORE turns a conflicting insert into a no-op, so adding a link that
                // the table's constraints reject does not throw.
                db.insertWithOnConflict("note_tag", null, noteTagValues, SQLiteDatabase.CONFLICT_IGNORE);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            Logger.logDebug(LOG_TAG, "addTagToNote: added " + tag + " to " + note);
        }
    }

    /**
     * Deletes the note_tag rows that link this note to this tag. On failure it logs and returns
     * early, but the finally block still ends the transaction.
     */
    private static void removeTagFromNote(SQLiteDatabase db, String noteId, Tag tag) {
        int deleteCount = 0;

        db.beginTransaction();
        try {
            String whereClause = String.format("%s = ? AND %s = ?",
                    "note_id",
                    "tag_id");
            // tag.id is turned into a string because delete binds its arguments as strings.
            String[] whereArgs = new String[]{noteId, String.valueOf(tag.id)};
            deleteCount = db.delete("note_tag", whereClause, whereArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block runs after this return, so the transaction is still closed,
            // without being marked successful.
            return;
        } finally {
            db.endTransaction();
        }

        // The count is logged only on success, and it is zero when no link existed.
        Logger.logDebug(LOG_TAG, "removeTagFromNote removed " + deleteCount + " rows.");
    }

    /**
     * The outer transaction wraps every link deletion and the marker deletion. Android nests the
     * inner transactions of removeTagFromNote inside it, and one that ends without success rolls
     * back the whole transaction.
     */
    public static void removeTagsFromNote(SQLiteDatabase db, String noteId, String type) {
        db.beginTransaction();

        try {
            Logger.logDebug(LOG_TAG, "noteId : " + noteId);
            // The tags are collected first through findTagsForNote, using the same type filter,
            // and then each link is deleted one by one.
            List<Tag> tags = findTagsForNote(db, noteId, type);
            if (tags != null && tags.size() > 0) {
                for (Tag tag : tags) {
                    removeTagFromNote(db, noteId, tag);
                }
            }

            // Deleting the note_tag_generated rows lets getNoteIdsWithMissingTags list the note
            // again for that type. A null type clears every type's marker for the note.
            String whereClause;
            String[] whereArgs;
            if (type != null) {
                whereClause = String.format("%s = ? AND %s = ?",
                        "note_id",
                        "type");
                whereArgs = new String[]{noteId, type};
            } else {
                whereClause = String.format("%s = ?",
                        "note_id");
                whereArgs = new String[]{noteId};
            }

            db.delete("note_tag_generated", whereClause, whereArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing passes the failure to the caller after logging, and endTransaction in
            // finally rolls everything back.
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Links are chosen by type and subType, but the note_tag_generated rows are deleted by type
     * alone. Removing only "route" links of type "location" therefore still clears the note's
     * location marker.
     */
    public static void removeTagsFromNoteBySubtype(SQLiteDatabase db, String noteId, String type, String subType) {
        // The check runs before beginTransaction, so a bad id throws without opening a
        // transaction.
        if(TextUtils.isEmpty(noteId)){
            throw new IllegalArgumentException("noteId is null");
        }

        db.beginTransaction();
        try {
            // findTagsForNoteBySubtype handles each of the four null combinations of type and
            // subType.
            List<Tag> tags = findTagsForNoteBySubtype(db, noteId, type, subType);
            if (tags != null && tags.size() > 0) {
                for (Tag tag : tags) {
                    removeTagFromNote(db, noteId, tag);
                }
            }

            String whereClause;
            String[] whereArgs;
            if (type != null) {
                whereClause = String.format("%s = ? AND %s = ?",
                        "note_id",
                        "type");
                whereArgs = new String[]{noteId, type};
            } else {
                whereClause = String.format("%s = ?",
                        "note_id");
                whereArgs = new String[]{noteId};
            }

            db.delete("note_tag_generated", whereClause, whereArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Language narrows both the link lookup and, when non-empty, the marker deletion. In the
     * delete, type is always bound, even when it is null.
     */
    public static void removeTagsFromNoteWithLanguage(SQLiteDatabase db, String noteId, String type, String subType, String language) {
        if(TextUtils.isEmpty(noteId)){
            throw new IllegalArgumentException("noteId is null");
        }

        db.beginTransaction();
        try {
            // The same four-way WHERE choice as in findTagsForNoteWithLanguage decides which links
            // are removed.
            List<Tag> tags = findTagsForNoteWithLanguage(db, noteId, type, subType, language);
            if (tags != null && tags.size() > 0) {
                for (Tag tag : tags) {
                    removeTagFromNote(db, noteId, tag);
                }
            }

            String whereClause = String.format("%s = ? AND %s = ?",
                    "note_id",
                    "type");
            String[] whereArgs = new String[]{noteId, type};
            // For noteId "n1", type "location" and language "it", only the marker row (n1,
            // location, it) is deleted, and markers for other languages stay.
            if(!TextUtils.isEmpty(language)) {
                whereClause += String.format(" AND %s = ?", "language");
                whereArgs = new String[]{noteId, type, language};
            }

            db.delete("note_tag_generated", whereClause, whereArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the read methods, failures here reach the caller, after the transaction has
            // been rolled back.
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    /*
    * List all notes with no generated tags of a specific type
    * type "location" also checks for lat/long
    *
     */
    public static Set<String> getNoteIdsWithMissingTags(SQLiteDatabase db, String type, String language) {
        // This is an anti-join. Notes are left-joined to the note_ids that already have a
        // note_tag_generated row for the type, and the notes with no partner are kept. The method
        // returns null when every live note is covered or the query fails.
        Set<String> noteIds = null;
        Cursor cursor = null;

        {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

            String subQuerySelection = String.format("%s = ?",
                    "type");
            // A null language means a marker in any language counts as generated, and an empty
            // string is bound as a real value.
            if(language != null){
                subQuerySelection += String.format(" AND %s = ?",
                        "language");
            }

            builder.setTables("note_tag_generated");
            // The subquery keeps its "?" placeholders and becomes part of the outer FROM clause.
            // Its placeholders are the first ones in the SQL, and the outer WHERE adds none, so
            // whereArgs lists type and then language.
            String innerTable = builder.buildQuery(new String[]{"note_id"}, subQuerySelection, null, null, null, null);

            builder = new SQLiteQueryBuilder();
            // The t1 and t2 aliases keep note_id unambiguous between the note table and the
            // subquery.
            builder.setTables(String.format("%s t1 LEFT OUTER JOIN (%s) t2 ON t1.%s = t2.%s",
                    "note",
                    innerTable,
                    "note_id",
                    "note_id"));
            // Deleted notes are never tagged again.
            String selection = String.format("t2.%s IS NULL AND t1.%s IS NULL", "note_id", "ts_deleted");

            String[] whereArgs = new String[]{type};
            if(language!=null){
                whereArgs = new String[]{type, language};
            }

            Logger.logDebug(LOG_TAG, ">>> type : " + type);
            // type must not be null because equals is called on it. For "location", a note is
            // listed only if it has a coordinate that isn't zero. Latitude 0 with longitude 0 is
            // skipped, while 45.1 with 0 is kept.
            if(type.equals("location")){
               selection += String.format(" AND (t1.%s <> 0 OR t1.%s <> 0)",
                       "latitude",
                       "longitude");
            }

            String sortOrderFinal = String.format("%s DESC", "date_taken");

            HashMap<String, String> projectionMap = new HashMap<String, String>();
            // Only note_id is projected, which is why the loop reads column index 0.
            projectionMap.put("note_id", String.format("t1.%s AS %s", "note_id", "note_id"));
            builder.setProjectionMap(projectionMap);

            try {
                cursor = builder.query(db, null, selection, whereArgs, null, null, sortOrderFinal);

                if (cursor != null && cursor.getCount() > 0) {
                    // Results go into a HashSet, so duplicate ids collapse into one entry.
                    noteIds = new HashSet<String>();
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        noteIds.add(id);
                    }
                    Logger.logDebug(LOG_TAG, "getNoteIdsWithMissingTagsByType(" + type + ") returned " + noteIds.size() + " rows.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return noteIds;
    }

    /**
     * Writes the current time as ts_generated for one (note, type, language) triple. An existing
     * row is updated and a missing one is inserted, and this marker is what
     * getNoteIdsWithMissingTags looks for.
     */
    public static void updateTagGeneratedTime(SQLiteDatabase db, String noteId, String type, String language) {
        Logger.logDebug(LOG_TAG, ">>>>> language : " + language);
        String selection = String.format("%s = ? AND %s = ? AND %s = ?",
                "note_id",
                "type",
                "language");
        String[] selectionArgs = new String[]{noteId, type, language};
        Cursor cursor = null;
        try {
            // The lookup only decides between update and insert, and its single column supplies
            // the previous timestamp for the log.
            cursor = db.query("note_tag_generated", new String[]{"ts_generated"}, selection, selectionArgs, null, null, null);

            db.beginTransaction();
            try {
                // The time is stored in milliseconds since the epoch.
                long ts = System.currentTimeMillis();
                if (cursor != null && cursor.moveToFirst()) {
                    long prev_ts = cursor.getLong(0);
                    ContentValues valuesNoteTagGenerated = new ContentValues();
                    valuesNoteTagGenerated.put("ts_generated", ts);
                    // Every row matching all three columns gets the new timestamp, and
                    // CONFLICT_REPLACE resolves any unique-constraint clash by replacing the
                    // clashing row.
                    db.updateWithOnConflict("note_tag_generated", valuesNoteTagGenerated, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                    Logger.logDebug(LOG_TAG, "updateTagGeneratedTime(" + noteId + ", " + type + "): ts_generated updated from " + prev_ts + " to " + ts);
                } else {
                    ContentValues valuesNoteTagGenerated = new ContentValues();
                    valuesNoteTagGenerated.put("note_id", noteId);
                    valuesNoteTagGenerated.put("type", type);
                    valuesNoteTagGenerated.put("ts_generated", ts);
                    // The same language is stored that the lookup filters on, so a later call for
                    // the same triple takes the update branch.
                    valuesNoteTagGenerated.put("language", language);

                    // CONFLICT_REPLACE deletes an existing row that clashes on a unique constraint
                    // before inserting this one, instead of failing.
                    db.insertWithOnConflict("note_tag_generated", null, valuesNoteTagGenerated, SQLiteDatabase.CONFLICT_REPLACE);
                    Logger.logDebug(LOG_TAG, "updateTagGeneratedTime(" + noteId + ", " + type + "): ts_generated set to " + ts);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

// FILTERS

    /*
    * Constructs the SQL query to filter by a specific tag. Called by getInnerJoinedTablesForTagFilters
     */
    public static String buildTagFilterQuery(Tag tag) {
        // Builds a complete SELECT that returns the note_ids linked to tags matching the given
        // Tag. It has no bind arguments, so every value is written into the text with
        // appendWhereEscapeString, which quotes and escapes it. A null tag gives null.
        String sql = null;
        if(tag != null) {
            HashMap<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put("note_id", String.format("%s.%s AS %s", "note_tag", "note_id", "note_id"));
            projectionMap.put("term", String.format("%s.%s AS %s", "tag", "term", "term"));
            projectionMap.put("tag_id", String.format("%s.%s AS %s", "tag", "tag_id", "tag_id"));
            projectionMap.put("type", String.format("%s.%s AS %s", "tag", "type", "type"));
            projectionMap.put("subtype", String.format("%s.%s AS %s", "tag", "type", "subtype"));

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(SqlJoinBuilder.innerJoin("note_tag", "note_tag", "tag", "tag_id"));
            builder.setProjectionMap(projectionMap);


            // The constant "1" opens the WHERE clause so that each later condition can begin with
            // " AND ". For tag id 42 the clause becomes 1 AND tag.tag_id = '42'.
            builder.appendWhere("1");


            boolean tagFound = false;

            // A positive id identifies one stored tag, so type, subtype, term and language are
            // then ignored.
            if (tag.id > 0) {
                builder.appendWhere(String.format(" AND %s.%s = ", "tag", "tag_id"));
                builder.appendWhereEscapeString(String.valueOf(tag.id));
                tagFound = true;
            } else {

                // Without an id, each non-empty field adds one equality, so a Tag with only type
                // "venue" matches links to every venue tag.
                if (!TextUtils.isEmpty(tag.type)) {
                    builder.appendWhere(String.format(" AND %s = ", "type"));
                    builder.appendWhereEscapeString(tag.type);
                    tagFound = true;
                }
                if (!TextUtils.isEmpty(tag.subtype)) {
                    builder.appendWhere(String.format(" AND %s = ", "subtype"));
                    builder.appendWhereEscapeString(tag.subtype);
                    tagFound = true;
                }
                if (!TextUtils.isEmpty(tag.term)) {
                    builder.appendWhere(String.format(" AND %s = ", "term"));
                    builder.appendWhereEscapeString(tag.term);
                    tagFound = true;
                }
                // Language narrows the filter only for location tags, through the type or a
                // subtype in LOCATION_SUBTYPES, which mirrors how findTagsByTypeOrSubtype treats
                // language.
                if(!TextUtils.isEmpty(tag.language)
                        && ("location".equals(tag.type) || LOCATION_SUBTYPES.contains(tag.subtype))){
                    builder.appendWhere(String.format(" AND %s = ", "language"));
                    builder.appendWhereEscapeString(tag.language);
                    tagFound = true;
                }
            }
            // If no field was set, the filter stays WHERE 1 and matches every link; this is only
            // logged as a warning.
            if (!tagFound) {
                Logger.logWarn(LOG_TAG, "getQuerySQLForTagFilters did not apply any filter from tag " + tag);
            }
            // A null projection selects every expression in the projection map.
            sql = builder.buildQuery(null, null, null, null, null, null);
        } else {
            Logger.logError(LOG_TAG, "getQuerySQLForTagFilters received tag = null!");
        }
        return sql;
    }

    /**
     * Starts from the note table and inner-joins one tag-filter subquery per tag on note_id, so a
     * note survives only if it matches every tag. For two tags the text is note INNER JOIN (q1) t1
     * ON note.note_id = t1.note_id INNER JOIN (q2) t2 ON note.note_id = t2.note_id. A filter
     * matching several links of one note repeats that note once per link.
     */
    public static String getInnerJoinedTablesForTagFilters(List<Tag> tags) {
        Logger.logDebug(LOG_TAG, "getInnerJoinedTablesForTagFilters(" + tags + ")");
        String tableQueryString = "note";

        // A null or empty list returns the bare "note" table, so no tag filter is applied.
        if (tags != null && !tags.isEmpty()) {
            List<String> tables = new ArrayList<String>();
            for (Tag tag : tags) {
                // A single null subquery, caused by a null tag, makes the whole result null
                // instead of joining fewer filters.
                if(buildTagFilterQuery(tag) != null) {
                    tables.add(buildTagFilterQuery(tag));
                } else {
                    Logger.logError(LOG_TAG, "getInnerJoinedTablesForTagFilters(" + tags + ") received null table.");
                    return null;
                }
            }

            // The tables list has exactly one entry per tag here, because any failure returned
            // above. Index i therefore matches tag i, and aliases start at t1.
            for (int i = 0; i < tags.size(); i++) {
                tableQueryString = String.format("%s INNER JOIN (%s) t%d ON %s.%s = t%d.%s",
                        tableQueryString,
                        tables.get(i),
                        i + 1,
                        "note",
                        "note_id",
                        i + 1,
                        "note_id");
            }
        } else {
            Logger.logWarn(LOG_TAG, "getInnerJoinedTablesForTagFilters: tags is empty.");
        }

        return tableQueryString;
    }

/* AUTOCOMPLETE */
    /*
    * Partial match used for tag autocompletion
     */
    public static ArrayList<Tag> findTagsByPartialMatch(SQLiteDatabase db, String term, int limit, List<Tag> tags) {
        // Suggests tags for autocompletion. It looks at live notes that carry every tag in tags,
        // groups their candidate tags t0 by term, type and subtype, and ranks them by how many
        // links each group has. The chosen tags also sit on those notes, so they are returned as
        // candidates too.
        ArrayList<Tag> tagList = null;
        Cursor cursor = null;
        // startTs is used only to log how long the query took.
        Long startTs = System.currentTimeMillis();

        // nt0 and t0 join every tag of each note, and these become the candidates that are grouped
        // and returned.
        String tables = String.format("%s INNER JOIN %s nt0 ON %s.%s = nt0.%s",
                "note",
                "note_tag",
                "note",
                "note_id",
                "note_id");

        tables = String.format("%s INNER JOIN %s t0 ON nt0.%s = t0.%s",
                tables,
                "tag",
                "tag_id",
                "tag_id");

        String selection = String.format("%s.%s IS NULL", "note", "ts_deleted");
        List<String> selectionArgs = new ArrayList<String>();

        StringBuilder selectionStr = new StringBuilder(selection);

        // tags must not be null, though it may be empty. For chosen ids 7 and 9 the WHERE gains
        // AND t1.tag_id=? AND t2.tag_id=? with arguments "7" and "9".
        if(tags.size() > 0) {

            for(int i = 0; i < tags.size(); i++) {
                final Tag t = tags.get(i);

                // nt0/t0 are the suggested tag's own aliases, so the chosen tags start at 1.
                tables = String.format("%s INNER JOIN %s nt%d ON %s.%s = nt%d.%s",
                        tables,
                        "note_tag",
                        i + 1,
                        "note",
                        "note_id",
                        i + 1,
                        "note_id");
                tables = String.format("%s INNER JOIN %s t%d ON nt%d.%s = t%d.%s",
                        tables,
                        "tag",
                        i + 1,
                        i + 1,
                        "tag_id",
                        i + 1,
                        "tag_id");
                // Placeholders are appended in the same order that arguments are added, which
                // keeps them paired.
                selectionStr.append(" AND t").append(i + 1).append(".tag_id=?");
                selectionArgs.add(String.valueOf(t.id));
            }

            selection = selectionStr.toString();
        }

        // The LIKE argument is added after the tag ids because its placeholder comes last in the
        // selection.
        if(!TextUtils.isEmpty(term)){
            selection += String.format(" AND t0.%s LIKE ?", "term" );
            // The trailing % makes this a prefix match, and SQLite's LIKE ignores ASCII case by
            // default. A % or _ inside term also acts as a wildcard.
            selectionArgs.add(term + "%");
        }

        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("note_id", String.format("%s.%s AS %s", "note", "note_id", "note_id"));
        projectionMap.put("path", String.format("%s.%s AS %s", "note", "path", "path"));
        projectionMap.put("date_taken", String.format("max(%s.%s) AS %s", "note", "date_taken", "date_taken"));
        projectionMap.put("tag_id", String.format("t0.%s AS %s", "tag_id", "tag_id"));
        projectionMap.put("term", String.format("t0.%s AS %s", "term", "term"));
        projectionMap.put("subtype", String.format("t0.%s AS %s", "subtype", "subtype"));
        projectionMap.put("type", String.format("t0.%s AS %s", "type", "type"));
        // count(1) counts the joined rows in each candidate group, so tags found on more of the
        // selected notes rank higher.
        projectionMap.put("occurrences", String.format("count(1) AS %s", "occurrences"));

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        builder.setProjectionMap(projectionMap);

        // The most frequent tags come first, ordered by the aliased count.
        String sortOrderFinal = String.format("%s DESC", "occurrences");
        String groupBy = String.format("t0.%s, t0.%s, t0.%s", "term", "type", "subtype");
        // A limit of zero or less passes null, which means no LIMIT clause.
        Logger.logDebug(LOG_TAG, "findTagsByPartialMatch SQL: " + builder.buildQuery(null, selection, groupBy, null, sortOrderFinal, (limit > 0 ? String.valueOf(limit) : null)));
        Logger.logDebug(LOG_TAG, "findTagsByPartialMatch whereArgs: " + selectionArgs);

        try {
            // The List of arguments is converted to the array that query expects, in the order it
            // was built.
            cursor = builder.query(db, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, null, sortOrderFinal, (limit > 0 ? String.valueOf(limit) : null));
            if (cursor != null && cursor.getCount() > 0) {
                tagList = new ArrayList<Tag>();
                while (cursor.moveToNext()) {
                    tagList.add(TagModel.tagFromCursor(cursor));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The elapsed time in milliseconds is logged together with the inputs.
        Long timeElapsed = System.currentTimeMillis() - startTs;
        Logger.logDebug(LOG_TAG, "findTagsByPartialMatch(" + term + ", " + tags + ") took " + timeElapsed + " ms.");
        return tagList;
    }

    /**
     * Lists every tag group on live notes, grouped by term, type and subtype and ordered by
     * occurrences, with the most used first. No LIMIT is passed, so every group is returned, or
     * null when there are none.
     */
    public static List<Tag> findTagsWithLimit(SQLiteDatabase db) {
        List<Tag> tagList = null;
        Cursor cursor = null;
        Long startTs = System.currentTimeMillis();

        String tables = String.format("%s INNER JOIN %s nt ON %s.%s = nt.%s",
                "note",
                "note_tag",
                "note",
                "note_id",
                "note_id");

        tables = String.format("%s INNER JOIN %s t ON nt.%s = t.%s",
                tables,
                "tag",
                "tag_id",
                "tag_id");

        // The selection has no placeholders, so the argument array stays null.
        String selection = String.format("%s.%s IS NULL", "note", "ts_deleted");
        String[] selectionArgs = null;

        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("note_id", String.format("%s.%s AS %s", "note", "note_id", "note_id"));
        projectionMap.put("path", String.format("%s.%s AS %s", "note", "path", "path"));
        projectionMap.put("date_taken", String.format("max(%s.%s) AS %s", "note", "date_taken", "date_taken"));
        projectionMap.put("tag_id", String.format("t.%s AS %s", "tag_id", "tag_id"));
        projectionMap.put("term", String.format("t.%s AS %s", "term", "term"));
        projectionMap.put("subtype", String.format("t.%s AS %s", "subtype", "subtype"));
        projectionMap.put("type", String.format("t.%s AS %s", "type", "type"));
        // count(1) counts the links from live notes to each tag group, and that count drives the
        // ordering.
        projectionMap.put("occurrences", String.format("count(1) AS %s", "occurrences"));

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        builder.setProjectionMap(projectionMap);

        String sortOrderFinal = String.format("%s DESC", "occurrences");

        String groupBy = String.format("t.%s, t.%s, t.%s", "term", "type", "subtype");
        Logger.logDebug(LOG_TAG, "findTagsWithLimit SQL: " + builder.buildQuery(null, selection, groupBy, null, sortOrderFinal, null));
        // Arrays.toString prints "null" for the null argument array.
        Logger.logDebug(LOG_TAG, "findTagsWithLimit whereArgs: " + Arrays.toString(selectionArgs));

        try {
            cursor = builder.query(db, null, selection, selectionArgs, groupBy, null, sortOrderFinal, null);
            if (cursor != null && cursor.getCount() > 0) {
                tagList = new ArrayList<Tag>();
                while (cursor.moveToNext()) {
                    tagList.add(TagModel.tagFromCursor(cursor));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.logDebug(LOG_TAG, ">>> took " + (System.currentTimeMillis() - startTs) + " ms");
        return tagList;
    }

    /**
     * Works like findTagsByPartialMatch, but any of several prefixes may match the candidate term
     * and the result is capped at 100 groups. tags must not be null.
     */
    public static ArrayList<Tag> findTagsByPartialMatches(SQLiteDatabase db, List<String> terms, List<Tag> tags) {
        ArrayList<Tag> tagList = null;
        Cursor cursor = null;
        Long startTs = System.currentTimeMillis();

        String tables = String.format("%s INNER JOIN %s nt0 ON %s.%s = nt0.%s",
                "note",
                "note_tag",
                "note",
                "note_id",
                "note_id");

        tables = String.format("%s INNER JOIN %s t0 ON nt0.%s = t0.%s",
                tables,
                "tag",
                "tag_id",
                "tag_id");

        String selection = String.format("%s.%s IS NULL", "note", "ts_deleted");
        List<String> selectionArgs = new ArrayList<String>();

        StringBuilder selectionStr = new StringBuilder(selection);

        // Each chosen tag gets its own nt/t aliases starting at 1, so a candidate note must carry
        // all of them.
        if(tags.size() > 0) {
            for(int i = 0; i < tags.size(); i++) {
                final Tag t = tags.get(i);

                // nt0/t0 are the suggested tag's own aliases, so the chosen tags start at 1.
                tables = String.format("%s INNER JOIN %s nt%d ON %s.%s = nt%d.%s",
                        tables,
                        "note_tag",
                        i + 1,
                        "note",
                        "note_id",
                        i + 1,
                        "note_id");
                tables = String.format("%s INNER JOIN %s t%d ON nt%d.%s = t%d.%s",
                        tables,
                        "tag",
                        i + 1,
                        i + 1,
                        "tag_id",
                        i + 1,
                        "tag_id");
                // Tag-id placeholders come before the term placeholders, matching the order of
                // selectionArgs.
                selectionStr.append(" AND t").append(i + 1).append(".tag_id=?");
                selectionArgs.add(String.valueOf(t.id));
            }

            selection = selectionStr.toString();
        }

        // For terms ["ro", "mi"] this appends " AND ( t0.term LIKE ? OR t0.term LIKE ?)" with
        // arguments "ro%" and "mi%". A null or empty list adds no term condition, and a one-term
        // list opens and closes the parentheses in the same pass.
        if(terms != null && terms.size() > 0) {
            for (int i = 0; i < terms.size(); i++) {
             if(i==0){
                 selection += " AND (";
             }
                selection += String.format(" t0.%s LIKE ?", "term");
                if(i!=terms.size()-1){
                    selection += " OR";
                } else {
                    selection += ")";
                }

                // Each term becomes a prefix pattern, so % or _ inside a term acts as a wildcard.
                selectionArgs.add(terms.get(i) + "%");
            }
        }

        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("note_id", String.format("%s.%s AS %s", "note", "note_id", "note_id"));
        projectionMap.put("path", String.format("%s.%s AS %s", "note", "path", "path"));
        projectionMap.put("date_taken", String.format("max(%s.%s) AS %s", "note", "date_taken", "date_taken"));
        projectionMap.put("tag_id", String.format("t0.%s AS %s", "tag_id", "tag_id"));
        projectionMap.put("term", String.format("t0.%s AS %s", "term", "term"));
        projectionMap.put("subtype", String.format("t0.%s AS %s", "subtype", "subtype"));
        projectionMap.put("type", String.format("t0.%s AS %s", "type", "type"));
        projectionMap.put("occurrences", String.format("count(1) AS %s", "occurrences"));

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        builder.setProjectionMap(projectionMap);

        String sortOrderFinal = String.format("%s DESC", "occurrences");
        String groupBy = String.format("t0.%s, t0.%s, t0.%s", "term", "type", "subtype");

        try {
            // The LIMIT is fixed at 100 groups, taken after sorting by occurrences.
            cursor = builder.query(db, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, null, sortOrderFinal, "100");
            if (cursor != null && cursor.getCount() > 0) {
                tagList = new ArrayList<Tag>();
                while (cursor.moveToNext()) {
                    tagList.add(TagModel.tagFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Long timeElapsed = System.currentTimeMillis() - startTs;
        Logger.logDebug(LOG_TAG, "findTagsByPartialMatch(" + terms + ", " + tags + ") took " + timeElapsed + " ms.");
        return tagList;
    }


}
