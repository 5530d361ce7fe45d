import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator's headless phone (large device, record stores in memory)
// and plays it as a phone user does, with keys and taps, a frame at a time.
final class Phone {
    /**
     * Negative codes are the emulator's arrow, fire and soft keys; KEY_0 is the character code of
     * '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48;
    /**
     * Every wait below counts frames of 70 ms.
     */
    static final int FRAME = 70;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Set before the emulator starts, so a boot that throws is not tried again in the same JVM.
     */
    private static boolean booted;

    private Phone() {
    }

    // switches the phone on once per test JVM and answers the sound question with the left soft key
    static void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "CMIDlet"});
        until(() -> current() instanceof LogoCanvas);
        ((LogoCanvas) current()).keyPressed(SOFT_LEFT);
        until(() -> Game.mode == Game.MODE_TITLE);
    }

    static Displayable current() {
        // Null until CMIDlet.instance is set, which until() polls past while the emulator starts.
        return CMIDlet.instance == null ? null : Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    static void frames(int n) throws InterruptedException {
        // Adds 10 ms of slack: frames(3) sleeps 220 ms.
        Thread.sleep(n * FRAME + 10);
    }

    static void until(Condition condition) throws Exception {
        // Gives up after 20 seconds, polling every 20 ms; a condition that throws ends the wait
        // with its exception.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the phone never got there");
            }
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws Exception {
        // Held two frames, then one frame after release, so one press takes about 230 ms.
        hold(keyCode, 2);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void hold(int keyCode, int frames) throws Exception {
        // Keys go to CMIDlet.canvas, not to whatever is current, so a PurchaseCanvas on screen
        // needs its own key calls.
        CMIDlet.canvas.keyPressed(keyCode);
        frames(frames);
        CMIDlet.canvas.keyReleased(keyCode);
        frames(1);
    }

    static void tap(int x, int y) throws Exception {
        // Only the press is sent; no pointerReleased follows.
        CMIDlet.canvas.pointerPressed(x, y);
        frames(2);
    }

    // a private static field of GameUi, as the screens show it
    static Object ui(String name) throws Exception {
        Field field = GameUi.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // the title, as PurchaseCanvas's cancel returns there, with its intro played
    static void toTitle() throws Exception {
        boot();
        Game.changeState((byte) 6);
        // Waiting for the intro to start before waiting for it to end keeps the second wait from
        // passing at once on a title left over from before changeState.
        until(() -> Game.mode == Game.MODE_TITLE && (Boolean) ui("introActive"));
        until(() -> !(Boolean) ui("introActive"));
    }

    // the hero stands at (x, y) facing dir (0 left 1 right 2 up 3 down)
    static void place(int x, int y, int dir) throws Exception {
        Game.player.setPosition(x, y);
        Game.player.setFacing((short) dir);
        Game.player.setSlot((short) 0, (short) dir);
        frames(1);
    }

    // 连言 (the companion) joins: talk, then close the message
    static void joinCompanion() throws Exception {
        place(120, 146, 2);
        press(FIRE, 2);
    }

    static int uiState() throws Exception {
        return (Integer) ui("curState");
    }

    // a new game whose ambusher brings the enemy 4 (HP, attack, defence) into battle, up to the command menu
    static Sprite battle(int hp, int attack, int defence) throws Exception {
        newGame();
        Game.getActor((short) 3).params[20] = 0;
        Sprite enemy = (Sprite) Game.getActor((short) 4);
        enemy.params[17] = (short) hp;
        enemy.params[18] = (short) attack;
        enemy.params[19] = (short) defence;
        Game.player.setPosition(236, 206);
        until(() -> Game.mode == Game.MODE_BATTLE);
        commandMenu();
        return enemy;
    }

    // the command menu opened out and waiting for a key
    static void commandMenu() throws Exception {
        until(() -> Game.phase == Game.COMMAND && uiState() == 5 && (Integer) ui("commandMenuFrame") == 2);
    }

    // a list (skills or goods) slid in
    static void listShown(final String scrollingIn) throws Exception {
        until(() -> !(Boolean) ui(scrollingIn));
    }

    // a new game from the title, past the chapter card
    static void newGame() throws Exception {
        toTitle();
        press(FIRE);
        until(() -> Game.mode == Game.MODE_CARD);
        press(FIRE);
        until(() -> Game.mode == Game.MODE_WORLD);
    }
}
