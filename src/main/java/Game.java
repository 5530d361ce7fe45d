/*
 * Runs the whole game on one canvas and its own thread, with all state held in static fields. run
 * waits for the intro to end, sets up loading on the first start, and then loops about every 66
 * ms: takeActions merges injected keys, update steps the current mode, and paint draws it. Modes
 * go from loading to the title, then to the card (new game) or straight to the world (continue),
 * and from the world into battle and back. Battles step through phase, and each victory writes the
 * save record that continueGame reads back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game — the game canvas: static game state, resources, input and the loop (loading, title, world, battle).
public final class Game extends Canvas implements Runnable {

    /**
     * Target frame length in ms; the loop subtracts the time a frame took from this before
     * sleeping.
     */
    private static final int FRAME_MS = 66;

    // modes; 6 is the title (PurchaseCanvas: changeState(6))
    static final byte MODE_LOADING = 3;
    static final byte MODE_TITLE = 6;
    /**
     * Reached only from newGame; stays on screen until any key is pressed, then the world starts.
     */
    static final byte MODE_CARD = 7;
    static final byte MODE_WORLD = 8;
    static final byte MODE_BATTLE = 9;

    // battle phases
    static final byte OPENING = 0;
    /**
     * OPENING turns into NEXT inside drawBattle once the blink has finished; NEXT leads to COMMAND
     * or ENEMY; attacks pass through PROMPT and AFTER; AFTER and ENEMY end in endOrNext, which
     * goes to NEXT, RESULT or the title.
     */
    static final byte NEXT = 1;
    static final byte COMMAND = 2;
    static final byte LIST = 3;
    static final byte TARGET = 4;
    static final byte PROMPT = 5;
    static final byte AFTER = 6;
    static final byte ENEMY = 7;
    static final byte RESULT = 8;

    /**
     * Bit masks checked with KeyInput.isPressed; chooseTarget ORs two of them so that either key
     * moves the cursor.
     */
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 8;
    private static final int KEY_0 = 16;
    private static final int KEY_FIRE = 0x4080;
    private static final int KEY_SOFT_LEFT = 0x1000;
    private static final int KEY_SOFT_RIGHT = 0xa000;

    // the game's transform codes 0..7 as MIDP transforms (4 is the mirror of 0)
    private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 1, 7, 4};
    /**
     * Animation index that damage hands to Effect.allocate for the hit mark.
     */
    static final short HIT_ANIMATION = 7;
    /**
     * Default list entries; updateShopList leaves the list at index 2, opens the trade view with
     * the shop id at 0 and with tradeIndex -1 at 1.
     */
    private static final String[] SHOP_CHOICES = {"购买", "卖出", "离开"};

    /**
     * Set to 1 by checkGate just before it creates a PurchaseCanvas.
     */
    public static int purchaseLevel;
    // the game's values; [13..15] = 2 once a level pack is bought
    public static short[] levelStatus = new short[19];
    public static byte[] extraData;
    public static boolean switchingDisplay;
    /**
     * run sleeps a frame at a time until this turns false.
     */
    public static boolean introPlaying = true;
    public static boolean hasSave;
    public static boolean moreGameOpen;
    // the loop runs while true
    public static boolean quitting = true;
    /**
     * Set by showMessage and cleared when the message is dismissed or the world is set up again.
     */
    public static boolean touchLocked;
    public static boolean listOpen;
    public static String[] listEntries = SHOP_CHOICES;
    public static int listCursor;
    /**
     * Rises by 20 per loadStep; update leaves loading once it reaches 100, which takes five steps
     * (0, 20, 40, 60, 80).
     */
    public static int loadProgress;
    /**
     * Shop id for the trade menu when buying, -1 when selling.
     */
    public static byte tradeIndex;
    // notes: ids the player has, [id * 2] name and [id * 2 + 1] text, texts that replace them
    public static Vector skillIds = new Vector();
    /**
     * Two slots per note: [id * 2] and [id * 2 + 1]; skillOverrides has the same length and stays
     * null until a text replaces one.
     */
    public static String[] skillLabels;
    public static String[] skillOverrides;
    public static Animation[] animations;
    public static TileMap map;
    /**
     * setupWorld assigns it for each Navigator whose params[3] is at most 1, so the last such
     * actor in map order becomes the player.
     */
    public static Navigator player;
    public static int actorCount;
    /**
     * actorIds[i] is always i.
     */
    public static short[] actorIds;

    static Thread thread;
    /**
     * While true, the loop still takes keys but skips update and paint.
     */
    private static boolean paused;
    static byte mode;
    /**
     * -1 means nothing is pending; update acts on it only when it equals MODE_TITLE.
     */
    private static byte nextMode = -1;
    /**
     * dispatchAction ORs bits into pendingKeys; takeActions moves them into releasedKeys so that
     * they are cleared again on the frame after.
     */
    private static int pendingKeys;
    private static int releasedKeys;
    private static PurchaseCanvas purchase;
    private static DataArchive mapArchive;
    /**
     * Filled in loadStep and copied into skillOverrides[1] by the first victory.
     */
    private static String firstVictoryNote;
    private static Actor[] actors;
    /**
     * While non-null, world updates halt until fire is pressed.
     */
    private static String message;
    static boolean menuOpen;
    private static byte shopId;
    /**
     * Party member the player talked to; menu result 12 unloads this role.
     */
    private static Navigator partner;

    /**
     * Active roles at the start of a battle; each gets its position as faceIndex, which targetBox
     * uses to find its card.
     */
    static PartyMember[] party;
    static Sprite foe;
    /**
     * Index of the member whose turn it is; -1 so that the first NEXT starts at 0, and reset to -1
     * after the enemy turn.
     */
    private static int acting;
    static byte phase;
    /**
     * Menu result 10 sets it and 11 clears it; when the list closes it decides between target
     * choice and the command menu.
     */
    private static boolean chosen;
    private static Object[] targets;
    private static int targetCursor;
    /**
     * Hits landed in the current combo, compared with the member's maxCombo.
     */
    private static int hits;
    /**
     * 0 asks for the left key, 1 for up, 2 for right.
     */
    static int promptType;
    /**
     * Frame countdown shared by PROMPT, AFTER and the enemy turn.
     */
    private static int timer;
    /**
     * Index into Sprite.activeIndices of the next enemy to strike.
     */
    private static int enemyTurn;
    private static String popText;
    private static int popX;
    private static int popY;
    /**
     * Frames the pop number stays on screen, counted down at the start of each battle update.
     */
    private static int popTimer;
    private static int[] roleIds;
    private static String[][] results;
    /**
     * Set once drawTwoColumnSlide reports the result slide finished; RESULT then saves and returns
     * to the world.
     */
    private static boolean resultShown;

    public Game() {
        // Full screen, so the 240 x 320 areas that paint fills cover the whole canvas.
        setFullScreenMode(true);
    }

    // ---- resources ----

    // the whole resource "/name" in memory
    public static DataInputStream openStream(String name) {
        // Copies the whole resource into a byte array and wraps it; if the resource is absent,
        // getResourceAsStream gives null, the read throws, and the catch returns null to the
        // caller.
        try {
            InputStream in = Game.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // transform is a game code 0..7 mapped through TRANSFORMS to a MIDP constant; a value
        // outside 0..7 throws ArrayIndexOutOfBoundsException.
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform], x, y, anchor);
    }

    public static void drawBackdrop(Graphics g, int color) {
        g.setColor(color);
        // Fills the fixed 240 x 320 screen.
        g.fillRect(0, 0, 240, 320);
    }

    // ---- loading ----

    public static int getProgress() {
        return loadProgress;
    }

    // one step of the loading; each step stays on screen for a frame
    public static void loadStep() throws IOException {
        // The step is chosen by loadProgress / 20: at 40 it is case 2 (notes), at 60 case 3
        // (sprites and animations), and from 80 the default case (map and pools).
        switch (loadProgress / 20) {
            case 0:
                Equipment.loadAll();
                Goods.loadGoodsTables();
                PartyManager.loadData();
                break;
            case 1:
                SkillTree.loadSkillData();
                Item.loadSkillTable();
                break;
            case 2: {
                // Each note is [name][text][third string]; note N goes into slots 2N and 2N + 1,
                // and the third string of note 0 is kept as firstVictoryNote.
                String[][][] notes = (String[][][]) SkillTree.readArchive(openStream("note")).findEntry("note_text").getData();
                skillLabels = new String[notes.length * 2];
                skillOverrides = new String[notes.length * 2];
                for (int i = 0; i < notes.length; i++) {
                    skillLabels[i * 2] = notes[i][0][0];
                    skillLabels[i * 2 + 1] = notes[i][1][0];
                }
                firstVictoryNote = notes[0][2][0];
                break;
            }
            case 3: {
                DataInputStream in = openStream("sprite");
                // The sprite resource starts with a short count followed by that many sprites; the
                // anim resource has the same layout.
                PaletteSprite[] sprites = new PaletteSprite[in.readShort()];
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = PaletteSprite.read(in);
                }
                Animation.setSprites(sprites);
                in = openStream("anim");
                animations = new Animation[in.readShort()];
                for (int i = 0; i < animations.length; i++) {
                    animations[i] = Animation.load(in);
                }
                break;
            }
            default:
                // Last step: reads the map archive that setupWorld builds the world from on every
                // new game or continue.
                mapArchive = SkillTree.readArchive(openStream("map"));
                Effect.initPool();
                Projectile.initialize();
                break;
        }
        loadProgress += 20;
        pause(FRAME_MS);
    }

    // ---- values and purchase ----

    public static void setValue(int index, int value) {
        // The value is cut to a short.
        levelStatus[index] = (short) value;
    }

    public static void changeState(byte state) {
        // Deferred: update applies it at the start of the next frame, and only when it is
        // MODE_TITLE.
        nextMode = state;
    }

    public static void onSmsSent() {
        // Forwards to the PurchaseCanvas that checkGate created last.
        purchase.onPurchaseSuccess();
    }

    public static void onSmsFailed() {
        purchase.onPurchaseFailed();
    }

    // ---- input ----

    // one frame of a key press: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft key, 7 right soft key
    public static synchronized void dispatchAction(int action) {
        // Both this and takeActions are static synchronized, so they lock Game.class, the same
        // lock keyPressed and keyReleased take.
        pendingKeys |= KeyInput.toKeyBit(action);
    }

    /**
     * A dispatched bit is set in one frame and cleared in the next: with pending F, keyState gains
     * F and releasedKeys becomes F; on the next call keyState loses F and releasedKeys becomes 0.
     */
    private static synchronized void takeActions() {
        KeyInput.keyState &= ~releasedKeys;
        KeyInput.keyState |= pendingKeys;
        releasedKeys = pendingKeys;
        pendingKeys = 0;
    }

    protected void keyPressed(int keyCode) {
        synchronized (Game.class) {
            // The sign is dropped, so negative and positive key codes go through toKeyBit alike.
            KeyInput.keyState |= KeyInput.toKeyBit(Math.abs(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (Game.class) {
            KeyInput.keyState &= ~KeyInput.toKeyBit(Math.abs(keyCode));
        }
    }

    protected void pointerPressed(int x, int y) {
        // The order matters: on the title, the extra overlay takes touches before the menu does,
        // and any open menu takes them before the world.
        if (mode == MODE_TITLE && moreGameOpen) {
            GameUi.handleTouchExit(x, y);
        } else if (mode == MODE_TITLE || menuOpen) {
            GameUi.handleTouchMenu(x, y);
        } else if (mode == MODE_WORLD) {
            GameUi.handleTouchAll(x, y);
        } else if (mode == MODE_CARD) {
            // On the card a touch acts as one frame of fire, which hasPressed then sees in update.
            dispatchAction(5);
        }
    }

    public void hideNotify() {
        // While switchingDisplay is set, visibility changes leave paused unchanged.
        if (!switchingDisplay) {
            paused = true;
        }
    }

    protected void showNotify() {
        if (!switchingDisplay) {
            paused = false;
        }
    }

    // ---- loop ----

    public static void start() {
        // startApp calls this on every start; a new thread is made only when none is running.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(CMIDlet.canvas);
            thread.start();
        }
    }

    private static void pause(long ms) {
        try {
            // At least 1 ms, so a frame that overran never passes a zero or negative value to
            // Thread.sleep, which throws on negative values.
            Thread.sleep(Math.max(1, ms));
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        while (introPlaying) {
            pause(FRAME_MS);
        }
        // mode is 0 only before the first setup, so this runs once; it then leaves the update loop
        // in the loading mode.
        if (mode == 0) {
            GameUi.loadMapData();
            GameUi.resetGame();
            GameUi.enterState(3);
            mode = MODE_LOADING;
            new ProgressPoller().start();
        }
        while (quitting) {
            // Start time of the frame, used to shorten the sleep by the work done.
            long start = System.currentTimeMillis();
            takeActions();
            KeyInput.update();
            if (!paused) {
                update();
                repaint();
                serviceRepaints();
            }
            pause(FRAME_MS - (System.currentTimeMillis() - start));
        }
        // Reached when quitting turns false.
        CMIDlet.instance.notifyDestroyed();
    }

    private static void update() {
        // Checked before the switch, so a pending title request replaces whatever mode was running
        // on that frame.
        if (nextMode == MODE_TITLE) {
            nextMode = -1;
            enterTitle();
        }
        switch (mode) {
            case MODE_LOADING:
                if (loadProgress >= 100) {
                    enterTitle();
                }
                break;
            case MODE_TITLE:
                // Menu result 6 starts a new game and 8 continues the saved one.
                switch (GameUi.updateMenu()) {
                    case 6:
                        leaveTitle();
                        newGame();
                        break;
                    case 8:
                        leaveTitle();
                        continueGame();
                        break;
                    default:
                        break;
                }
                break;
            case MODE_CARD:
                // Any key leaves the card; the reset keeps the same press from acting in the
                // world.
                if (KeyInput.hasPressed()) {
                    KeyInput.reset();
                    mode = MODE_WORLD;
                }
                break;
            case MODE_WORLD:
                updateWorld();
                break;
            case MODE_BATTLE:
                updateBattle();
                break;
            default:
                break;
        }
    }

    protected void paint(Graphics g) {
        // Clip and font are set again each paint, because menus and popups may change them.
        g.setClip(0, 0, 240, 320);
        g.setFont(Fonts.font);
        switch (mode) {
            case MODE_TITLE:
                GameUi.paintGame(g);
                break;
            case MODE_CARD:
                drawBackdrop(g, 0);
                GameUi.drawTitle(g);
                break;
            case MODE_WORLD:
                drawWorld(g);
                break;
            case MODE_BATTLE:
                drawBattle(g);
                break;
            default:
                // Covers loading and any other mode with a black screen under the UI.
                drawBackdrop(g, 0);
                GameUi.paintGame(g);
                break;
        }
    }

    // ---- title, new game, continue ----

    private static void enterTitle() {
        GameUi.clearStates();
        GameUi.enterState(1);
        GameUi.loadImagesAll();
        // Continue is offered only when the "save" record exists.
        hasSave = PurchaseCanvas.loadRecord("save", 1) != null;
        mode = MODE_TITLE;
    }

    private static void leaveTitle() {
        GameUi.unloadImages();
        GameUi.clearStates();
    }

    private static void newGame() {
        // The order is needed: the party is cleared before setupWorld picks the player, and
        // loadRole then needs that player; notes restart with note 0 only.
        PartyManager.clearAll();
        setupWorld();
        PartyManager.loadRole(player);
        skillIds.removeAllElements();
        skillIds.addElement(new int[]{0});
        for (int i = 0; i < skillOverrides.length; i++) {
            skillOverrides[i] = null;
        }
        mode = MODE_CARD;
    }

    private static void continueGame() {
        try {
            // Reads in the exact order save wrote: party, x, y, facing, beaten count and ids, note
            // count and ids, then for each note a flag and an optional UTF text.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(PurchaseCanvas.loadRecord("save", 1)));
            PartyManager.load(in);
            setupWorld();
            player.setPosition(in.readShort(), in.readShort());
            player.setFacing(in.readShort());
            // Restarts the standing animation facing the saved direction.
            player.setSlot((short) 0, player.params[15]);
            for (int i = in.readShort(); i > 0; i--) {
                // Marks each saved actor as beaten so performAction will not fight it again.
                getActor(in.readShort()).setFlag(256);
            }
            skillIds.removeAllElements();
            for (int i = in.readShort(); i > 0; i--) {
                skillIds.addElement(new int[]{in.readShort()});
            }
            for (int i = 0; i < skillOverrides.length; i++) {
                skillOverrides[i] = in.readBoolean() ? in.readUTF() : null;
            }
            Camera.setFollowTarget(player, true);
            mode = MODE_WORLD;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // party, the hero's place, beaten enemies and notes, into the record store "save"
    private static void save() {
        // Layout: party, x, y, facing as shorts, beaten count and actor ids, note count and ids,
        // then each override as a boolean followed by its UTF text when true.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            PartyManager.save(out);
            out.writeShort(player.params[8]);
            out.writeShort(player.params[9]);
            out.writeShort(player.params[15]);
            Vector beaten = new Vector();
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].hasFlag(256)) {
                    beaten.addElement(actors[i]);
                }
            }
            out.writeShort(beaten.size());
            for (int i = 0; i < beaten.size(); i++) {
                out.writeShort(((Actor) beaten.elementAt(i)).id);
            }
            out.writeShort(skillIds.size());
            for (int i = 0; i < skillIds.size(); i++) {
                out.writeShort(((int[]) skillIds.elementAt(i))[0]);
            }
            for (int i = 0; i < skillOverrides.length; i++) {
                out.writeBoolean(skillOverrides[i] != null);
                if (skillOverrides[i] != null) {
                    out.writeUTF(skillOverrides[i]);
                }
            }
            PurchaseCanvas.saveRecord("save", 1, bytes.toByteArray());
            hasSave = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- world ----

    public static Actor getActor(short id) {
        // Ids outside 0..actorCount-1 give null.
        return id >= 0 && id < actorCount ? actors[id] : null;
    }

    // the map and its actors (map_actor: [i][0][0] 0 Navigator, 1 StageLogic, 2 Sprite; [i][1] params, [7] initial flags)
    private static void setupWorld() {
        // Builds fresh actors from map_actor each time; the params are copied with
        // System.arraycopy, so changes during play never touch the archive that the next setup
        // reads.
        map = new TileMap(mapArchive);
        short[][][] placed = (short[][][]) mapArchive.findEntry("map_actor").getData();
        actorCount = placed.length;
        actors = new Actor[actorCount];
        actorIds = new short[actorCount];
        for (int i = 0; i < actorCount; i++) {
            // Kind 0 makes a Navigator, 1 a StageLogic, and any other value a Sprite.
            Actor actor = placed[i][0][0] == 0 ? (Actor) new Navigator() : placed[i][0][0] == 1 ? (Actor) new StageLogic() : new Sprite();
            actor.params = new short[placed[i][1].length];
            System.arraycopy(placed[i][1], 0, actor.params, 0, actor.params.length);
            actor.id = (short) i;
            actor.originX = actor.params[8];
            actor.originY = actor.params[9];
            // Initial flags come from params[7], e.g. 16 shows the actor on the map.
            actor.setFlag(actor.params[7]);
            actor.init();
            actor.setSlot((short) 0, actor.params[15]);
            if (actor instanceof Navigator && actor.params[3] <= 1) {
                player = (Navigator) actor;
            }
            actors[i] = actor;
            actorIds[i] = (short) i;
        }
        // Camera bounds cover the whole map in pixels.
        Camera.reset((short) 0, (short) 0, (short) map.getPixelWidth(), (short) map.getPixelHeight());
        Camera.setLimits(0, 0, map.getPixelWidth(), map.getPixelHeight());
        Camera.applyFocus(null, false);
        Camera.setFollowTarget(player, true);
        // Drops any overlay left over from the last world, so play starts with free input.
        message = null;
        touchLocked = false;
        listOpen = false;
        menuOpen = false;
    }

    private static void openMenu(int state) {
        // The menu state is pushed first; updateWorld then sends input to updateMenus until the
        // menu reports -1.
        GameUi.enterState(state);
        menuOpen = true;
    }

    private static void showMessage(String text) {
        // touchLocked goes with the message and is cleared with it.
        message = text;
        touchLocked = true;
    }

    private static void updateWorld() {
        // Only one layer takes input per frame, in this order: menu, message, shop list, free
        // walking.
        if (menuOpen) {
            updateMenus();
        } else if (message != null) {
            if (KeyInput.isPressed(KEY_FIRE)) {
                KeyInput.reset();
                message = null;
                touchLocked = false;
            }
        } else if (listOpen) {
            updateShopList();
        } else {
            // Each branch resets the keys, so one press opens at most one thing.
            if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                KeyInput.reset();
                openMenu(2);
            } else if (KeyInput.isPressed(KEY_SOFT_LEFT)) {
                KeyInput.reset();
                openMenu(10);
            } else if (KeyInput.isPressed(KEY_0)) {
                KeyInput.reset();
                GameUi.setPlayer(PartyManager.getRole(player.params[16]));
                openMenu(17);
            } else if (KeyInput.isPressed(KEY_FIRE)) {
                KeyInput.reset();
                talk();
            }
            // what a key opened stays on top: the actors wait, as they do while it is open
            if (!menuOpen && message == null && !listOpen) {
                for (int i = 0; i < actorCount; i++) {
                    actors[i].update();
                }
                checkGate();
                Projectile.updateAll();
                Camera.update(false);
            }
        }
        // The draw queue is rebuilt on every world frame, even with an overlay open, so the map
        // stays drawn beneath it.
        DrawQueue.clear();
        Projectile.registerAll();
        Effect.submitPool();
        for (int i = 0; i < actorCount; i++) {
            // Only actors with flag 16 are drawn, sorted later by their y.
            if (actors[i].hasFlag(16)) {
                DrawQueue.submit(actors[i].id, (byte) 1, actors[i].params[8], actors[i].params[9], (short) 0);
            }
        }
    }

    // results of the menus opened in the world; -1: no menu is open any more
    private static void updateMenus() {
        // -1 closes the menu layer; 1 and 3 pop a state and close the shop list; 5 returns to the
        // title; 12 removes the partner; 13 pops a state.
        switch (GameUi.updateMenu()) {
            case -1:
                menuOpen = false;
                break;
            case 1:
            case 3:
                GameUi.popState();
                listOpen = false;
                break;
            case 5:
                enterTitle();
                break;
            case 12:
                PartyManager.unloadRole(partner);
                GameUi.popState();
                break;
            case 13:
                GameUi.popState();
                break;
            default:
                break;
        }
    }

    private static void updateShopList() {
        if (KeyInput.isPressed(KEY_UP)) {
            KeyInput.reset();
            // Wraps around: with 3 entries, up from 0 gives (0 + 3 - 1) % 3 = 2.
            listCursor = (listCursor + listEntries.length - 1) % listEntries.length;
        } else if (KeyInput.isPressed(KEY_DOWN)) {
            KeyInput.reset();
            listCursor = (listCursor + 1) % listEntries.length;
        } else if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
            KeyInput.reset();
            listOpen = false;
        } else if (KeyInput.isPressed(KEY_FIRE)) {
            KeyInput.reset();
            // The third entry only closes the list.
            if (listCursor == 2) {
                listOpen = false;
                return;
            }
            // Index 0 opens trading for this shop, index 1 trading with tradeIndex -1.
            GameUi.tradeView = listCursor == 0;
            tradeIndex = GameUi.tradeView ? shopId : -1;
            openMenu(18);
        }
    }

    // the shown actor within 24 px in front of the hero: [12] 1 joins or leaves the party, 2 opens shop [13]
    private static void talk() {
        // Scans the actors in id order; the first shown one in range and ahead whose params[12] is
        // 1 or 2 wins, and any other is passed over.
        for (int i = 0; i < actorCount; i++) {
            Actor other = actors[i];
            int dx = other.params[8] - player.params[8];
            int dy = other.params[9] - player.params[9];
            int facing = player.params[15];
            // Ahead means on the facing side: facing 1 (right) needs dx > 0, so an actor at (118,
            // 104) beside a player at (100, 100) counts if inRange holds.
            boolean ahead = facing == 0 ? dx < 0 : facing == 1 ? dx > 0 : facing == 2 ? dy < 0 : dy > 0;
            if (other == player || !other.hasFlag(16) || !player.inRange(other) || !ahead) {
                continue;
            }
            switch (other.params[12]) {
                case 1:
                    // A null role means the actor is not in the party yet, so it joins; otherwise
                    // the leave menu opens for it.
                    if (PartyManager.getRole(other.params[16]) == null) {
                        PartyManager.loadRole((Navigator) other);
                        showMessage(PartyManager.getRoleName(other.params[16]) + "加入了队伍");
                    } else {
                        partner = (Navigator) other;
                        openMenu(13);
                    }
                    return;
                case 2:
                    // The actor's params[13] becomes the shop id and the list opens on its first
                    // entry.
                    shopId = (byte) other.params[13];
                    listCursor = 0;
                    listOpen = true;
                    return;
                default:
                    break;
            }
        }
    }

    // walking into the gate: open it once level 1 is bought, else offer the purchase
    private static void checkGate() {
        // Probes a point 10 px ahead of the feet and 4 px above them: facing up at (50, 80) it
        // tests (50, 66). The tile there must carry both flag bits 2 and 4, and the player must be
        // in state 1.
        int facing = player.params[15];
        int x = player.params[8] + (facing == 0 ? -10 : facing == 1 ? 10 : 0);
        int y = player.params[9] - 4 + (facing == 2 ? -10 : facing == 3 ? 10 : 0);
        if (!player.hasState(1) || (map.getFlags(x, y) & 6) != 6) {
            return;
        }
        if (PurchaseCanvas.isUnlocked(1)) {
            map.openGates();
        } else {
            // The keys are reset so that the walking press does not carry over into the purchase
            // screen.
            KeyInput.reset();
            purchaseLevel = 1;
            purchase = new PurchaseCanvas("", CMIDlet.canvas, CMIDlet.instance);
        }
    }

    private static void drawWorld(Graphics g) {
        // Layers: backdrop, map, depth-sorted actors and effects, then shop list, message and menu
        // on top.
        drawBackdrop(g, 0);
        map.draw(g, Camera.getCamX(), Camera.getCamY());
        DrawQueue.draw(g);
        if (listOpen) {
            GameUi.drawScreen(g, GameUi.TYPE_MASK);
            int[][] boxes = GameUi.getMaskBoxes();
            // Each mask box is used as {_, x, y, width, height}; labels are centred in it, and the
            // selected one is drawn red.
            for (int i = 0; i < listEntries.length; i++) {
                g.setColor(i == listCursor ? 0xff0000 : 0xffffff);
                g.drawString(listEntries[i], boxes[i][1] + boxes[i][3] / 2,
                        boxes[i][2] + (boxes[i][4] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (message != null) {
            GameUi.drawScreen(g, GameUi.TYPE_DIALOG);
            g.setColor(0xffffff);
            GameUi.drawWrappedInBox(g, message, 0, GameUi.getSpriteBoxEntry(GameUi.TYPE_DIALOG, 0), Graphics.TOP | Graphics.LEFT);
        }
        if (menuOpen) {
            // A half-transparent black cover dims the world under the menu.
            GameUtils.fillFullPolygon(g, 0, 0, 240, 320, 0x80000000);
            // GameUi's labels are drawn in the current colour
            g.setColor(0);
            GameUi.paintGame(g);
        }
    }

    // ---- battle ----

    // starts a battle against the Sprite id unless it is beaten
    public static boolean performAction(Actor by, short id, boolean flag) {
        // Only a Sprite without flag 256 can be fought; anything else leaves the mode unchanged
        // and returns false.
        Actor enemy = getActor(id);
        if (!(enemy instanceof Sprite) || enemy.hasFlag(256)) {
            return false;
        }
        foe = (Sprite) enemy;
        party = PartyManager.getActiveRoles();
        for (int i = 0; i < party.length; i++) {
            party[i].faceIndex = (byte) i;
        }
        // The battle holds just this one enemy.
        Sprite.begin(new Sprite[]{foe});
        acting = -1;
        popTimer = 0;
        resultShown = false;
        phase = OPENING;
        KeyInput.reset();
        mode = MODE_BATTLE;
        return true;
    }

    private static void updateBattle() {
        // Counted down on every battle frame, whatever the phase.
        if (popTimer > 0) {
            popTimer--;
        }
        switch (phase) {
            case NEXT:
                nextTurn();
                break;
            case COMMAND:
                // 12 attacks at once, 15 and 16 open the two choice lists (states 6 and 7), 14
                // leaves the battle for the world.
                switch (GameUi.updateMenu()) {
                    case 12:
                        GameUi.popState();
                        hits = 0;
                        hit();
                        break;
                    case 15:
                        chosen = false;
                        GameUi.enterState(6);
                        phase = LIST;
                        break;
                    case 16:
                        chosen = false;
                        GameUi.enterState(7);
                        phase = LIST;
                        break;
                    case 14:
                        GameUi.popState();
                        mode = MODE_WORLD;
                        break;
                    default:
                        break;
                }
                break;
            case LIST:
                // Result 1 closes the list: with a choice made, targets for the chosen item or
                // goods are fetched; without one, the command menu returns without its opening.
                switch (GameUi.updateMenu()) {
                    case 10:
                        chosen = true;
                        break;
                    case 11:
                        chosen = false;
                        break;
                    case 1:
                        GameUi.popState();
                        if (chosen) {
                            targets = Sprite.item != null ? Sprite.findSkillTargets(party[acting], Sprite.item)
                                    : Sprite.findGoodsTargets(party[acting], Sprite.goods);
                            targetCursor = 0;
                            phase = TARGET;
                        } else {
                            GameUi.skipCommandMenuOpening();
                            phase = COMMAND;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case TARGET:
                chooseTarget();
                break;
            case PROMPT: {
                // The wanted key adds a hit; any other key, or 10 frames from hit without a press,
                // ends the combo.
                int key = promptType == 0 ? KEY_LEFT : promptType == 1 ? KEY_UP : KEY_RIGHT;
                if (KeyInput.isPressed(key)) {
                    KeyInput.reset();
                    hit();
                } else if (KeyInput.hasPressed() || --timer <= 0) {
                    KeyInput.reset();
                    timer = 10;
                    phase = AFTER;
                }
                break;
            }
            case AFTER:
                // Waits out the timer set on the last action, then checks for the end.
                if (--timer <= 0) {
                    endOrNext();
                }
                break;
            case ENEMY:
                enemyTurn();
                break;
            case RESULT:
                // Saves only after the result slide has finished drawing, then goes back to the
                // world.
                if (resultShown) {
                    save();
                    mode = MODE_WORLD;
                }
                break;
            default:
                break;
        }
    }

    // the next standing member's command menu, or the enemies' turn
    private static void nextTurn() {
        // Skips members with stats[3] at 0: with three members and member 1 down, turns go to 0
        // and 2, then to the enemies.
        while (++acting < party.length) {
            if (party[acting].stats[3] > 0) {
                GameUi.setPlayer(party[acting]);
                GameUi.enterState(5);
                phase = COMMAND;
                return;
            }
        }
        enemyTurn = 0;
        timer = 0;
        phase = ENEMY;
    }

    // a hit of the attack; the key prompt asks for one more up to the member's max combo
    private static void hit() {
        PartyMember member = party[acting];
        // Always strikes the first standing enemy; with maxCombo 3 the hits run 1, 2, 3, each
        // after a correct prompt, and the third goes straight to AFTER.
        damage(Sprite.members()[Sprite.activeIndices()[0]], member.getAttack());
        hits++;
        timer = 10;
        if (hits < member.maxCombo && Sprite.activeCount() > 0) {
            promptType = GameUtils.randomInt(3);
            phase = PROMPT;
        } else {
            phase = AFTER;
        }
    }

    private static void chooseTarget() {
        // Both directions wrap around the target list.
        if (KeyInput.isPressed(KEY_LEFT | KEY_UP)) {
            KeyInput.reset();
            targetCursor = (targetCursor + targets.length - 1) % targets.length;
        } else if (KeyInput.isPressed(KEY_RIGHT | KEY_DOWN)) {
            KeyInput.reset();
            targetCursor = (targetCursor + 1) % targets.length;
        } else if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
            KeyInput.reset();
            Sprite.setItem(null);
            Sprite.setGoods(null);
            GameUi.skipCommandMenuOpening();
            phase = COMMAND;
        } else if (KeyInput.isPressed(KEY_FIRE)) {
            KeyInput.reset();
            GameUi.popState();
            Object target = targets[targetCursor];
            if (Sprite.item != null) {
                // A skill costs stats[5]; against an enemy it adds its power to the attack, on a
                // member it heals by its power.
                party[acting].stats[5] -= Sprite.item.cost;
                if (target instanceof Sprite) {
                    damage((Sprite) target, party[acting].getAttack() + Sprite.item.power);
                } else {
                    heal((PartyMember) target, Sprite.item.power);
                }
            } else {
                PartyMember member = (PartyMember) target;
                int hp = member.stats[3];
                // Goods act through the member, and the hp change is shown.
                member.useGoods(Sprite.goods);
                popAt(target, "+" + (member.stats[3] - hp));
            }
            Sprite.setItem(null);
            Sprite.setGoods(null);
            timer = 10;
            phase = AFTER;
        }
    }

    // power - defence, at least 1
    private static void damage(Sprite enemy, int power) {
        // Power 10 against defence params[19] = 12 still deals 1; the enemy's hp in slots[0] never
        // falls below 0.
        int amount = Math.max(1, power - enemy.params[19]);
        enemy.slots[0] = Math.max(0, enemy.slots[0] - amount);
        // the hit effect stands at the foot of the enemy's box, as it stands at an actor's feet on the map
        int[] box = targetBox(enemy);
        // The effect is centred across the box: x + width / 2, y + height.
        Effect.allocate(HIT_ANIMATION, (short) 0, (short) (box[1] + box[3] / 2), (short) (box[2] + box[4]), (short) 0, 1, false);
        popAt(enemy, "-" + amount);
    }

    private static void heal(PartyMember member, int amount) {
        int hp = member.stats[3];
        // Healing stops at the maximum in stats[2]: hp 30 with max 40 healed by 25 becomes 40 and
        // shows "+10".
        member.stats[3] = Math.min(member.stats[2], hp + amount);
        popAt(member, "+" + (member.stats[3] - hp));
    }

    // a number shown for a while over the target
    private static void popAt(Object target, String text) {
        int[] box = targetBox(target);
        popText = text;
        // The text is centred by 5 px per character, the width drawStringGlyphs is given: "+10"
        // starts 15 px left of the box centre.
        popX = box[1] + box[3] / 2 - text.length() * 5;
        popY = box[2];
        popTimer = 12;
    }

    // battle screen box of an enemy (its place among the standing ones) or of a member's card
    private static int[] targetBox(Object target) {
        // Member cards sit at boxes faceIndex * 3 + 7, so 7, 10 and 13; enemies use their place
        // among the standing ones, and boxes[0] when none matches.
        int[][] boxes = GameUi.getSpriteBoxes(GameUi.TYPE_SPRITE);
        if (target instanceof PartyMember) {
            return boxes[((PartyMember) target).faceIndex * 3 + 7];
        }
        int[] active = Sprite.activeIndices();
        for (int i = 0; i < active.length; i++) {
            if (Sprite.members()[active[i]] == target) {
                return boxes[i];
            }
        }
        return boxes[0];
    }

    // each standing enemy hits a random standing member, one every 12 frames
    private static void enemyTurn() {
        // timer starts at 0 from nextTurn, so the first enemy strikes at once and each one after
        // waits 12 frames.
        if (timer > 0) {
            timer--;
            return;
        }
        Object[] standing = Sprite.standingMembers();
        int[] active = Sprite.activeIndices();
        // The turn ends when every standing enemy has struck or no member stands.
        if (standing.length == 0 || enemyTurn >= active.length) {
            acting = -1;
            endOrNext();
            return;
        }
        Sprite enemy = Sprite.members()[active[enemyTurn++]];
        PartyMember member = (PartyMember) standing[GameUtils.randomInt(standing.length)];
        // Enemy attack params[18] minus the member's defence, at least 1; hp stops at 0.
        int amount = Math.max(1, enemy.params[18] - member.getDefense());
        member.stats[3] = Math.max(0, member.stats[3] - amount);
        popAt(member, "-" + amount);
        timer = 12;
    }

    // victory when no enemy stands, back to the title when no member stands, else the next turn
    private static void endOrNext() {
        // Victory is checked first, so a round in which both sides fall counts as won.
        if (Sprite.activeCount() == 0) {
            victory();
        } else if (Sprite.standingMembers().length == 0) {
            enterTitle();
        } else {
            phase = NEXT;
        }
    }

    // experience and gold, level-ups, the enemy beaten; the first beaten enemy rewrites note 0
    private static void victory() {
        // Every member of the party, fallen ones included, gets the full exp, and one victory can
        // raise several levels while stats[10] is at least stats[11].
        int exp = foe.params[20];
        int gold = foe.params[21];
        PartyManager.addGold(gold);
        roleIds = new int[party.length];
        results = new String[party.length][];
        for (int i = 0; i < party.length; i++) {
            PartyMember member = party[i];
            member.stats[10] += exp;
            while (member.stats[10] >= member.stats[11]) {
                member.setLevel(member.stats[8] + 1);
            }
            roleIds[i] = member.stats[9];
            results[i] = new String[]{"经验+" + exp, "金钱+" + gold};
        }
        // Only the first victory sets note 1, since later ones find it filled.
        if (skillOverrides[1] == null) {
            skillOverrides[1] = firstVictoryNote;
        }
        // Flag 256 makes save store the enemy as beaten and performAction refuse it.
        foe.setFlag(256);
        GameUi.startListSlide();
        phase = RESULT;
    }

    private static void drawBattle(Graphics g) {
        drawBackdrop(g, 0);
        // The acting member is highlighted only while the player chooses.
        GameUi.drawPartyPanels(g, party, new PartyMember[0],
                phase == COMMAND || phase == LIST || phase == TARGET ? new PartyMember[]{party[acting]} : null);
        if (phase == TARGET) {
            int[] box = targetBox(targets[targetCursor]);
            g.setColor(0xff0000);
            // A red frame 2 px outside the current target's box.
            g.drawRect(box[1] - 2, box[2] - 2, box[3] + 3, box[4] + 3);
        }
        if (phase == PROMPT) {
            GameUi.drawIconCycle(g, (byte) promptType, 120, 200);
        }
        // In battle the queue holds effects only.
        DrawQueue.clear();
        Effect.submitPool();
        DrawQueue.draw(g);
        if (popTimer > 0) {
            GameUi.drawStringGlyphs(g, popText, popX, popY, 5);
        }
        g.setColor(0);
        GameUi.paintGame(g);
        // The OPENING phase ends here in paint once the blink reports it has finished.
        if (phase == OPENING && GameUi.drawBlinkA(g, 0, 0)) {
            phase = NEXT;
        }
        if (phase == RESULT && !resultShown) {
            // Keeps drawing the slide until it reports done; updateBattle then saves.
            resultShown = GameUi.drawTwoColumnSlide(g, roleIds, results);
        }
    }
}
