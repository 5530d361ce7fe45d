import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Exit from the title ends the MIDlet; it runs in a JVM of its own.
public class ExitTest {

    @Test
    public void exitAsksThenTheMoreGamesScreenEndsTheMidlet() throws Exception {
        Phone.toTitle();
        // Steps right until the cursor reaches entry 6, the exit.
        while ((Integer) Phone.ui("menuCursor") != 6) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.ui("showExitConfirm"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the more-games screen", Game.moreGameOpen);
        assertTrue(Game.thread.isAlive());
        Phone.press(Phone.SOFT_RIGHT);
        // The game thread ending shows the MIDlet has ended.
        Phone.until(() -> !Game.thread.isAlive());
    }
}
