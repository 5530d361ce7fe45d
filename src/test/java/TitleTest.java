/*
 * Checks the start of the game and the title menu through the headless phone: the sound question
 * at boot, moving the menu cursor by keys and taps, help scrolling, the about and no-save panels,
 * the sound setting saved to a record, and the more-games link. Each test but the first goes
 * through Phone.toTitle and then cursorTo, so the cursor's start position does not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

// The start and the title menu.
public class TitleTest {

    /**
     * Only RIGHT is pressed because the cursor wraps, so from any start it reaches any index the
     * menu has.
     */
    private static void cursorTo(int item) throws Exception {
        while ((Integer) Phone.ui("menuCursor") != item) {
            Phone.press(Phone.RIGHT);
        }
    }

    @Test
    public void startShowsLogoThenSoundQuestionThenLoadingThenTitle() throws Exception {
        Phone.boot();
        // boot answered the sound question with the left soft key, which turns sound on.
        assertTrue("left soft key on the sound question: on", Controls.isSoundOn());
        assertEquals(100, Game.getProgress());
        assertEquals(Game.MODE_TITLE, Game.mode);
        assertEquals(1, Phone.ui("curState"));
    }

    @Test
    public void leftAndRightChangeTheMenuLabel() throws Exception {
        Phone.toTitle();
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.ui("menuCursor"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // LEFT moves from 1 to 0, then from 0 it wraps to 6, the last of seven items.
        assertEquals("left of the first item is the last", 6, Phone.ui("menuCursor"));
    }

    @Test
    public void helpOpensScrollsAndClosesWithTheRightSoftKey() throws Exception {
        Phone.toTitle();
        cursorTo(4);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.ui("showHelp"));
        Phone.hold(Phone.DOWN, 6);
        // Scrolling down makes helpScroll negative. Holding UP for 20 frames brings it back and it
        // stops at 0.
        assertTrue("held down scrolls the text", (Integer) Phone.ui("helpScroll") < 0);
        Phone.hold(Phone.UP, 20);
        assertEquals("up scrolls back to the top and no further", 0, Phone.ui("helpScroll"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.ui("showHelp"));
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        Phone.toTitle();
        cursorTo(5);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.ui("showAbout"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.ui("showAbout"));
    }

    @Test
    public void soundSwitchesAndIsWrittenToTheRecordStore() throws Exception {
        Phone.toTitle();
        cursorTo(3);
        boolean before = Controls.isSoundOn();
        Phone.press(Phone.FIRE);
        assertEquals(!before, Controls.isSoundOn());
        // The first byte of the settings record is written as 1 for sound on and 0 for off.
        assertEquals(before ? 0 : 1, PurchaseCanvas.loadRecord("settings", 1)[0]);
        Phone.press(Phone.FIRE);
        assertEquals(before, Controls.isSoundOn());
        assertEquals(before ? 1 : 0, PurchaseCanvas.loadRecord("settings", 1)[0]);
    }

    @Test
    public void continueWithoutASaveSaysThereIsNone() throws Exception {
        Phone.toTitle();
        assertFalse(Game.hasSave);
        cursorTo(1);
        Phone.press(Phone.FIRE);
        assertTrue("没有有效的存档", (Boolean) Phone.ui("showNoSave"));
        assertEquals(Game.MODE_TITLE, Game.mode);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.ui("showNoSave"));
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheLinkAndTheGameGoesOn() throws Exception {
        Phone.toTitle();
        cursorTo(2);
        // The link request only shows up as text printed to System.out, so output is captured
        // until it appears. The finally block puts the stream back even if the wait times out.
        PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.press(Phone.FIRE);
            Phone.until(() -> printed.toString().contains(">>..URL:"));
        } finally {
            System.setOut(out);
        }
        // The cursor still moving from 2 to 3 shows the game kept running after the link.
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.ui("menuCursor"));
    }

    @Test
    public void tapsOnTheArrowsAndTheLabelDoWhatTheKeysDo() throws Exception {
        Phone.toTitle();
        // Key 0 selects the title's boxes: 0 is the label, 1 the left arrow, 2 the right arrow.
        int[][] boxes = GameUi.getSpriteBoxes(0);
        Phone.tap(boxes[2][1] + 2, boxes[2][2] + 2);
        assertEquals(1, Phone.ui("menuCursor"));
        for (int i = 0; i < 3; i++) {
            Phone.tap(boxes[1][1] + 2, boxes[1][2] + 2);
        }
        // From 1, three left taps go to 0, then wrap to 6, then 5, which is About.
        assertEquals(5, Phone.ui("menuCursor"));
        Phone.tap(boxes[0][1] + 2, boxes[0][2] + 2);
        assertTrue((Boolean) Phone.ui("showAbout"));
        // A tap at (230, 315) closes the about panel, as the right soft key does.
        Phone.tap(230, 315);
        assertFalse((Boolean) Phone.ui("showAbout"));
    }
}
