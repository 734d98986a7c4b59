package com.brilaria.puzzleme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.albeno.puzzles.GuardianConfig;

/**
 * Ships two prebuilt SQLite files in assets, copies them under files/PuzzleMe/ and opens them
 * directly. The helper's onCreate and onUpgrade are left empty for that reason.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    // Directory holding the copied database files.
    private final String DB_PATH;

    private static final String PUZZLES_DB_NAME = "puzzleme-puzzles.db";
    private static final String PLAYS_DB_NAME = "puzzleme-plays.db";

    SQLiteDatabase puzzlesDatabase, playsDatabase;

    private final Context context;

    DatabaseHelper(Context context) throws IOException {
        super(context, PUZZLES_DB_NAME, null, 1);
        this.context = context;
        // Needs the trailing separator because file names are appended without one.
        DB_PATH = context.getFilesDir().getPath() + File.separator + PMConfig.PM_DATA_DIR + File.separator;

        // Copying is attempted when the file is missing or the stored DB version is not the
        // latest. If copying throws, the version and sync timestamp are not written and the
        // constructor fails.
        if (!checkDatabase(PUZZLES_DB_NAME) || !PMUtils.isDBLatestVersion()) {
            PMUtils.log(TAG, Log.INFO, "Puzzles database doesn't exist");
            // An outdated copy is removed first, as createDatabase copies only a missing file.
            SQLiteDatabase.deleteDatabase(new File(DB_PATH + PUZZLES_DB_NAME));
            createDatabase(PUZZLES_DB_NAME);
            PMUtils.setInstalledDBVersion(GuardianConfig.CURRENT_DATABASE_VERSION);
            PMUtils.setLastPmdSyncedTsMillis(PMConfig.LAST_PMD_SYNCED_TS);
        }

        openDatabase(PUZZLES_DB_NAME);

        if (!checkDatabase(PLAYS_DB_NAME)) {
            PMUtils.log(TAG, Log.INFO, "Plays database doesn't exist");
            createDatabase(PLAYS_DB_NAME);
        }

        openDatabase(PLAYS_DB_NAME);
    }

    /**
     * Copies the bundled database from the assets if it doesn't exist yet.
     */
    private void createDatabase(String dbName) throws IOException {
        boolean dbExists = checkDatabase(dbName);

        if (!dbExists) {

            // Opens, creating if needed, the helper's own database in the default databases
            // directory, not under DB_PATH.
            this.getReadableDatabase();

            try {

                copyDatabase(dbName);
            } catch (IOException e) {
                PMUtils.logException(TAG, "Error copying database: " + dbName, e);
                // Rethrown so the constructor fails and the version is not recorded.
                throw e;
            }
        }
    }

    /**
     * Check if the database already exists to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDatabase(String dbName) {

        boolean dbExists;

        try {
            String myPath = DB_PATH + dbName;
            PMUtils.log(TAG, Log.INFO, "checkDatabase path: " + myPath);
            File dbFile = new File(myPath);
            dbExists = dbFile.exists();
            PMUtils.log(TAG, Log.INFO, "checkDatabase dbExists: " + dbExists);
        } catch (SQLiteException e) {
            PMUtils.logException(TAG, "Database doesn't exist", e);
            return false;
        }

        return dbExists;
    }

    /**
     * Copies the database from the local assets-folder to DB_PATH.
     * This is done by transferring bytestream.
     */
    private void copyDatabase(String dbName) throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(dbName);
        // Path of the target file
        String outFileName = DB_PATH + dbName;
        //Open the target file as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream and cannot return 0 for a non-empty buffer, so ">0"
        // ends the copy exactly at EOF.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    private void openDatabase(String dbName) {
        String myPath = DB_PATH + dbName;
        if (dbName.equals(PUZZLES_DB_NAME)) {
            puzzlesDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } else if (dbName.equals(PLAYS_DB_NAME)) {
            playsDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Closes only the named database, then always closes the helper's own database as well.
     */
    public synchronized void close(String dbName) {
        if (dbName.equals(PUZZLES_DB_NAME) && puzzlesDatabase != null) {
            puzzlesDatabase.close();

        } else if (dbName.equals(PLAYS_DB_NAME) && playsDatabase != null) {
            playsDatabase.close();
        }
        super.close();
    }

    /**
     * Schema comes from the copied asset files, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
