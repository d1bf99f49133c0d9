/*
 * Holds one high score record: player name, score, number, combo and a database row id. The
 * four-argument constructor leaves the id at -1, while the five-argument one takes it from a table
 * row.
 */
package pl.prirerel.plusone;

public class ScoreObject {
    int mId = -1;
    String mPlayerName;
    int mScore, mNumber, mCombo;

    /**
     * Arguments come in the order score, number, combo, which getAllScores relies on when it
     * builds objects from its cursor columns.
     */
    public ScoreObject(int id, String playerName, int score, int number, int combo) {
        this.mId = id;
        this.mPlayerName = playerName;
        this.mScore = score;
        this.mNumber = number;
        this.mCombo = combo;
    }

    public ScoreObject(String playerName, int score, int number, int combo) {
        this.mPlayerName = playerName;
        this.mScore = score;
        this.mNumber = number;
        this.mCombo = combo;
    }

    public String getmPlayerName() {
        return mPlayerName;
    }

    public void setmPlayerName(String mPlayerName) {
        this.mPlayerName = mPlayerName;
    }

    public int getmCombo() {
        return mCombo;
    }

    public void setmCombo(int mCombo) {
        this.mCombo = mCombo;
    }

    public int getmNumber() {
        return mNumber;
    }

    public void setmNumber(int mNumber) {
        this.mNumber = mNumber;
    }

    public int getmScore() {
        return mScore;
    }

    public void setmScore(int mScore) {
        this.mScore = mScore;
    }


}
