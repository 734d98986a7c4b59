/*
 * Defines the puzzle type enum, whose ordinals serve as integer codes, and a helper that writes
 * and reads puzzle files. The files are stored as text under
 * filesDir/PuzzleMe/puzzles/<set>/<id>.json.b64. savePuzzles writes the text that getRawC later
 * returns, which PageSetup passes to the page as window.rawc.
 */
package com.brilaria.puzzleme;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

public class Puzzle {
  private static final String TAG = "Puzzle";

  /**
   * The ordinal order is the integer mapping used by fromInteger and strToInt. Reordering or
   * inserting constants changes which type each stored number means.
   */
  public enum Type {
    CROSSWORD,
    QUIZ,
    WORDSEARCH,
    SUDOKU,
    CODEWORD;

    static Type fromInteger(int i) {
      // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
      return values()[i];
    }

    static Type strToPuzzleType(String str) {
      // Null or empty input gives CROSSWORD. "3" gives SUDOKU. Non-numeric text leaves p at 0, so
      // it also gives CROSSWORD.
      if (str == null || str.isEmpty()) return Puzzle.Type.CROSSWORD;

      int p = 0;

      try {
        p = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        // Unable to parse, default to CROSSWORD.
        PMUtils.logException(TAG, "Error parsing strToPuzzleType: p = " + p, e);
      }

      return Puzzle.Type.fromInteger(p);
    }

    static int strToInt(String str) {
      // Maps a name to its ordinal regardless of case, so "sudoku" gives 3. An unknown name throws
      // IllegalArgumentException.
      return Puzzle.Type.valueOf(str.toUpperCase()).ordinal();
    }
  }

  static class PuzzleHelper {
    private static final String PUZZLES_DIR = "puzzles";
    private static final String TAG = "PuzzleHelper";

    private PuzzleHelper() {}

    /**
     * The input maps each set to file prefixes, and each prefix to the puzzle text. Each entry
     * overwrites any existing file. An exception stops the remaining entries and logs the whole
     * input.
     */
    static void savePuzzles(File filesDir, @NonNull JSONObject setsToFilePrefixToPuzzle) {
      try {
        // Iterate on the sets.
        Iterator<String> sets = setsToFilePrefixToPuzzle.keys();
        while (sets.hasNext()) {
          String set = sets.next();

          // Iterate on each key (file prefix) and its values (puzzle).
          JSONObject filePrefixToPuzzle = setsToFilePrefixToPuzzle.getJSONObject(set);

          Iterator<String> filePrefixes = filePrefixToPuzzle.keys();

          while (filePrefixes.hasNext()) {
            String filePrefix = filePrefixes.next();
            String puzzle = filePrefixToPuzzle.getString(filePrefix);

            String pmDataDirStr = filesDir + File.separator + PMConfig.PM_DATA_DIR + File.separator + PUZZLES_DIR + File.separator + set;

            File pmDataDir = new File(pmDataDirStr);
            if (!pmDataDir.exists()) {
              // mkdirs also creates the PuzzleMe and puzzles parent folders on first use.
              pmDataDir.mkdirs();
            }

            File puzzleFile = new File(pmDataDir, filePrefix + ".json.b64");
            try (FileOutputStream puzzleOutputStream = new FileOutputStream(puzzleFile)) {
              puzzleOutputStream.write(puzzle.getBytes(StandardCharsets.UTF_8));
            }

            PMUtils.log(TAG, Log.DEBUG, puzzleFile.getAbsolutePath() + " : created");
          }
        }
      } catch (Exception e) {
        PMUtils.logException(TAG, "savePuzzles: setToFilePrefixToPuzzle: " + setsToFilePrefixToPuzzle.toString(), e);
      }
    }

    static String getRawC(File filesDir, String set, String filePrefix) {
      try {
        String path = filesDir + File.separator + PMConfig.PM_DATA_DIR + File.separator + PUZZLES_DIR  + File.separator +
            set + File.separator + filePrefix + ".json.b64";

        File f = new File(path);

        // A missing file gives an empty string, and so does any read error caught below.
        if (!f.exists()) {
          return "";
        }

        FileInputStream fileInputStream = new FileInputStream(f);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = bufferedReader.readLine()) != null) {
          // readLine drops line breaks, so a multi-line file is joined into one line, which the
          // single-quoted JS literal in PageSetup needs.
          sb.append(line);
        }
        bufferedReader.close();

        return sb.toString();
      } catch (Exception e) {
        PMUtils.logException(TAG, "getRawC filesDir: " + filesDir.toString()
          + " set: " + set
          + " id: " + filePrefix, e);
      }
      return "";
    }
  }
}
