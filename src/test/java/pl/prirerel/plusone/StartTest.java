package pl.prirerel.plusone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainShowsSixteenZeros() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(16, main.mButtons.size());
        for (SquareButton b : main.mButtons) assertEquals("0", b.getText().toString());
    }
}
