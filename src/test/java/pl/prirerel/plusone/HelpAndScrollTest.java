/*
 * Checks that the help dialog opens from the menu with the how-to-play text and that its close
 * button is tracked, and that the custom scroll view reports each new and previous offset to its
 * listener.
 */
package pl.prirerel.plusone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelpAndScrollTest extends PlusOneTest {

    @Test
    public void helpShowsHowToPlayAndCloseIsTracked() {
        Main main = start();
        menu(main, R.id.action_help);
        AlertDialog help = (AlertDialog) ((HelpDialog) fragment(main, "HELP_DIALOG")).getDialog();
        assertTrue(help.isShowing());
        assertEquals(main.getString(R.string.help_text), shadowOf(help).getMessage().toString());

        // Close hands the click to Main, which logs the help screen view and the close event.
        click(help, DialogInterface.BUTTON_POSITIVE);
        assertTrue(tracked("Help {type=screenview}"));
        assertTrue(tracked("category=help, action=click, label=close"));
    }

    @Test
    public void scrollViewReportsOffsets() {
        MyScrollView scrollView = new MyScrollView(RuntimeEnvironment.getApplication());
        View content = new View(scrollView.getContext());
        // Content 1000 px tall inside a 100 px view gives room to scroll.
        content.setMinimumHeight(1000);
        scrollView.addView(content);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 100, 100);
        // A one-slot array holds the last report, since the lambda cannot assign a local variable.
        int[][] reported = new int[1][];
        scrollView.setScrollViewListener((view, x, y, oldx, oldy) -> reported[0] = new int[]{x, y, oldx, oldy});

        scrollView.scrollTo(0, 50);
        assertArrayEquals(new int[]{0, 50, 0, 0}, reported[0]);
        scrollView.scrollTo(0, 20);
        // The second report carries 50, the first target, as the old y.
        assertArrayEquals(new int[]{0, 20, 0, 50}, reported[0]);
    }
}
