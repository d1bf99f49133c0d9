/*
 * Shared base for the Robolectric tests. Its helpers start Main through the full lifecycle, tap
 * buttons by their shown number, click menu items and dialog buttons, and look up fragments by tag
 * and analytics lines in the log. idle advances the paused main looper so that posted ticks and
 * dialogs run, and the @After hook stops any score server a test left in mServer.
 */
package pl.prirerel.plusone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts Main as the launcher does and drives it as a player would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlusOneTest {

    HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Main.Settings, 0);
    }

    static Main start() {
        // setup takes Main through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Starts Main and taps a 0, which starts the first game. */
    static Main startGame() {
        Main main = start();
        main.mButtons.get(0).performClick();
        return main;
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward, running every task due within that time,
        // including countdown ticks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SquareButton buttonShowing(Main main, int number) {
        for (SquareButton b : main.mButtons) {
            if (b.getText().toString().equals(Integer.toString(number))) return b;
        }
        // Returns null when no button shows the number.
        return null;
    }

    static void tapNext(Main main, int times) {
        // The number is read again before each click, so each tap aims at the value that follows
        // the previous tap.
        for (int i = 0; i < times; i++) buttonShowing(main, main.mCurrentNumber + 1).performClick();
    }

    /** Lets the bar drain to 0 and waits out the Game Over dialog's delay. */
    static void playUntilGameOver(Main main) {
        main.mProgressBar.setProgress(1);
        // From 1, the next tick takes the bar to 0; 700 ms covers that tick and the Game Over
        // dialog's delay.
        idle(700);
    }

    static void menu(Main main, int itemId) {
        shadowOf(main).clickMenuItem(itemId);
        // A zero-length idle runs whatever the click posted, such as fragment transactions.
        idle(0);
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Main main, String tag) {
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static boolean tracked(String text) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Lets background tasks finish, running what they post to the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart (about 10 s), and returns without failing if the
        // condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    /** A score server on this machine that gives every request the same answer. */
    void serve(int status, String body) throws IOException {
        // Binds port 80 on all interfaces; tests that serve twice stop the first server in
        // between.
        mServer = HttpServer.create(new InetSocketAddress(80), 0);
        mServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes();
            // A length of -1 tells the server that no body follows, which is used for an empty
            // answer.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
    }
}
