/*
 * Stores local high score records in one SQLite table and reads them back ranked by score, combo
 * or number. onCreate builds the table, and onUpgrade drops and rebuilds it, which discards every
 * stored row. addScore, getAllScores, clearScores and getScorePosition each open the database, run
 * one insert, query or delete, and close it before returning, so no connection is held between
 * calls. getScorePosition ranks a record by counting the rows whose chosen column is at least as
 * large.
 */
package pl.prirerel.plusone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HighscoreDatabaseHelper extends SQLiteOpenHelper {
    final static String databaseName = "highscores.db";
    Context mContext;

    public HighscoreDatabaseHelper(Context context) {
        // Schema version 1 is fixed here; passing a higher number makes SQLiteOpenHelper call
        // onUpgrade, which wipes all saved scores.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String highscores = "CREATE TABLE highscores_table(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "playerName TEXT NOT NULL, " +
                "score INTEGER NOT NULL, " +
                "combo INTEGER NOT NULL, " +
                "number INTEGER NOT NULL" +
                ")";
        db.execSQL(highscores);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        db.execSQL("DROP TABLE IF EXISTS highscores_table");
        onCreate(db);
    }

    public long addScore(ScoreObject scoreObject) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("playerName", scoreObject.getmPlayerName());
        cv.put("score", scoreObject.getmScore());
        cv.put("combo", scoreObject.getmCombo());
        cv.put("number", scoreObject.getmNumber());

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that value
        // is passed straight back to the caller.
        long l = db.insert("highscores_table", null, cv);

        db.close();

        return l;
    }

    public ArrayList<ScoreObject> getAllScores(Order order) {
        ArrayList<ScoreObject> scores = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        switch (order) {
            case SCORE:
                // The projection lists _id, playerName, score, number, combo in that order, not in
                // table order, because the cursor indexes read below feed the ScoreObject
                // constructor as id, name, score, number, combo.
                cursor = db.query("highscores_table", new String[]{"_id", "playerName", "score", "number", "combo"}, null, null, null, null, "score DESC");
                break;
            case COMBO:
                cursor = db.query("highscores_table", new String[]{"_id", "playerName", "score", "number", "combo"}, null, null, null, null, "combo DESC");
                break;
            default:
                cursor = db.query("highscores_table", new String[]{"_id", "playerName", "score", "number", "combo"}, null, null, null, null, "number DESC");
                break;
        }

        // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                ScoreObject scoreObject = new ScoreObject(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
                scores.add(scoreObject);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return scores;
    }

    public long clearScores() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the deleted-row count is widened to long on
        // return.
        int i = db.delete("highscores_table", null, null);
        db.close();
        return i;
    }

    public int getScorePosition(ScoreObject scoreObject, Order order) {
        SQLiteDatabase db = this.getReadableDatabase();
        int scorePosition;
        Cursor cursor;

        int score = scoreObject.getmScore();
        int combo = scoreObject.getmCombo();
        int number = scoreObject.getmNumber();

        switch (order) {
            case SCORE:
                cursor = db.query("highscores_table", new String[]{"_id", "playerName", "score", "number", "combo"}, "score >=?", new String[]{Integer.toString(score)}, null, null, null);
                break;
            case COMBO:
                cursor = db.query("highscores_table", new String[]{"_id", "playerName", "score", "number", "combo"}, "combo >=?", new String[]{Integer.toString(combo)}, null, null, null);
                break;
            default:
                cursor = db.query("highscores_table", new String[]{"_id", "playerName", "score", "number", "combo"}, "number >=?", new String[]{Integer.toString(number)}, null, null, null);
                break;
        }

        // The position is the number of rows whose value is greater than or equal to the given
        // one, plus one, so ties rank ahead. For example, with stored scores 50, 40 and 30, a
        // score of 40 matches 50 and 40 and gets position 3. A row already stored for this same
        // record is counted too.
        scorePosition = cursor.getCount() + 1;

        cursor.close();
        db.close();

        return scorePosition;
    }

    /**
     * Chooses the ranking column for both queries; NUMBER is reached through the default branch in
     * each switch.
     */
    public enum Order {SCORE,
        COMBO,
        NUMBER}
}
