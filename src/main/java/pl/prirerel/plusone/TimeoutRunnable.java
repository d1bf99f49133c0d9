/*
 * Counts down the game timer one tick per run. Each run lowers Main's progress bar by one and
 * reposts itself on the handler, and Main.gameOver is called once the bar reaches zero.
 */
package pl.prirerel.plusone;

import android.os.Handler;
import android.widget.ProgressBar;

public class TimeoutRunnable implements Runnable {
    Main mMain;
    int mTimeout;
    int mLevel;
    Handler mHandler;
    ProgressBar mProgressBar;

    public TimeoutRunnable(Main m, Handler h) {
        this.mMain = m;
        this.mHandler = h;
        mProgressBar = mMain.mProgressBar;
    }

    public void run() {
        mTimeout = mMain.mTimeout;
        mLevel = mMain.mLevel;

        mMain.mProgressBar.incrementProgressBy(-1);

        if (mProgressBar.getProgress() != 0) {
            // Stamina runnables are kept active only while progress is at least 30. They are set
            // or reset when progress crosses that threshold.
            if ((mProgressBar.getProgress() >= 30) && (!mMain.mAreStaminaAchievementRunnablesSetToRun))
                mMain.setStaminaRunnables();
            else if ((mProgressBar.getProgress() < 30) && (mMain.mAreStaminaAchievementRunnablesSetToRun))
                mMain.resetStaminaRunnables();

            // The delay is in milliseconds and shrinks as the level rises; for example, a timeout
            // of 100 at level 5 reposts after 95 ms.
            mHandler.postDelayed(this, mTimeout - mLevel);
        } else {
            mMain.gameOver();
        }
    }
}
