/*
 * Robolectric tests for saving and showing highscores. They cover the Game Over dialog's local
 * save and its upload to a score server, and the local and global scoreboards with their three
 * tabs and highlighted rows. They also cover the database's ordering, placing and clearing, the
 * parsing of server answers, and the no-connection dialog. Scores are built as name, score, number
 * and combo, as the database asserts show.
 */
package pl.prirerel.plusone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.prirerel.plusone.HighscoreDatabaseHelper.Order;
import scoreserver.ScoreServer;

public class ScoresTest extends PlusOneTest {

    static GameOverDialog gameOver(Main main, String name) {
        // Three right taps reach number 3 with a combo of 3 before the bar is drained.
        tapNext(main, 3);
        playUntilGameOver(main);
        GameOverDialog dialog = fragment(main, "GAMEOVER_DIALOG");
        dialog.mPlayerNameEt.setText(name);
        return dialog;
    }

    static int rowColour(HighscoreAdapter adapter, int position) {
        View row = adapter.getView(position, null, null);
        // A row without a ColorDrawable background counts as 0, the unhighlighted case.
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    static void goOffline(Main main) {
        // Marks the default network inactive, which Main treats as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Main.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    @Test
    public void saveStoresScoreLocallyAndOpensHighlightedBoard() {
        Main main = startGame();
        // Bob, saved first with score 100, number 50 and combo 1, sets the places in the toast:
        // Ann's 3 comes second by score and by number, but first by combo.
        new HighscoreDatabaseHelper(main).addScore(new ScoreObject("Bob", 100, 50, 1));
        GameOverDialog dialog = gameOver(main, "Ann");
        click((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Highscore saved\nScore: 3 (2)\nCombo: 3 (1)\nNumber: 3 (2)", ShadowToast.getTextOfLatestToast());
        List<ScoreObject> rows = new HighscoreDatabaseHelper(main).getAllScores(Order.COMBO);
        assertEquals("Ann", rows.get(0).getmPlayerName());
        assertEquals(3, rows.get(0).getmScore());
        LocalHighscoreDialog board = fragment(main, "HIGHSCORE_LOCAL_DIALOG");
        // Ann's new row is highlighted grey where it ranks, second on the score tab and first on
        // the combo tab; Bob's top score row is not.
        assertEquals(Color.GRAY, rowColour(board.mScoreAdapter, 1));
        assertEquals(Color.GRAY, rowColour(board.mComboAdapter, 0));
        assertEquals(0, rowColour(board.mScoreAdapter, 0));
    }

    @Test
    public void saveWithoutNicknameStoresNothing() {
        Main main = startGame();
        click((AlertDialog) gameOver(main, "").getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No nickname specified", ShadowToast.getTextOfLatestToast());
        // An empty nickname stops the save before it reaches the database or the scoreboard.
        assertTrue(new HighscoreDatabaseHelper(main).getAllScores(Order.SCORE).isEmpty());
        assertNull(fragment(main, "HIGHSCORE_LOCAL_DIALOG"));
    }

    @Test
    public void localScoreboardHasThreeTabs() {
        Main main = start();
        HighscoreDatabaseHelper db = new HighscoreDatabaseHelper(main);
        // Ann leads by score 30 to 20, Bob leads by number 7 to 5, and Ann leads by combo 9 to 1.
        db.addScore(new ScoreObject("Ann", 30, 5, 9));
        db.addScore(new ScoreObject("Bob", 20, 7, 1));
        menu(main, R.id.action_local_scoreboard);
        LocalHighscoreDialog board = fragment(main, "HIGHSCORE_LOCAL_DIALOG");
        // The score tab opens first, and the selected tab's button is disabled.
        assertFalse(board.mScoreButton.isEnabled());
        assertEquals("Ann", ((ScoreObject) board.mListView.getAdapter().getItem(0)).getmPlayerName());

        board.mNumberButton.performClick();
        assertFalse(board.mNumberButton.isEnabled());
        assertTrue(board.mScoreButton.isEnabled());
        assertEquals("Bob", ((ScoreObject) board.mListView.getAdapter().getItem(0)).getmPlayerName());
        board.mComboButton.performClick();
        assertFalse(board.mComboButton.isEnabled());
        assertEquals("9", ((TextView) board.mComboAdapter.getView(0, null, null)
                .findViewById(R.id.textView3)).getText().toString());
    }

    @Test
    public void databaseOrdersPlacesAndClears() {
        HighscoreDatabaseHelper db = new HighscoreDatabaseHelper(start());
        // A leads on score and combo, B leads on number, and B and C tie on score 40.
        db.addScore(new ScoreObject("A", 50, 1, 30));
        db.addScore(new ScoreObject("B", 40, 3, 10));
        db.addScore(new ScoreObject("C", 40, 2, 20));

        assertEquals("A", db.getAllScores(Order.SCORE).get(0).getmPlayerName());
        assertEquals("B", db.getAllScores(Order.NUMBER).get(0).getmPlayerName());
        ScoreObject best = db.getAllScores(Order.COMBO).get(0);
        assertEquals("A", best.getmPlayerName());
        assertEquals(1, best.getmNumber());
        assertEquals(30, best.getmCombo());

        // A new score that ties existing ones is placed after them: 40 ties B and C and comes 4th,
        // while 45 comes 2nd.
        assertEquals(4, db.getScorePosition(new ScoreObject("D", 40, 0, 0), Order.SCORE));
        assertEquals(2, db.getScorePosition(new ScoreObject("D", 45, 0, 0), Order.SCORE));
        assertEquals(1, db.getScorePosition(new ScoreObject("D", 0, 4, 0), Order.NUMBER));
        // Combo 20 ties C, so it comes after A's 30 and C, in 3rd place.
        assertEquals(3, db.getScorePosition(new ScoreObject("D", 0, 0, 20), Order.COMBO));

        // clearScores returns the number of rows removed.
        assertEquals(3, db.clearScores());
        assertTrue(db.getAllScores(Order.SCORE).isEmpty());
    }

    @Test
    public void sendOnlineUploadsAndOpensHighlightedGlobalBoard() throws Exception {
        // The started server is kept in mServer so that the @After hook stops it.
        mServer = ScoreServer.start();
        Main main = startGame();
        GameOverDialog dialog = gameOver(main, "Ann Lee");
        dialog.mOnline.setChecked(true);
        click((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // The upload and download finish in the background, so the test polls until the global
        // board exists and has loaded its adapter.
        waitFor(() -> fragment(main, "HIGHSCORE_GLOBAL_DIALOG") != null
                && ((GlobalHighscoreDialog) fragment(main, "HIGHSCORE_GLOBAL_DIALOG")).mScoreAdapter != null);

        // On an empty server every place is 1.
        assertEquals("Score uploaded\nScore: 3 (1)\nCombo: 3 (1)\nNumber: 3 (1)", ShadowToast.getTextOfLatestToast());
        GlobalHighscoreDialog board = fragment(main, "HIGHSCORE_GLOBAL_DIALOG");
        assertEquals("Ann Lee", board.mScoreAdapter.getItem(0).getmPlayerName());
        assertEquals(Color.GRAY, rowColour(board.mNumberAdapter, 0));
        // An online save also stores the score locally.
        assertEquals(1, new HighscoreDatabaseHelper(main).getAllScores(Order.SCORE).size());

        // After ten entries of 100 in every field, a score of 3 is refused with the too-low
        // message.
        for (int i = 0; i < 10; i++) main.addScore(new ScoreObject("Pro", 100, 100, 100));
        assertEquals("Your score is too low for the global scoreboard",
                main.addScore(new ScoreObject("Ann", 3, 3, 3)));
    }

    @Test
    public void globalScoreboardListsServerBoards() throws Exception {
        mServer = ScoreServer.start();
        Main main = start();
        main.addScore(new ScoreObject("Ann", 30, 5, 9));
        main.addScore(new ScoreObject("Bob", 20, 7, 1));
        menu(main, R.id.action_global_scoreboard);
        GlobalHighscoreDialog board = fragment(main, "HIGHSCORE_GLOBAL_DIALOG");
        // The wait message shows until the download finishes.
        assertEquals("Please wait, downloading the scores…",
                ((TextView) board.mProgressBody.findViewById(R.id.message)).getText().toString());
        waitFor(() -> board.mScoreAdapter != null);

        assertEquals(View.GONE, board.mProgressBody.getVisibility());
        assertEquals("Ann", ((ScoreObject) board.mListView.getAdapter().getItem(0)).getmPlayerName());
        board.mNumberButton.performClick();
        assertFalse(board.mNumberButton.isEnabled());
        assertEquals("Bob", ((ScoreObject) board.mListView.getAdapter().getItem(0)).getmPlayerName());
        // The combo tab's first entry carries Ann's 9.
        assertEquals(9, board.mComboAdapter.getItem(0).getmCombo());
    }

    @Test
    public void globalScoreboardServerErrorClosesIt() throws Exception {
        // Every request gets status 500 and no body.
        serve(500, "");
        Main main = start();
        // The failed download may dismiss the dialog at the first idle, so it is looked up before.
        shadowOf(main).clickMenuItem(R.id.action_global_scoreboard);
        // Runs the pending fragment transaction alone, without idling the looper.
        main.getSupportFragmentManager().executePendingTransactions();
        GlobalHighscoreDialog board = fragment(main, "HIGHSCORE_GLOBAL_DIALOG");
        waitFor(() -> board.mScoreAdapter != null);
        assertEquals("Error while downloading the scores", ShadowToast.getTextOfLatestToast());
        // After the error toast, the dialog has been removed.
        assertNull(fragment(main, "HIGHSCORE_GLOBAL_DIALOG"));
    }

    @Test
    public void downloadedBoardSkipsBrokenEntries() throws Exception {
        start();
        // The second entry lacks combo and number and is skipped, which leaves only A.
        serve(200, "[{\"id\":1,\"name\":\"A\",\"score\":5,\"combo\":2,\"number\":3},{\"id\":2,\"name\":\"B\",\"score\":4}]");
        // getHighscores is called on a dialog that was never shown, directly on the test thread.
        List<ScoreObject> scores = new GlobalHighscoreDialog().getHighscores(Order.SCORE);
        assertEquals(1, scores.size());
        assertEquals(2, scores.get(0).getmCombo());
        assertEquals(3, scores.get(0).getmNumber());
        stopServer();

        serve(200, "");
        // An empty body yields an empty list.
        assertTrue(new GlobalHighscoreDialog().getHighscores(Order.COMBO).isEmpty());
    }

    @Test
    public void uploadAnswerGivesPlacesOrError() throws Exception {
        Main main = start();
        // The upload answer gives the score, combo and number places separated by colons: 2, 5 and
        // 7.
        serve(200, "2:5:7");
        assertTrue(main.addScore(new ScoreObject("Ann", 3, 3, 3)).startsWith("Score uploaded\nScore: 3 (2)"));
        assertEquals(5, main.mComboPosition);
        assertEquals(7, main.mNumberPosition);
        stopServer();

        serve(403, "wrong hash");
        // A 403 answer gives the send error message.
        assertEquals("Error while sending the score", main.addScore(new ScoreObject("Ann", 3, 3, 3)));
    }

    @Test
    public void offlineShowsNetErrorDialog() {
        Main main = startGame();
        goOffline(main);
        GameOverDialog dialog = gameOver(main, "Ann");
        dialog.mOnline.setChecked(true);
        // Checking Online while offline unchecks it again and opens the no-connection alert.
        assertFalse(dialog.mOnline.isChecked());
        assertEquals("No connection", shadowOf(latestAlert()).getTitle().toString());
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // The alert's negative button only closes it.
        assertFalse(latestAlert().isShowing());

        menu(main, R.id.action_global_scoreboard);
        // When offline, the global board is not opened, and the alert's positive button opens the
        // system settings instead.
        assertNull(fragment(main, "HIGHSCORE_GLOBAL_DIALOG"));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
