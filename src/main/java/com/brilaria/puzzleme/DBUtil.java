/*
 * Stores crossword puzzle metadata and per-user play snapshots in two SQLite databases held in
 * static fields, and turns rows back into JSON for callers. initDB must run first: it fills both
 * database fields and adds an index to the plays table, and until then the query methods work
 * against null fields. Metadata JSON is written to the puzzles table with its date reformatted,
 * and the read methods rebuild the same JSON shape from each row. Play JSON is upserted into
 * puzzle_plays under userId, series and id, and the multi-play readers return each play as
 * base64-encoded JSON keyed by puzzle id. The combined methods group metadata and plays by set,
 * and most methods catch exceptions, log them and return an empty, false or null result rather
 * than throwing.
 */
package com.brilaria.puzzleme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianConfig;

/**
 * All database operations are located in this utility class.
 */
final class DBUtil
{
    /**
     * Log tag passed to every PMUtils logging call in this class.
     */
    private static final String TAG = "DBUtil";

    /**
     * Holds the puzzles table; it is assigned only by initDB and stays null before that, so
     * queries made earlier throw, and most methods catch and log that.
     */
    private static SQLiteDatabase puzzlesDatabase;
    /**
     * Holds the puzzle_plays table; it is assigned only by initDB, alongside puzzlesDatabase.
     */
    private static SQLiteDatabase playsDatabase;

    /**
     * Format of the formattedPublishTime JSON field: day without a leading zero, full month name,
     * four-digit year. Locale.ENGLISH pins the month names so that parsing and formatting do not
     * depend on the device language.
     */
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
    /**
     * Format of the displayDate column; year-month-day with zero padding, so stored values sort as
     * text in date order.
     */
    private static final SimpleDateFormat storeDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * No instances; every member is static and shares the two database fields.
     */
    private DBUtil() {
    }

    /**
     * Returns whatever initDB stored, which is null if initDB has not run or failed.
     */
    static SQLiteDatabase getPuzzlesDatabase() {
        return puzzlesDatabase;
    }

    /**
     * Same as getPuzzlesDatabase, for the plays database.
     */
    static SQLiteDatabase getPlaysDatabase() {
        return playsDatabase;
    }

    /**
     * Ensures a composite index on puzzle_plays over (userId, playState, updatedTimestamp). This
     * column order matches getRecentlyPlays, which filters on userId, then on a playState range,
     * and sorts by updatedTimestamp.
     */
    private static void createPlayStateIndexIfNeeded()
    {
        // Nothing is done when initDB did not get a plays database.
        if (playsDatabase == null) {
            PMUtils.log(TAG, Log.WARN, "addPlayStateIndex playsDatabase is null.");
            return;
        }

        try {
            // sqlite_master lists schema objects, so this returns one row if the named index
            // exists and none otherwise.
            Cursor cursor = playsDatabase.rawQuery(
                    "SELECT * " +
                            "FROM sqlite_master " +
                            "WHERE type = 'index' " +
                            "AND tbl_name = 'puzzle_plays' " +
                            "AND name = 'uid_playState_updatedTimestamp_index'", null);

            if (cursor.getCount() == 0)
            {
                // IF NOT EXISTS keeps the statement harmless even if the index appeared after the
                // check; the check mainly decides which message is logged.
                playsDatabase.execSQL("CREATE INDEX IF NOT EXISTS uid_playState_updatedTimestamp_index ON puzzle_plays (userId, playState, updatedTimestamp);");
                PMUtils.log(TAG, Log.INFO, "op: createPlayStateIndex" + " successfully added index");
            }
            else {
                PMUtils.log(TAG, Log.DEBUG, "op: createPlayStateIndex" + " index is already present");
            }
            cursor.close();
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so initDB still goes on to log that the databases
            // are initialised.
            PMUtils.logException(TAG, "exception in createPlayStateIndex", e);
        }
    }

    /**
     * Opens both databases through DatabaseHelper and stores them in the static fields. It returns
     * early only when both are already set; if just one is set, both are replaced.
     */
    static void initDB(final Context context)
    {
        if (puzzlesDatabase != null && playsDatabase != null) {
            PMUtils.log(TAG, Log.WARN, "Databases already initialised.");
            return;
        }

        try {
            // The constructor can throw IOException; the fields are assigned after it returns, so
            // on that failure they keep their earlier values.
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            puzzlesDatabase = databaseHelper.puzzlesDatabase;
            playsDatabase = databaseHelper.playsDatabase;

            // Must follow the assignments above, because the index method reads the static
            // playsDatabase field.
            createPlayStateIndexIfNeeded();
            PMUtils.log(TAG, Log.INFO, "Databases initialised.");
        }
        catch (IOException ioe) {
            PMUtils.logException(TAG, "Error initialising databases.", ioe);
        }
    }

    /**
     * Add or update puzzle metadata to puzzle database.
     *
     * @param  jsonMetadata Puzzle metadata, see {@link #getPuzzleMetadata}.
     * @return              boolean indicating success/failure.
     */
    private static boolean addOrUpdatePuzzleMetadata(JSONObject jsonMetadata)
    {
        // The message gathers identifying fields so the catch block can say which puzzle failed;
        // if a get call throws first, only the prefix is logged.
        String logMessage = "op: addOrUpdatePuzzleMetadata";
        Cursor cursor = null;
        try {
            logMessage += " id: " + jsonMetadata.get("id") +
                          " set: " + jsonMetadata.get("set") +
                          " publish_time: " + jsonMetadata.get("publishTime") +
                          " title: " + jsonMetadata.get("title");

            // The date is converted before any database work, so an unparseable
            // formattedPublishTime ends in the catch block with false and nothing written.
            String publishDate = storeDateFormat.format(displayDateFormat.parse(jsonMetadata.getString("formattedPublishTime")));
            // A row is identified by id and set together, so the same id in two sets gives two
            // separate rows.
            cursor  = puzzlesDatabase.rawQuery("SELECT * FROM puzzles WHERE id = ? AND puzzleSet = ?;", new String[] { jsonMetadata.getString("id"), jsonMetadata.getString("set"),  });
            if (cursor.getCount() > 0)
            {
                // If metadata already exists in puzzle database, overwrite everything except its id and set.
                ContentValues values = new ContentValues();

                // Every getString, getInt, getLong and getBoolean here throws JSONException when
                // the key is missing, so all of these fields are required; one absent key aborts
                // with false and no update.
                values.put("title", jsonMetadata.getString("title"));
                values.put("description", jsonMetadata.getString("description"));
                values.put("copyright", jsonMetadata.getString("copyright"));
                values.put("help", jsonMetadata.getString("help"));
                values.put("author", jsonMetadata.getString("author"));
                values.put("authorURL", jsonMetadata.getString("authorURL"));
                values.put("authorEmail", jsonMetadata.getString("authorEmail"));
                values.put("subtitle", jsonMetadata.getString("subtitle"));
                values.put("w", jsonMetadata.getInt("w"));
                values.put("h", jsonMetadata.getInt("h"));
                values.put("nWords", jsonMetadata.getInt("nWords"));
                // Stored as 1 or 0; the read methods treat only 1 as true.
                values.put("contestModeEnabled", jsonMetadata.getBoolean("contestModeEnabled") ? 1 : 0);

                // The type name is stored as an integer; the read methods map it back with
                // Puzzle.Type.fromInteger.
                values.put("puzzleType", Puzzle.Type.strToInt(jsonMetadata.getString("puzzleType")));
                // JSON creationTime goes to the timestamp column, and the read methods map that
                // column back to creationTime.
                values.put("timestamp", jsonMetadata.getLong("creationTime"));
                values.put("publishTime", jsonMetadata.getLong("publishTime"));
                // Set from the device clock at write time rather than from the JSON; the read
                // methods in this class do not return it.
                values.put("updatedTime", System.currentTimeMillis());
                values.put("displayDate", publishDate);

                // Same key as the lookup above; the count of updated rows is not checked.
                puzzlesDatabase.update(
                        "puzzles",
                        values,
                        "id = ? AND puzzleSet = ?",
                        new String[] { jsonMetadata.getString("id"), jsonMetadata.getString("set")});

                logMessage += " updated";
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put("title", jsonMetadata.getString("title"));
                values.put("description", jsonMetadata.getString("description"));
                values.put("copyright", jsonMetadata.getString("copyright"));
                values.put("help", jsonMetadata.getString("help"));
                values.put("author", jsonMetadata.getString("author"));
                values.put("authorURL", jsonMetadata.getString("authorURL"));
                values.put("authorEmail", jsonMetadata.getString("authorEmail"));
                values.put("subtitle", jsonMetadata.getString("subtitle"));

                // Unlike the update branch, the insert also writes the key columns, with the JSON
                // key set stored in the puzzleSet column.
                values.put("id", jsonMetadata.getString("id"));
                values.put("puzzleSet", jsonMetadata.getString("set"));
                values.put("w", jsonMetadata.getInt("w"));
                values.put("h", jsonMetadata.getInt("h"));
                values.put("nWords", jsonMetadata.getInt("nWords"));
                values.put("contestModeEnabled", jsonMetadata.getBoolean("contestModeEnabled"));

                values.put("puzzleType", Puzzle.Type.strToInt(jsonMetadata.getString("puzzleType")));
                values.put("timestamp", jsonMetadata.getLong("creationTime"));
                values.put("publishTime", jsonMetadata.getLong("publishTime"));
                values.put("updatedTime", System.currentTimeMillis());
                values.put("displayDate", publishDate);

                // insert reports failure by returning -1 instead of throwing, and that only
                // changes the log text; the method still returns true.
                long insertRowId = puzzlesDatabase.insert("puzzles", null, values);
                logMessage += " " + ( -1 == insertRowId ? "insertion failed" : "inserted");
            }
            cursor.close();
            PMUtils.log(TAG, Log.DEBUG, logMessage);
            // True means no exception was thrown, whether the row was updated or inserted.
            return true;
        }
        catch(Exception e) {
            PMUtils.logException(TAG, logMessage, e);
            // cursor is still null when the failure came before the lookup query.
            if ( null != cursor ) { cursor.close(); }
        }
        return false;
    }

    /**
     * Get a list of all available puzzle setters.
     *
     * @return JSONArray of puzzle setters.
     */
    static JSONArray getAllAuthors() {
        // Collects each distinct author value once, in whatever order SQLite returns them; on an
        // exception the array keeps the authors added before it.
        final JSONArray setters = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = puzzlesDatabase.rawQuery(
                    "SELECT DISTINCT author FROM puzzles",
                    null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and the array stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                setters.put(cursor.getString(cursor.getColumnIndex("author")));
                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            PMUtils.logException(TAG, "op: getAllAuthors", e);
        }

        return setters;
    }


    /**
     * Counts the puzzles whose author equals the given name exactly. COUNT(*) yields a single row,
     * so the loop reads one value; 0 is returned when nothing matches or the query fails.
     */
    static int getNumPuzzles(final String author) {

        int numPuzzles = 0;

        String logMessage = "op: getPuzzleMetadata author: " + author;
        Cursor cursor = null;
        try {
            String[] args = new String[]{author};

            cursor = puzzlesDatabase.rawQuery(
                    "SELECT COUNT(*) as cnt FROM puzzles WHERE author = ?",
                    args);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                numPuzzles = cursor.getInt(cursor.getColumnIndex("cnt"));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            PMUtils.logException(TAG, logMessage, e);
        }

        return numPuzzles;
    }



    /**
     * Get puzzle metadata by set or by set, id, and author.
     *
     * @param  puzzleSet Puzzle set, e.g. toughie.
     * @param  puzzleIds Puzzle ids, e.g. 1, 333, 3256.
     * @param  author    Puzzle author.
     * @return           JSONArray of jsonMetadata.  Each puzzle metadata will have the following fields:
     *                       title, description, copyright, help, author, authorURL, authorEmail, subtitle,
     *                       id, set, w, h, nWords, contestModeEnabled, puzzleType, creationTime, publishTime, formattedPublishTime
     */
    static JSONArray getPuzzleMetadata(final String puzzleSet, final List<String> puzzleIds, final String author, int start, int limit)
    {
        // Empty when nothing matches or when an exception occurs before any row is read; rows read
        // before a failure stay in it.
        JSONArray puzzleMetadataArr = new JSONArray();
        String logMessage = "op: getPuzzleMetadata set: " + puzzleSet + " ids: " + (PMUtils.nullOrEmpty(puzzleIds) ? "" : puzzleIds.toString());
        Cursor cursor = null;
        try {
            List<String> args = new ArrayList<String>();

            // Filters are appended one at a time, and each clause adds its bind values to args in
            // the same order as its placeholders, which keeps the binding aligned. At least one of
            // set, author or ids must be given, because the WHERE keyword is always emitted.
            String query = "SELECT * FROM puzzles WHERE";

            // True until a first condition is written, so that AND goes only between conditions.
            boolean first = true;
            if (!PMUtils.nullOrEmpty(puzzleSet)) {
                first = false;
                query += " puzzleSet = ?";
                args.add(puzzleSet);
            }

            // Unlike the set, only null skips this filter; an empty author string still adds the
            // clause.
            if (null != author) {
                if (first) {
                    first = false;
                } else {
                    query += " AND";
                }

                query += " author = ?";
                args.add(author);
            }


            if (!PMUtils.nullOrEmpty(puzzleIds)) {
                if (first) {
                    first = false;
                } else {
                    query += " AND";
                }

                // Example: ids 1, 333 and 3256 add " id in (?, ?, ?)" and push the three ids onto
                // args in that order.
                query += " id in (";

                for (int i = 0; i < puzzleIds.size(); ++i) {
                    query += "?";

                    // A separator follows every placeholder except the last.
                    if (i != (puzzleIds.size() - 1)) {
                        query += ", ";
                    }
                    args.add(puzzleIds.get(i));
                }
                query += ")";
            }

            query += " ORDER BY publishTime DESC";
            // SQLite reads LIMIT a,b as offset a, count b; start 20 with limit 10 returns the 21st
            // to 30th newest puzzles. rawQuery binds only strings, so both numbers go in as text.
            query += " LIMIT ?,?";
            args.add(Integer.toString(start));
            args.add(Integer.toString(limit));

            // rawQuery takes a String array, so the list is copied into one.
            String[] argString = new String[args.size()];
            for (int i = 0; i < argString.length; ++i) {
                argString[i] = args.get(i);
            }

            cursor = puzzlesDatabase.rawQuery(query, argString);

            // getCount makes the cursor run the query to count its rows before the loop reads
            // them.
            logMessage += " returning " + cursor.getCount() + " puzzles ";
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JSONObject puzzle = new JSONObject();

                // Each row is rebuilt with the keys that addOrUpdatePuzzleMetadata reads, mapping
                // puzzleSet back to set and timestamp back to creationTime.
                puzzle.put("title", cursor.getString(cursor.getColumnIndex("title")));
                puzzle.put("description", cursor.getString(cursor.getColumnIndex("description")));
                puzzle.put("copyright", cursor.getString(cursor.getColumnIndex("copyright")));
                puzzle.put("help", cursor.getString(cursor.getColumnIndex("help")));
                puzzle.put("author", cursor.getString(cursor.getColumnIndex("author")));
                puzzle.put("authorURL", cursor.getString(cursor.getColumnIndex("authorURL")));
                puzzle.put("authorEmail", cursor.getString(cursor.getColumnIndex("authorEmail")));
                puzzle.put("subtitle", cursor.getString(cursor.getColumnIndex("subtitle")));

                puzzle.put("id", cursor.getString(cursor.getColumnIndex("id")));
                puzzle.put("set", cursor.getString(cursor.getColumnIndex("puzzleSet")));
                puzzle.put("w", cursor.getInt(cursor.getColumnIndex("w")));
                puzzle.put("h", cursor.getInt(cursor.getColumnIndex("h")));
                puzzle.put("nWords", cursor.getInt(cursor.getColumnIndex("nWords")));
                // Only a stored 1 becomes true.
                puzzle.put("contestModeEnabled", 1 == cursor.getInt(cursor.getColumnIndex("contestModeEnabled")));

                // Stores the Puzzle.Type value itself, not the string that strToInt read on the
                // way in.
                puzzle.put("puzzleType", Puzzle.Type.fromInteger(cursor.getInt(cursor.getColumnIndex("puzzleType"))));
                puzzle.put("creationTime", cursor.getLong(cursor.getColumnIndex("timestamp")));
                puzzle.put("publishTime", cursor.getLong(cursor.getColumnIndex("publishTime")));

                // Turns the stored date back into display form; a malformed stored value throws
                // and ends the loop, and the rows already added are returned.
                puzzle.put("formattedPublishTime", displayDateFormat.format(storeDateFormat.parse(cursor.getString(cursor.getColumnIndex("displayDate")))));

                puzzleMetadataArr.put(puzzle);
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch (Exception e) {
            if ( null != cursor ) {
                cursor.close();
            }
            PMUtils.logException(TAG, logMessage, e);
        }
        return puzzleMetadataArr;
    }

    /**
     * Get puzzle metadata for a given set, limited by publish time range.
     */
    static JSONArray getPuzzleMetadataPublishedByTimeRange(final String puzzleSet, final long fromPublishTime, final long toPublishTime, final int limit) {

        // Unlike getPuzzleMetadata, this returns null on failure;
        // getMetadataAndPlayDataByMonthAndYear checks for that.
        JSONArray puzzleMetadataArr = new JSONArray();
        String logMessage = "op: getPuzzleMetadataPublishedByTimeRange set: " + puzzleSet +
                " fromPublishTime: " + fromPublishTime + " toPublishTime: " + toPublishTime;
        Cursor cursor = null;

        try {
            // BETWEEN includes both ends, so passing toPublishTime minus one makes the range
            // half-open: with from 1000 and to 2000, rows with publishTime 1000 to 1999 match.
            cursor = puzzlesDatabase.rawQuery(
                    "select * from puzzles where " +
                            "(publishTime " +
                            "BETWEEN ? AND  ?) " +
                            "AND puzzleSet =  ? " +
                            "ORDER BY publishTime " +
                            "DESC " +
                            "LIMIT ?;",
                    new String[]{
                            Long.toString(fromPublishTime),
                            Long.toString(toPublishTime - 1),
                            puzzleSet,
                            Integer.toString(limit)
                    });

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JSONObject puzzle = new JSONObject();
                // Uses the same column-to-key mapping as getPuzzleMetadata, so a change to one
                // mapping belongs in both.
                puzzle.put("title", cursor.getString(cursor.getColumnIndex("title")));
                puzzle.put("description", cursor.getString(cursor.getColumnIndex("description")));
                puzzle.put("copyright", cursor.getString(cursor.getColumnIndex("copyright")));
                puzzle.put("help", cursor.getString(cursor.getColumnIndex("help")));
                puzzle.put("author", cursor.getString(cursor.getColumnIndex("author")));
                puzzle.put("authorURL", cursor.getString(cursor.getColumnIndex("authorURL")));
                puzzle.put("authorEmail", cursor.getString(cursor.getColumnIndex("authorEmail")));
                puzzle.put("subtitle", cursor.getString(cursor.getColumnIndex("subtitle")));

                puzzle.put("id", cursor.getString(cursor.getColumnIndex("id")));
                puzzle.put("set", cursor.getString(cursor.getColumnIndex("puzzleSet")));
                puzzle.put("w", cursor.getInt(cursor.getColumnIndex("w")));
                puzzle.put("h", cursor.getInt(cursor.getColumnIndex("h")));
                puzzle.put("nWords", cursor.getInt(cursor.getColumnIndex("nWords")));
                puzzle.put("contestModeEnabled", 1 == cursor.getInt(cursor.getColumnIndex("contestModeEnabled")));

                puzzle.put("puzzleType", Puzzle.Type.fromInteger(cursor.getInt(cursor.getColumnIndex("puzzleType"))));
                puzzle.put("creationTime", cursor.getLong(cursor.getColumnIndex("timestamp")));
                puzzle.put("publishTime", cursor.getLong(cursor.getColumnIndex("publishTime")));

                puzzle.put("formattedPublishTime", displayDateFormat.format(storeDateFormat.parse(cursor.getString(cursor.getColumnIndex("displayDate")))));

                puzzleMetadataArr.put(puzzle);
                cursor.moveToNext();
            }
            cursor.close();
            PMUtils.log(TAG, Log.DEBUG, logMessage);

        }
        catch (Exception e)
        {
            PMUtils.logException(TAG, logMessage, e);
            if ( null != cursor ) { cursor.close(); }
            // Any failure discards the rows already built and signals failure with null.
            return null;
        }

        return puzzleMetadataArr;
    }

    /**
     * Upserts one play under userId, series and id. An existing row is overwritten only when the
     * incoming updatedTimestamp is strictly newer, so an older or equal snapshot is ignored. The
     * return value is true when no exception occurred, including when the write was skipped as
     * stale.
     */
    static boolean addOrUpdatePlaySnapshot(JSONObject jsonPlay)
    {
        // A null play is rejected without logging.
        if (null == jsonPlay) { return false; }

        String logMessage = "op: addOrUpdatePlaySnapshot";
        Cursor cursor = null;

        try {
            // Plays use the key series where metadata uses set; the two hold the same kind of
            // value.
            String userId = jsonPlay.getString("userId");
            String series = jsonPlay.getString("series");
            String puzzleId = jsonPlay.getString("id");

            logMessage += " userId: " + userId + " series: " + series + " id: " + puzzleId;

            // Every getter below throws JSONException on a missing key, so all of these fields
            // except dirty are required, and a missing one returns false before the database is
            // touched.
            ContentValues values = new ContentValues();
            values.put("userId", jsonPlay.getString("userId"));
            values.put("series", jsonPlay.getString("series"));
            values.put("id", jsonPlay.getString("id"));
            values.put("timestamp", jsonPlay.getLong("timestamp"));
            values.put("updatedTimestamp", jsonPlay.getLong("updatedTimestamp"));
            values.put("playState", jsonPlay.getInt("playState"));
            values.put("boxVal", jsonPlay.getString("boxVal"));
            values.put("boxState", jsonPlay.getString("boxState"));
            values.put("score", jsonPlay.getInt("score"));
            values.put("timeTaken", jsonPlay.getLong("timeTaken"));
            values.put("timeOnPage", jsonPlay.getInt("timeOnPage"));
            values.put("nHintClicks", jsonPlay.getInt("nHintClicks"));
            values.put("nWordSelects", jsonPlay.getInt("nWordSelects"));
            values.put("nClueClicks", jsonPlay.getInt("nClueClicks"));
            values.put("nBoxClicks", jsonPlay.getInt("nBoxClicks"));
            values.put("nKeyPresses", jsonPlay.getInt("nKeyPresses"));
            values.put("nBackspacePresses", jsonPlay.getInt("nBackspacePresses"));
            values.put("nDotPresses", jsonPlay.getInt("nDotPresses"));
            values.put("nArrowPresses", jsonPlay.getInt("nArrowPresses"));
            values.put("nLetterEntered", jsonPlay.getInt("nLetterEntered"));
            values.put("playLog", jsonPlay.getString("playLog"));
            values.put("term", jsonPlay.getInt("term"));
            // Stored as 1 or 0; the read methods turn only 1 back into true.
            values.put("haveCRMId", jsonPlay.getBoolean("haveCRMId") ? 1 : 0);
            values.put("nPrints", jsonPlay.getInt("nPrints"));

            // dirty is optional and defaults to 0 when the JSON lacks it.
            int dirtyInt = jsonPlay.has("dirty") ? jsonPlay.getInt("dirty") : 0;
            values.put("dirty", dirtyInt);

            cursor = playsDatabase.rawQuery(
                "SELECT * FROM puzzle_plays WHERE userId = ? AND series = ? AND id = ?;",
                new String[]{
                    userId,
                    series,
                    puzzleId
                });


            if ( cursor.getCount() > 0)
            {
                // Only the first matching row's timestamp is compared, and the update then
                // rewrites every row with this key.
                cursor.moveToFirst();

                long rowUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("updatedTimestamp"));
                // Example: stored 5000 and incoming 5000 leave the row as it is, while incoming
                // 5001 replaces it.
                if (jsonPlay.getLong("updatedTimestamp") > rowUpdateTimestamp)
                {
                    playsDatabase.update(
                            "puzzle_plays",
                            values,
                            "userId = ? AND series = ? AND id = ?",
                            new String[] {userId, series, puzzleId});
                    logMessage += " updated";
                }
                else
                {
                    logMessage += " not updated";
                }
            }
            else
            {
                // The return value of insert is not checked, so a failed insert is still logged as
                // inserted.
                playsDatabase.insert("puzzle_plays", null, values);
                logMessage += " inserted";
            }

            cursor.close();
            PMUtils.log(TAG, Log.DEBUG, logMessage);
            return true;
        }
        catch (Exception e) {
            PMUtils.logException(TAG, logMessage, e);
            if ( null != cursor ) { cursor.close(); }
        }

        return false;
    }

    /**
     * Returns the most recently updated row for the key as JSON, or null for a null argument, no
     * matching row, or a failure while reading the row. The query runs outside any try block, so
     * an exception from rawQuery itself reaches the caller.
     */
    static JSONObject getPlaySnapshot(final String userId, final String series, final String puzzleId)
    {
        if (null == userId || null == series || null == puzzleId) { return null; }
        String logMessage = "op: getPlaySnapshot userId: " + userId + " series: " + series + " id: " + puzzleId;

        Cursor cursor = playsDatabase.rawQuery(
                "SELECT * FROM puzzle_plays WHERE userId=? AND series=? AND id=? order by updatedTimestamp DESC LIMIT 1",
                new String[]{
                        userId,
                        series,
                        puzzleId
                });

        logMessage += " returning " + cursor.getCount() + " plays ";
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        JSONObject play = new JSONObject();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                // userId comes from the argument; the WHERE clause guarantees that it equals the
                // column value.
                play.put("userId", userId);
                play.put("series", cursor.getString(cursor.getColumnIndex("series")));
                play.put("id",  cursor.getString(cursor.getColumnIndex("id")));
                play.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                play.put("playState", cursor.getInt(cursor.getColumnIndex("playState")));
                play.put("score", cursor.getInt(cursor.getColumnIndex("score")));
                play.put("timeTaken",  cursor.getLong(cursor.getColumnIndex("timeTaken")));
                play.put("boxVal",  cursor.getString(cursor.getColumnIndex("boxVal")));
                play.put("boxState",  cursor.getString(cursor.getColumnIndex("boxState")));
                play.put("nHintClicks",  cursor.getInt(cursor.getColumnIndex("nHintClicks")));
                play.put("nWordSelects",  cursor.getInt(cursor.getColumnIndex("nWordSelects")));
                play.put("nClueClicks",  cursor.getInt(cursor.getColumnIndex("nClueClicks")));
                play.put("nBoxClicks",  cursor.getInt(cursor.getColumnIndex("nBoxClicks")));
                play.put("nKeyPresses",  cursor.getInt(cursor.getColumnIndex("nKeyPresses")));
                play.put("nBackspacePresses",  cursor.getInt(cursor.getColumnIndex("nBackspacePresses")));
                play.put("nDotPresses",  cursor.getInt(cursor.getColumnIndex("nDotPresses")));
                play.put("nArrowPresses",  cursor.getInt(cursor.getColumnIndex("nArrowPresses")));
                play.put("nLetterEntered",  cursor.getInt(cursor.getColumnIndex("nLetterEntered")));
                play.put("nPrints",  cursor.getInt(cursor.getColumnIndex("nPrints")));
                play.put("timeOnPage",  cursor.getInt(cursor.getColumnIndex("timeOnPage")));
                play.put("playLog",  cursor.getString(cursor.getColumnIndex("playLog")));
                // updatedTimestamp is read as a string, so the JSON holds its text form, while
                // timestamp is a number. addOrUpdatePlaySnapshot reads it back with getLong, which
                // in org.json also accepts a numeric string.
                play.put("updatedTimestamp",  cursor.getString(cursor.getColumnIndex("updatedTimestamp")));
                play.put("term", cursor.getInt(cursor.getColumnIndex("term")));
                // haveCRMId becomes a boolean, while dirty stays an integer because
                // addOrUpdatePlaySnapshot reads it with getInt.
                play.put("haveCRMId", cursor.getInt(cursor.getColumnIndex("haveCRMId")) == 1);
                play.put("dirty", cursor.getInt(cursor.getColumnIndex("dirty")));
            } catch (Exception e) {
                PMUtils.logException(TAG, logMessage, e);
                cursor.close();
                // Partially built fields are discarded; a failure on any column yields null.
                return null;
            }
            cursor.moveToNext();
        }
        PMUtils.log(TAG, Log.DEBUG, logMessage);
        cursor.close();
        return play;
    }

    /**
     * Get user plays for a given user ([and <puzzleSet> and <list of puzzle ids>]
     *
     * @param  userId      Current user's UID.
     * @param  puzzleSet   Puzzle set, e.g. toughie.
     * @param  puzzleIds   List of puzzle ids to get plays for.
     * @return             JSONObject mapping puzzle id to base64-encoded play json.
     */
    static JSONObject getPlaySnapshots(final String userId, final String puzzleSet, final List<String> puzzleIds)
    {
        // Returns puzzle id mapped to base64 play JSON for one user and series, or null if any
        // argument is null. An empty id list gives an empty IN list, which SQLite treats as
        // matching nothing, so the result is an empty object.
        if (null == userId || null == puzzleSet || null == puzzleIds) { return null; }

        // If two rows share an id, the later row read replaces the earlier one under that id.
        JSONObject plays = new JSONObject();
        String logMessage = "op: getPlaySnapshots userId: " + userId + " series: " + puzzleSet + " ids: " + puzzleIds.toString();
        List<String> args = new ArrayList<String>();
        args.add(userId);
        args.add(puzzleSet);

        // Bind order is userId, series, then the ids, matching the placeholders in this string.
        String query = "SELECT * FROM puzzle_plays WHERE userId = ? AND series = ? AND id IN (";
        for (int i = 0; i < puzzleIds.size(); ++i) {
            query += "?";

            if (i != (puzzleIds.size() - 1)) {
                query += ", ";
            }
            args.add(puzzleIds.get(i));
        }
        query += ")";

        String[] argString = new String[args.size()];
        for (int i = 0; i < argString.length; ++i) {
            argString[i] = args.get(i);
        }

        // Runs outside the try block, so a failure of the query itself, such as an uninitialised
        // database, propagates to the caller.
        Cursor cursor = playsDatabase.rawQuery(query, argString);
        logMessage += " returning " + cursor.getCount() + " plays ";

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            try {
                JSONObject play = new JSONObject();

                play.put("userId", userId);
                play.put("series", cursor.getString(cursor.getColumnIndex("series")));
                final String puzzleId = cursor.getString(cursor.getColumnIndex("id"));
                play.put("id", puzzleId);
                play.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                play.put("playState", cursor.getInt(cursor.getColumnIndex("playState")));
                play.put("score", cursor.getInt(cursor.getColumnIndex("score")));
                play.put("timeTaken", cursor.getLong(cursor.getColumnIndex("timeTaken")));
                play.put("boxVal", cursor.getString(cursor.getColumnIndex("boxVal")));
                play.put("boxState", cursor.getString(cursor.getColumnIndex("boxState")));
                play.put("nHintClicks", cursor.getInt(cursor.getColumnIndex("nHintClicks")));
                play.put("nWordSelects", cursor.getInt(cursor.getColumnIndex("nWordSelects")));
                play.put("nClueClicks", cursor.getInt(cursor.getColumnIndex("nClueClicks")));
                play.put("nBoxClicks", cursor.getInt(cursor.getColumnIndex("nBoxClicks")));
                play.put("nKeyPresses", cursor.getInt(cursor.getColumnIndex("nKeyPresses")));
                play.put("nBackspacePresses", cursor.getInt(cursor.getColumnIndex("nBackspacePresses")));
                play.put("nDotPresses", cursor.getInt(cursor.getColumnIndex("nDotPresses")));
                play.put("nArrowPresses", cursor.getInt(cursor.getColumnIndex("nArrowPresses")));
                play.put("nLetterEntered", cursor.getInt(cursor.getColumnIndex("nLetterEntered")));
                play.put("nPrints", cursor.getInt(cursor.getColumnIndex("nPrints")));
                play.put("timeOnPage", cursor.getInt(cursor.getColumnIndex("timeOnPage")));
                play.put("playLog", cursor.getString(cursor.getColumnIndex("playLog")));
                // As in getPlaySnapshot, this holds the text form of the number.
                play.put("updatedTimestamp", cursor.getString(cursor.getColumnIndex("updatedTimestamp")));
                play.put("term", cursor.getInt(cursor.getColumnIndex("term")));
                play.put("haveCRMId", cursor.getInt(cursor.getColumnIndex("haveCRMId")) == 1);
                play.put("dirty", cursor.getInt(cursor.getColumnIndex("dirty")));

                // Each play is stored as a base64-encoded json string.
                String b64 = Base64.encodeToString(play.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                plays.put(puzzleId, b64);
                // Advancing inside the try means a failing row stops the loop, and the method then
                // returns null instead of the plays already built.
                cursor.moveToNext();
            } catch (Exception e) {
                cursor.close();
                PMUtils.logException(TAG, logMessage, e);
                return null;
            }
        }
        cursor.close();
        PMUtils.log(TAG, Log.DEBUG, logMessage);
        return plays;

    }

    /**
     * Get a user's most recently updated plays that have at least some boxes filled, grouped by series.
     *
     * @param  userId      Current user's UID.
     * @param  limit       Maximum number of plays.
     * @return             JSONObject mapping series to (puzzle id to base64-encoded play json).
     */
    static JSONObject getRecentlyPlays(final String userId, final int limit)
    {
        // Returns series mapped to (puzzle id mapped to base64 play JSON) for the user's most
        // recently updated plays that have some boxes filled, or null for a null user or any
        // failure while reading rows.
        if (null == userId) { return null; }
        JSONObject result = new JSONObject();
        String logMessage = "op: getRecentlyPlays userId: " + userId + " limit: " + limit;

        List<String> args = new ArrayList<>();
        args.add(userId);
        // The playState column holds PlayState ordinals, so >= SOME_FILLED (ordinal 2) also takes
        // ALL_FILLED_SOME_WRONG and ALL_FILLED_CORRECT.
        args.add(Integer.toString(PlayState.SOME_FILLED.ordinal()));
        args.add(Integer.toString(limit));

        String[] argString = new String[args.size()];
        for (int i = 0; i < argString.length; ++i) {
            argString[i] = args.get(i);
        }

        // The limit applies to all plays together, newest first, not to each series; this is the
        // query that createPlayStateIndexIfNeeded's index is ordered for.
        Cursor cursor = playsDatabase.rawQuery(
                "SELECT * FROM puzzle_plays WHERE userId = ? AND playState >= ? ORDER BY updatedTimestamp DESC LIMIT ?;",
                argString
        );
        logMessage += " returning " + cursor.getCount() + " plays ";

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                JSONObject play = new JSONObject();
                play.put("userId", userId);

                final String series = cursor.getString(cursor.getColumnIndex("series"));
                play.put("series", series);

                final String puzzleId = cursor.getString(cursor.getColumnIndex("id"));
                play.put("id", puzzleId);

                play.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                play.put("playState", cursor.getInt(cursor.getColumnIndex("playState")));
                play.put("score", cursor.getInt(cursor.getColumnIndex("score")));
                play.put("timeTaken", cursor.getLong(cursor.getColumnIndex("timeTaken")));
                play.put("boxVal", cursor.getString(cursor.getColumnIndex("boxVal")));
                play.put("boxState", cursor.getString(cursor.getColumnIndex("boxState")));
                play.put("nHintClicks", cursor.getInt(cursor.getColumnIndex("nHintClicks")));
                play.put("nWordSelects", cursor.getInt(cursor.getColumnIndex("nWordSelects")));
                play.put("nClueClicks", cursor.getInt(cursor.getColumnIndex("nClueClicks")));
                play.put("nBoxClicks", cursor.getInt(cursor.getColumnIndex("nBoxClicks")));
                play.put("nKeyPresses", cursor.getInt(cursor.getColumnIndex("nKeyPresses")));
                play.put("nBackspacePresses", cursor.getInt(cursor.getColumnIndex("nBackspacePresses")));
                play.put("nDotPresses", cursor.getInt(cursor.getColumnIndex("nDotPresses")));
                play.put("nArrowPresses", cursor.getInt(cursor.getColumnIndex("nArrowPresses")));
                play.put("nLetterEntered", cursor.getInt(cursor.getColumnIndex("nLetterEntered")));
                play.put("nPrints", cursor.getInt(cursor.getColumnIndex("nPrints")));
                play.put("timeOnPage", cursor.getInt(cursor.getColumnIndex("timeOnPage")));
                play.put("playLog", cursor.getString(cursor.getColumnIndex("playLog")));
                play.put("updatedTimestamp", cursor.getString(cursor.getColumnIndex("updatedTimestamp")));
                play.put("term", cursor.getInt(cursor.getColumnIndex("term")));
                play.put("haveCRMId", cursor.getInt(cursor.getColumnIndex("haveCRMId")) == 1);
                play.put("dirty", cursor.getInt(cursor.getColumnIndex("dirty")));

                // Each play is stored as a base64-encoded json string.
                String b64 = Base64.encodeToString(play.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                // Groups by series: rows (A, 10), (B, 7), (A, 11) give {A: {10, 11}, B: {7}}, each
                // id mapping to its base64 string.
                if (result.has(series)) {
                    JSONObject seriesObject = result.getJSONObject(series);
                    seriesObject.put(puzzleId, b64);
                    result.put(series, seriesObject);

                } else {
                    JSONObject seriesObject = new JSONObject();
                    seriesObject.put(puzzleId, b64);
                    result.put(series, seriesObject);
                }
                cursor.moveToNext();
            }
            catch (Exception e) {
                cursor.close();
                PMUtils.logException(TAG, logMessage, e);
                return null;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Update the dirty bit of a play.
     *
     * @param  userId      Current user's UID.
     * @param  series      Puzzle series, e.g. toughie.
     * @param  puzzleId    Puzzle id.
     * @param  dirty       New Value for the dirty bit.
     */
    static void updateDirtyBit(final String userId, final String series, final String puzzleId, final int dirty)
    {
        // Sets dirty on every row with this key; if none exists, nothing is inserted and the
        // logged count is 0. Exceptions are logged only, so the caller gets no failure signal.
        String logMessage = "op: updateDirtyBit userId: " + userId + " series: " + series + " id: " + puzzleId;
        try {
            ContentValues values = new ContentValues();
            // getPuzzleIdsOfDirtyPlays selects only rows where dirty is exactly 1, so any other
            // value counts as clean there.
            values.put("dirty", dirty);

            int nRowsUpdated = playsDatabase.update(
                    "puzzle_plays",
                    values,
                    "userId = ? AND series = ? AND id = ?",
                    new String[]{userId, series, puzzleId});

            logMessage += " nRowsUpdated: " + nRowsUpdated;
            PMUtils.log(TAG, Log.DEBUG, logMessage);
        }
        catch (Exception e) {
            PMUtils.logException(TAG, logMessage, e);
        }
    }

    /**
     * Get puzzle ids of "dirty" plays, i.e. plays whose dirty bit is set.
     *
     * @return             List of puzzle ids.
     */
    static List<String> getPuzzleIdsOfDirtyPlays()
    {
        // Reads across all users and series and returns bare ids, so the series is lost and an id
        // that is dirty in two rows appears twice.
        String logMessage = "op: getPuzzleIdsOfDirtyPlays";
        List<String> puzzleIds = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = playsDatabase.rawQuery("SELECT id FROM puzzle_plays WHERE dirty = 1;", null);

            cursor.moveToFirst();
            // Reassigned once the count is known, so that an exception while reading rows logs it.
            logMessage = "op: getPuzzleIdsOfDirtyPlays nDirtyPlays: " + cursor.getCount();
            while (!cursor.isAfterLast()) {
                puzzleIds.add(cursor.getString(cursor.getColumnIndex("id")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch (Exception e)
        {
            PMUtils.logException(TAG, logMessage, e);
            if ( null != cursor ) {
                cursor.close();
            }
        }
        // Empty when no plays are dirty or the query fails; ids read before a failure stay in the
        // list.
        return puzzleIds;
    }

    /**
     * Delete all rows of the plays table.
     */
    static void deleteAllPlays()
    {
        String logMessage = "op: deleteAllPlays";
        try {
            // With an empty where clause, SQLiteDatabase.delete omits WHERE, so every play of
            // every user is removed; the puzzles database is not touched.
            int nRowsDeleted = playsDatabase.delete(
                    "puzzle_plays", "", new String[]{});

            logMessage += " nRowsDeleted: " + nRowsDeleted;
            PMUtils.log(TAG, Log.INFO, logMessage);
        }
        catch (Exception e) {
            PMUtils.logException(TAG, logMessage, e);
        }
    }

    /**
     * Update local plays table to switch user id from old uid to new uid.
     *
     * @param  oldUserId      Old UID to be switched away from.
     * @param  newUserId      New UID to be switched to
     */
    static void changeUid(final String oldUserId, final String newUserId)
    {
        // Moves every play of the old uid to the new uid and sets dirty to 1, so these rows show
        // up in getPuzzleIdsOfDirtyPlays, and haveCRMId to 1, which the read methods return as
        // true. updatedTimestamp is left as it was.
        String logMessage = "op: changeUid old: " + oldUserId + " new: " + newUserId;
        try {
            ContentValues values = new ContentValues();
            values.put("userId", newUserId);
            values.put("dirty", 1);
            values.put("haveCRMId", 1);

            int nRowsUpdated = playsDatabase.update(
                    "puzzle_plays",
                    values,
                    "userId = ?",
                    new String[] { oldUserId });

            logMessage += " nRowsUpdated = " + nRowsUpdated;
            PMUtils.log(TAG, Log.INFO, logMessage);
        }
        catch (Exception e) {
            PMUtils.logException(TAG, logMessage, e);
        }
    }

    /**
     * Get puzzle metadata and plays for a setter in one call, both grouped by set.
     */
    static Pair<JSONObject, JSONObject> getMetadataAndPlayDataBySetterName(String setterName, int start, int limit) {
        // Reads one page of a setter's puzzles across all sets, groups them by set, then fetches
        // the current user's plays for each set's ids. start and limit page through all of the
        // setter's puzzles together by publish time, not within each set.
        try {
            JSONObject setToMetadata = new JSONObject();
            List<String> emptyIdsList = new ArrayList<>();
            // No set and the setter as author, ordered newest first by publishTime.
            JSONArray metadatas = getPuzzleMetadata(null, emptyIdsList, setterName, start, limit);

            for (int idx = 0; idx < metadatas.length(); ++idx) {
                JSONObject metadata = metadatas.getJSONObject(idx);
                String set = metadata.getString("set");
                // Puzzles whose set is empty are left out of both returned objects.
                if (!PMUtils.nullOrEmpty(set)) {
                    JSONArray array;
                    // Example: metadata from sets X, Y, X in that order gives {X: [first, third],
                    // Y: [second]}, with each array keeping publish order.
                    if (setToMetadata.has(set)) {
                        array = setToMetadata.getJSONArray(set);
                    } else {
                        array = new JSONArray();
                    }
                    array.put(metadata);
                    setToMetadata.put(set, array);
                }
            }

            JSONObject setToPlays = new JSONObject();
            Iterator<String> iterator = setToMetadata.keys();
            while (iterator.hasNext()) {
                String setName = iterator.next();
                JSONArray metadataArray = setToMetadata.getJSONArray(setName);
                if (null == metadataArray) {
                    continue;
                }
                List<String> puzzleIds = new ArrayList<String>();
                for (int idx = 0; idx < metadataArray.length(); ++idx) {
                    puzzleIds.add(((JSONObject)metadataArray.get(idx)).getString("id"));
                }

                // If getPlaySnapshots returns null, put removes the key, so that set is then
                // absent from setToPlays; an exception from its query lands in the catch below.
                setToPlays.put(setName, getPlaySnapshots(PMUtils.getUid(), setName, puzzleIds));
            }

            return new Pair<>(setToMetadata, setToPlays);
        }
        catch (Exception e) {
            PMUtils.logException(TAG, "getMetadataAndPlayData", e);
            // Any failure discards partial results and returns two empty objects.
            return new Pair<>(new JSONObject(), new JSONObject());
        }

    }


    /**
     * Get puzzle metadata and plays of a set for a given month, in one call.
     */
    static Pair<JSONObject, JSONObject> getMetadataAndPlayDataByMonthAndYear(final String puzzleSet,
                                                                             final String year,
                                                                             final String month) {
        try {


            // The window starts at this calendar's time; adding one month and taking away one
            // second gives its end.
            Calendar fromCal = PMUtils.getCalendarForStartOfDate(year, month,null);

            long currentTime = System.currentTimeMillis();

            long fromPublishTime = fromCal.getTimeInMillis();

            fromCal.add(Calendar.MONTH, 1);
            // End is one second before the start plus one month, and the range query takes off one
            // more millisecond, so the upper limit is excluded.
            fromCal.add(Calendar.SECOND, -1);
            long toPublishTime = fromCal.getTimeInMillis();


            // For a future month both bounds are clamped to now, so the query asks for BETWEEN now
            // AND now minus one, which matches nothing, and the result is an empty array.
            if(fromPublishTime > currentTime){
                PMUtils.log(TAG,
                        Log.WARN,
                        "fromPublishTime is greater than currentTime, fromPublishTime = " + fromPublishTime + " currentTime = " + currentTime);
                fromPublishTime = currentTime;
            }

            // Limits the current month to puzzles already published by now.
            if(toPublishTime > currentTime){
                toPublishTime = currentTime;
            }

            JSONObject setToMetadata = new JSONObject();
            // Integer.MAX_VALUE means in effect no limit.
            JSONArray metadatas = getPuzzleMetadataPublishedByTimeRange(puzzleSet, fromPublishTime, toPublishTime, Integer.MAX_VALUE);


            // When the query fails, metadatas is null. JSONObject.put with a null value removes
            // the key, so both returned objects then lack puzzleSet rather than holding nulls.
            setToMetadata.put(puzzleSet, metadatas);

            JSONObject setToPlays = new JSONObject();
            if (null == metadatas) {
                setToPlays = null;
            }
            else{
                List<String> puzzleIds = new ArrayList<String>();
                for (int idx = 0 ; idx < metadatas.length() ; ++idx )
                {

                    puzzleIds.add(((JSONObject)metadatas.get(idx)).getString("id"));
                }

                // Same lookup as in getMetadataAndPlayDataBySetterName, for the single set.
                setToPlays = getPlaySnapshots(PMUtils.getUid(), puzzleSet, puzzleIds);
            }

            // build return object
            JSONObject setToPlaysMetaData = new JSONObject();
            setToPlaysMetaData.put(puzzleSet, setToPlays);

            return new Pair<>(setToMetadata, setToPlaysMetaData);
        }
        catch (Exception e) {
            PMUtils.logException(TAG, "getMetadataAndPlayData", e);
            return new Pair<>(new JSONObject(), new JSONObject());
        }

    }


    /**
     * Picks two sets for today by rotating through the GuardianConfig arrays and returns the
     * newest puzzle of each, giving at most two entries; on an exception the puzzles collected so
     * far are returned.
     */
    public static JSONArray getFreePuzzlesOfDay() {
        JSONArray freePuzzles = new JSONArray();
        try {
            // get days since epoch
            Date date = new Date();
            // Date.getTime counts UTC milliseconds, and 86,400,000 ms is one day, so the choice
            // changes at UTC midnight. Example: day 100 with an array of length 7 picks index 2,
            // since 100 = 14 × 7 + 2.
            int daysSinceEpoch = (int) (date.getTime() / (1000 * 60 * 60 * 24));
            String freePuzzleSet1 = GuardianConfig.FREE_PUZZLE_1_SETS[daysSinceEpoch % GuardianConfig.FREE_PUZZLE_1_SETS.length];
            String freePuzzleSet2 = GuardianConfig.FREE_PUZZLE_2_SETS[daysSinceEpoch % GuardianConfig.FREE_PUZZLE_2_SETS.length];

            // Only the set filter applies, with offset 0 and limit 1, so each call yields that
            // set's puzzle with the latest publishTime, or nothing.
            final JSONArray puzzlesToday1 = getPuzzleMetadata(freePuzzleSet1, null, null, 0, 1);
            final JSONArray puzzlesToday2 = getPuzzleMetadata(freePuzzleSet2, null, null, 0, 1);

            for (int i = 0; i < puzzlesToday1.length(); ++i) {
                freePuzzles.put(puzzlesToday1.getJSONObject(i));
            }

            for (int i = 0; i < puzzlesToday2.length(); ++i) {
                freePuzzles.put(puzzlesToday2.getJSONObject(i));
            }
        } catch (Exception e) {
            PMUtils.logException(TAG, "getFreePuzzlesOfDay", e);
        }
        return freePuzzles;
    }

    /**
     * Recomputes the free puzzles on every call, which costs two database queries, and requires
     * both id and set to match exactly; failures give false.
     */
    public static boolean isFreePuzzleOfDay(String id, String series) {
        try {
            final JSONArray freePuzzlesOfDay = getFreePuzzlesOfDay();
            for (int i = 0; i < freePuzzlesOfDay.length(); ++i) {
                JSONObject puzzle = freePuzzlesOfDay.getJSONObject(i);
                if (puzzle.getString("id").equals(id) && puzzle.getString("set").equals(series)) {
                    return true;
                }
            }
        } catch (Exception e) {
            PMUtils.logException(TAG, "isFreePuzzleOfDay", e);
        }
        return false;
    }

    /**
     * Expects set name mapped to (puzzle id mapped to base64 play JSON), the shape produced by the
     * combined readers. Rows are keyed by the userId, series and id inside each decoded play, not
     * by the map keys. A failed upsert is only logged, but a decoding or parsing exception ends
     * the whole loop and leaves the remaining plays unsaved.
     */
    static void savePlays(JSONObject setToPlays) {
        try
        {
            // iterate through setToPlays object, which is a setname --> puzzleId --> base64 play json string
            Iterator<String> setToPlaysIterator = setToPlays.keys();
            while (setToPlaysIterator.hasNext()) {
                String setName = setToPlaysIterator.next();
                JSONObject puzzleIdToPlayJsonObj = setToPlays.getJSONObject(setName);

                Iterator<String> puzzleIdToPlayJsonObjIterator = puzzleIdToPlayJsonObj.keys();
                while (puzzleIdToPlayJsonObjIterator.hasNext()) {
                    // In the producer's shape this key is the puzzle id; here it is used only in
                    // the warning text.
                    String filePrefix = puzzleIdToPlayJsonObjIterator.next();
                    String b64 = puzzleIdToPlayJsonObj.getString(filePrefix);

                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // outer catch handles, stopping this whole call.
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    String json = new String(bytes, StandardCharsets.UTF_8);
                    final JSONObject play = new JSONObject(json);
                    // The newer-timestamp rule applies, so a snapshot no newer than the stored row
                    // leaves it unchanged.
                    boolean result = addOrUpdatePlaySnapshot(play);
                    if (!result) {
                        PMUtils.log(TAG, Log.WARN, "savePlays failed filePrefix: " + filePrefix + " b64: " + b64);
                    }
                }

            }
        }
        catch (Exception e) {
            PMUtils.logException(TAG, "savePlays", e);
        }
    }

    /**
     * Expects set name mapped to an array of metadata objects. Each set and each entry is handled
     * in its own try, so a bad value or entry skips only itself and the rest are still saved.
     */
    static void savePuzzleMetadata(JSONObject setToMetadatas) {
        Iterator<String> iterator = setToMetadatas.keys();
        while (iterator.hasNext()) {
            String setName = iterator.next();
            JSONArray metadatas = null;
            try {
                // A value that is not an array makes getJSONArray throw; the message is logged and
                // that set is skipped.
                metadatas = setToMetadatas.getJSONArray(setName);
            } catch (Exception e) {
                PMUtils.logException(TAG, "savePuzzleMetadata unable to parse and get metadatas setToMetadatas: " + setToMetadatas, e);
            }

            if (null == metadatas) {
                continue;
            }

            for (int idx = 0; idx < metadatas.length(); ++idx) {
                try {
                    JSONObject metadata = metadatas.getJSONObject(idx);
                    // A missing puzzleType is filled from the set's configured type, or CROSSWORD
                    // when the set is not configured, as the string form that strToInt reads. This
                    // changes the caller's JSON object in place.
                    if (!metadata.has("puzzleType")) {
                        metadata.put("puzzleType", (GuardianConfig.SET_TO_PUZZLE_TYPE.containsKey(setName)
                                ? GuardianConfig.SET_TO_PUZZLE_TYPE.get(setName)
                                : Puzzle.Type.CROSSWORD).toString());
                    }
                    // addOrUpdatePuzzleMetadata catches its own exceptions and reports them only
                    // through false.
                    boolean result = addOrUpdatePuzzleMetadata(metadata);
                    if (!result) {
                        PMUtils.log(TAG, Log.WARN, "savePuzzleMetadata failed metadata: " + metadata);
                    }
                } catch (Exception e) {
                    PMUtils.logException(TAG, "savePuzzleMetadata unable to save metadata.", e);
                }
            }
        }
    }

    /**
     * The playState column stores these ordinals, and getRecentlyPlays compares them numerically,
     * so reordering or inserting constants changes the meaning of stored rows.
     */
    public enum PlayState
    {
        ENTERED,
        STARTED,
        SOME_FILLED,
        ALL_FILLED_SOME_WRONG,
        ALL_FILLED_CORRECT;

        /**
         * Maps a stored ordinal back by position: 2 gives SOME_FILLED; a value below 0 or above 4
         * throws ArrayIndexOutOfBoundsException.
         */
        public static PlayState fromInteger(int x) {
            return values()[x];
        }
    }
}
