/*
 * Plays the map through the headless phone: the chapter card, walking with the camera, taps that
 * walk or talk, the ambusher's battle and return, a menu opened in the ambush frame, the companion
 * joining and leaving, the shop, the system menu, and the gate's level purchase. Positions are
 * read from Game.player.params, with 8 as x and 9 as y. walkIntoTheGate holds RIGHT until either
 * the purchase screen comes up or the hero passes x 370, and returns null in the second case. key
 * sends keys to the purchase screen itself, since CMIDlet.canvas is not the screen on display
 * then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// The world: walking, talking, the ambusher, the system menu and the gate.
public class WorldTest {

    // actors of the map: 0 hero, 1 companion, 2 shopkeeper, 3 ambusher, 4 and 5 its enemies
    private static Actor actor(int id) {
        return Game.getActor((short) id);
    }

    @Test
    public void newGameShowsTheCardThenTheMapWhereWallsStopTheHeroAndTheCameraFollows() throws Exception {
        Phone.toTitle();
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.mode == Game.MODE_CARD);
        // Three frames pass with no key to show the card does not move on by itself.
        Phone.frames(3);
        assertEquals("the card waits for a key", Game.MODE_CARD, Game.mode);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.mode == Game.MODE_WORLD);
        int x = Game.player.params[8];
        Phone.hold(Phone.RIGHT, 8);
        assertTrue(Game.player.params[8] > x + 20);
        Phone.frames(10);
        // The camera's x trails the hero's by 120 once it has caught up, which the ten frames
        // allow for.
        assertEquals("the camera keeps the hero in the middle", Game.player.params[8] - 120, Camera.getCamX());
        Phone.hold(Phone.LEFT, 30);
        // Walking left for 30 frames is more than enough to reach the wall, which stops the hero
        // at x 22.
        assertEquals("the wall stops the hero", 22, Game.player.params[8]);
        Phone.hold(Phone.UP, 40);
        assertEquals(24, Game.player.params[9]);
        Phone.frames(10);
        // With the hero near the top-left corner, the camera stops at 0 instead of following into
        // negatives.
        assertEquals("the camera stays inside the map", 0, Camera.getCamX());
        assertEquals(0, Camera.getCamY());
    }

    @Test
    public void tapsAroundTheHeroWalkItAndATapOnItTalks() throws Exception {
        Phone.newGame();
        Phone.place(100, 126, 1);
        int x = Game.player.params[8];
        // Taps are in screen coordinates, so the world position minus the camera. One tap 30
        // pixels left of the hero steps it 6 pixels.
        Phone.tap(x - Camera.getCamX() - 30, Game.player.params[9] - Camera.getCamY() - 10);
        Phone.frames(2);
        assertEquals("a tap left of the hero steps left", x - 6, Game.player.params[8]);
        Phone.tap(Game.player.params[8] - Camera.getCamX() + 30, Game.player.params[9] - Camera.getCamY() - 10);
        Phone.frames(2);
        assertEquals(x, Game.player.params[8]);
        // A tap on the hero talks to whoever it faces, here 连言, who joins.
        Phone.tap(Game.player.params[8] - Camera.getCamX(), Game.player.params[9] - Camera.getCamY() - 10);
        Phone.until(() -> PartyManager.getRole(1) != null);
        assertTrue("the message waits for a tap", Game.touchLocked);
        Phone.tap(10, 10);
        Phone.until(() -> !Game.touchLocked);
    }

    @Test
    public void theAmbusherAppearsClosesInStartsABattleThenGoesBackAndWaits() throws Exception {
        Phone.newGame();
        Actor ambusher = actor(3);
        assertFalse(ambusher.hasFlag(16));
        // At (190, 206) facing right the hero is close enough for the ambusher to show, and its
        // flag 16 is set once it does.
        Phone.place(190, 206, 1);
        Phone.until(() -> ambusher.hasFlag(16));
        Phone.until(() -> Game.mode == Game.MODE_BATTLE);
        // The ambusher starts at x 264 and moves left toward the hero before the battle.
        assertTrue("it closed in", ambusher.params[8] < 264);
        Phone.commandMenu();
        // DOWN then FIRE at the command menu end the battle and return to the map without a win.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.mode == Game.MODE_WORLD);
        Phone.until(() -> !ambusher.hasFlag(16));
        // After the battle it walks back to x 264 and hides, then stays hidden for at least 30
        // frames.
        assertEquals(264, ambusher.params[8]);
        Phone.frames(30);
        assertFalse("it waits before the next ambush", ambusher.hasFlag(16));
    }

    @Test
    public void aMenuOpenedInTheFrameOfTheAmbushStaysOnTopAndTheBattleWaitsForItToClose() throws Exception {
        Phone.newGame();
        Actor ambusher = actor(3);
        Phone.place(190, 206, 1);
        Phone.until(() -> ambusher.hasState(2));
        // the hero reaches the ambusher in the frame that takes the right soft key
        synchronized (Game.class) {
            Game.player.setPosition(ambusher.params[8], ambusher.params[9]);
            // dispatchAction(7) is the right soft key's action, sent under the same lock as the
            // move so both happen in one frame.
            Game.dispatchAction(7);
        }
        Phone.frames(8);
        assertEquals(Game.MODE_WORLD, Game.mode);
        // The character menu stays on top in world mode, and the battle starts only after the
        // right soft key closes it.
        assertEquals("the character menu", 2, Phone.uiState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> Game.mode == Game.MODE_BATTLE);
        assertFalse(Game.menuOpen);
    }

    @Test
    public void theCompanionJoinsThenAsksBeforeLeaving() throws Exception {
        Phone.newGame();
        Phone.place(120, 146, 2);
        // The first FIRE makes 连言 join, the second closes the message, and the third asks 确定吗,
        // state 13.
        Phone.press(Phone.FIRE);
        assertNotNull("joined", PartyManager.getRole(1));
        assertEquals(2, PartyManager.getActiveRoles().length);
        Phone.press(Phone.FIRE);
        assertFalse(Game.touchLocked);
        Phone.press(Phone.FIRE);
        assertEquals("确定吗？", 13, Phone.uiState());
        // RIGHT then FIRE answer no, which keeps 连言 in the party.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> !Game.menuOpen);
        assertNotNull("no keeps it", PartyManager.getRole(1));
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.uiState());
        // Dropping HP to 1 before saying yes lets the check at the end show that a new game's 连言
        // comes back with HP equal to its max.
        PartyManager.getRole(1).stats[3] = 1;
        Phone.press(Phone.FIRE);
        Phone.until(() -> !Game.menuOpen);
        assertNull("yes makes it leave", PartyManager.getRole(1));
        Phone.newGame();
        Phone.joinCompanion();
        assertEquals("a new game's 连言 is new", PartyManager.getRole(1).stats[2], PartyManager.getRole(1).stats[3]);
    }

    @Test
    public void theShopkeepersListLeadsToBuyingSellingOrLeaving() throws Exception {
        Phone.newGame();
        // One good in the bag gives the sell list exactly one row.
        PartyManager.addGoods(Goods.create(1));
        Phone.place(120, 266, 3);
        Phone.press(Phone.FIRE);
        assertTrue(Game.listOpen);
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.uiState());
        assertTrue(GameUi.tradeView);
        assertEquals("the shop's goods and equipment", 9, ((InventoryItem[]) Phone.ui("tradeList")).length);
        assertEquals("杂货铺", Phone.ui("tradeHeader"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> !Game.menuOpen);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.uiState());
        assertFalse(GameUi.tradeView);
        assertEquals("卖出", Phone.ui("tradeHeader"));
        InventoryItem[] selling = (InventoryItem[]) Phone.ui("tradeList");
        assertEquals("the party's goods", 1, selling.length);
        assertEquals("聚气散", selling[0].getName());
        // tradeSlot is the key for the trade screen's boxes. Box 7 lies below the only row, so
        // tapping it leaves the cursor on row 0.
        int[][] rows = GameUi.getSpriteBoxes((Integer) Phone.ui("tradeSlot"));
        Phone.tap(rows[7][1] + 2, rows[7][2] + 2);
        assertEquals("a tap below the one row", 0, ((byte[]) Phone.ui("tradeCursorRow"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> !Game.menuOpen);
        // With the bag empty, the sell list has no rows, and a tap on box 6 changes nothing.
        PartyManager.removeGoods(1, 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tap(rows[6][1] + 2, rows[6][2] + 2);
        assertEquals("nothing to sell, nothing to tap", 18, Phone.uiState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> !Game.menuOpen);
        Phone.press(Phone.FIRE);
        // UP from the first entry reaches leaving, which closes both the list and the menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse("leave", Game.listOpen);
        assertFalse(Game.menuOpen);
    }

    @Test
    public void theSystemMenuContinuesSwitchesSoundHelpsAndReturnsToTheTitle() throws Exception {
        Phone.newGame();
        // The left soft key opens the system menu, state 10. Its entries, in order, are continue,
        // sound, help and back to title.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.uiState());
        Phone.press(Phone.FIRE);
        Phone.until(() -> !Game.menuOpen);
        assertEquals(Game.MODE_WORLD, Game.mode);
        Phone.press(Phone.SOFT_LEFT);
        boolean sound = Controls.isSoundOn();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Controls.isSoundOn());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.ui("showHelp"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.ui("showHelp"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("确认返回主菜单吗？", (Boolean) Phone.ui("showExitConfirm"));
        // The left soft key confirms the return to the title.
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(() -> Game.mode == Game.MODE_TITLE);
    }

    private static PurchaseCanvas walkIntoTheGate() throws Exception {
        Phone.place(340, 198, 1);
        CMIDlet.canvas.keyPressed(Phone.RIGHT);
        // The key is held and polled rather than pressed, so the hero keeps walking until the
        // purchase screen shows or it passes x 370 through an open gate.
        Phone.until(() -> Phone.current() instanceof PurchaseCanvas || Game.player.params[8] > 370);
        CMIDlet.canvas.keyReleased(Phone.RIGHT);
        return Phone.current() instanceof PurchaseCanvas ? (PurchaseCanvas) Phone.current() : null;
    }

    private static int purchaseState() throws Exception {
        Field state = PurchaseCanvas.class.getDeclaredField("state");
        state.setAccessible(true);
        // state is a static byte of PurchaseCanvas.
        return (Byte) state.get(null);
    }

    private static void key(PurchaseCanvas screen, int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Phone.frames(2);
        screen.keyReleased(keyCode);
        Phone.frames(1);
    }

    @Test
    public void theGateAsksForLevelOneWhichOnlyATestCanBuy() throws Exception {
        Phone.newGame();
        PurchaseCanvas screen = walkIntoTheGate();
        assertNotNull("the level 1 purchase", screen);
        assertEquals(1, Game.purchaseLevel);
        // Two left soft keys send the purchase message. State 4 is the send-failed prompt the
        // assert message quotes, and level 1 stays locked.
        key(screen, Phone.SOFT_LEFT);
        key(screen, Phone.SOFT_LEFT);
        Phone.until(() -> purchaseState() == 4);
        assertFalse("发送失败！是否重新发送？", PurchaseCanvas.isUnlocked(1));
        Field payload = PurchaseCanvas.class.getDeclaredField("smsPayload");
        payload.setAccessible(true);
        String sent = payload.get(screen).toString();
        // Three more left soft keys retry. The payload after the retry must equal the one first
        // sent.
        key(screen, Phone.SOFT_LEFT);
        key(screen, Phone.SOFT_LEFT);
        key(screen, Phone.SOFT_LEFT);
        Phone.until(() -> purchaseState() == 4);
        assertEquals("the retry sends the same message", sent, payload.get(screen).toString());
        // The right soft key cancels back to the map, and the gate tile at (360, 190) keeps its
        // flags of 6.
        key(screen, Phone.SOFT_RIGHT);
        Phone.until(() -> Phone.current() == CMIDlet.canvas);
        assertEquals(Game.MODE_WORLD, Game.mode);
        assertEquals("the gate stays shut", 6, Game.map.getFlags(360, 190));
        screen = walkIntoTheGate();
        // From the gate's first prompt, the right soft key goes to the title, as Phone.toTitle
        // relies on.
        key(screen, Phone.SOFT_RIGHT);
        Phone.until(() -> Game.mode == Game.MODE_TITLE);

        Phone.newGame();
        screen = walkIntoTheGate();
        // onPurchaseSuccess marks level 1 unlocked. The left soft key then returns to the map, and
        // the next walk passes x 370 with no purchase screen.
        screen.onPurchaseSuccess();
        assertTrue(PurchaseCanvas.isUnlocked(1));
        key(screen, Phone.SOFT_LEFT);
        Phone.until(() -> Phone.current() == CMIDlet.canvas);
        assertNull("the gate opens", walkIntoTheGate());
        assertTrue(Game.player.params[8] > 370);
    }
}
