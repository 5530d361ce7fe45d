/*
 * Runs the game's menu screens as a stack of numbered states. enterState pushes a state, or
 * rewinds to it, and sets up its data. updateMenu reads KeyInput for the top state only and
 * returns a command code to the caller. paintGame draws every state on the stack from bottom to
 * top, so dialogs sit over the screen below them. Every rectangle comes from box entries in sprite
 * groups loaded from "ud" and addressed by packed (group, index, frame) ids. Images from "ur" load
 * per group on request. Touch handlers turn taps into Game.dispatchAction codes using the same
 * boxes.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面状态机：菜单、列表、属性面板等的输入处理与绘制。
 */
public final class GameUi {

    /**
     * Bit masks passed to KeyInput.isPressed and KeyInput.isHeld; every key test in this class
     * goes through these seven constants.
     */
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 8;
    private static final int KEY_SOFT_LEFT = 0x1000;
    private static final int KEY_FIRE = 0x4080;
    private static final int KEY_SOFT_RIGHT = 0xa000;
    /**
     * Indexed by the image number used in spriteTable[n][0]. loadMapData sizes the array from the
     * first short of "ur". Entries stay null until loadImages fills them, and unloadImages can set
     * some back to null.
     */
    private static Image[] images;
    /**
     * One short array per sprite. For an image sprite, [0] is the image index, [1..4] the source
     * x, y, width and height, and an optional [5] the transform passed to Game.drawImage. A
     * negative [0] marks a layout box whose width and height are [4] and [5].
     */
    private static short[][] spriteTable;
    /**
     * Indexed [group][index][frame]. Each frame holds triplets of (sprite index, x offset, y
     * offset) measured from the group's centre; a packed id picks one frame.
     */
    private static short[][][][] mapCells;
    /**
     * Maps the decimal string of a packed id to that frame's box table, each row {marker, x, y,
     * width, height}. getSpriteBoxes hands out these same arrays, so callers read them but must
     * not change them.
     */
    private static Hashtable spriteBoxes;
    /** 全屏区域（240×320）。 */
    private static int[] SCREEN_BOX = {0x0, 0x0, 0x0, 0xf0, 0x140};
    /**
     * prevState is the state just left or just below; curState is the top of stateStack, or -1
     * when the stack is empty.
     */
    private static int prevState;
    private static int curState;
    /**
     * Holds up to 15 nested states; stackTop is -1 when empty. Slot i is painted before slot i+1.
     */
    private static int[] stateStack = new int[15];
    private static int stackTop = -1;
    /**
     * Scratch box shared by all drawing helpers. drawPlayerPanel, drawTimedMessage, drawListSlide
     * and others overwrite it. drawAlignedString reads it for left and right alignment, so callers
     * set it to the target box just before that call.
     */
    private static int[] currentBox = new int[5];
    /**
     * Box table of whichever group the current drawing or touch step is working on; reassigned
     * freely, so it is only valid right after it is set.
     */
    private static int[][] boxCache;
    /**
     * Sprite ids below are packed by packSpriteId; group 0 holds the title screen, its animations
     * and the help and loading layouts.
     */
    private static int bgBoxId = packSpriteId(0, 0, 0);
    private static int titleBoxId = packSpriteId(0, 2, 0);
    private static int transitionId = packSpriteId(0, 3, 0);
    private static int transitionIdAlt = packSpriteId(0, 3, 1);
    private static int leftArrowId = packSpriteId(0, 4, 0);
    private static int rightArrowId = packSpriteId(0, 5, 0);
    private static int introBoxId = packSpriteId(0, 6, 0);
    private static int helpBoxId = packSpriteId(0, 9, 0);
    /**
     * Only the length (seven) is read: it bounds menuCursor, and the confirm switch in updateMenu
     * follows this order. The title paint shows label sprites, not these strings.
     */
    private static String[] menuItems = {"新游戏", "继续游戏", "更多游戏", "声音 开", "帮助", "关于", "退出"};
    /**
     * Title cursor, 0..6, wrapping at both ends.
     */
    private static int menuCursor;
    /**
     * showHelp and showExitConfirm also serve the system menu, state 10. updateMenu tests the
     * title flags in the order exit confirm, about, help, no-save, and only the first set flag
     * takes input.
     */
    private static boolean showHelp;
    private static boolean showAbout;
    private static boolean showExitConfirm;
    /**
     * Set when "continue" is picked without Game.hasSave; cleared by soft-right.
     */
    private static boolean showNoSave;
    /**
     * Loaded on entering state 1 and released by popState when state 1 is left; exitImage replaces
     * the text exit prompt when present.
     */
    private static Image titleImage = null;
    private static Image exitImage = null;
    /**
     * Frame of the intro animation in introBoxId's group; frozen at the last frame once the intro
     * ends.
     */
    private static int introTimer;
    private static int titleFrame;
    /**
     * True from enterState(1) until the intro reaches its last frame; while true, updateMenu
     * ignores keys and paint draws only the intro.
     */
    private static boolean introActive;
    /**
     * Shared frame counter for both title arrows, wrapping by the frame count of leftArrowId's
     * group.
     */
    private static int logoFrame;
    /**
     * Frames of group (0, 7). The box table of frame 0 gives drawHelpScreen its title, frame, text
     * area and up and down arrow boxes.
     */
    private static final int BTN_BACK = packSpriteId(0, 7, 0);
    private static final int BTN_UP = packSpriteId(0, 7, 1);
    private static final int BTN_DOWN = packSpriteId(0, 7, 2);
    /**
     * Vertical text offset, always 0 or negative; reset to 0 each time help or about opens.
     */
    private static int helpScroll;
    /**
     * Group 1 ids cover the character menu and its sub-screens. Rows draw menuRowBase + row and
     * portraits draw menuIconBase + stats[9].
     */
    private static int menuBoxId = packSpriteId(1, 0, 0);
    private static int menuLeftId = packSpriteId(1, 0, 1);
    private static int menuRowBase = packSpriteId(1, 0, 2);
    private static int menuTitleId = packSpriteId(1, 0, 8);
    private static int menuLabelId = packSpriteId(1, 0, 9);
    private static int menuValueId = packSpriteId(1, 0, 10);
    private static int menuStatId = packSpriteId(1, 0, 11);
    private static int menuIconBase = packSpriteId(1, 0, 12);
    /**
     * Cursor animation played once each time the character menu cursor moves; menuAnimFrame stops
     * at its last frame.
     */
    private static int menuCursorBase = packSpriteId(1, 8, 0);
    /**
     * Cursor icon drawn over the picked party panel in state 2 and at the centre of the skill tree
     * view.
     */
    private static int menuCursorIcon = packSpriteId(1, 9, 0);
    /**
     * Layout groups of the sub-screens. Each is drawn and hit-tested around the centre of box 10
     * of menuBoxId.
     */
    private static int equipScreenId = packSpriteId(1, 1, 0);
    private static int goodsScreenId = packSpriteId(1, 2, 0);
    private static int skillScreenId = packSpriteId(1, 3, 0);
    private static int treeScreenId = packSpriteId(1, 4, 0);
    private static int notesScreenId = packSpriteId(1, 5, 0);
    private static int attributeScreenId = packSpriteId(1, 7, 0);
    /**
     * Marks drawn next to a panel row when the previewed equipment raises (markGood) or lowers
     * (markBad) that value.
     */
    private static int markGood = packSpriteId(1, 10, 0);
    private static int markBad = packSpriteId(1, 10, 1);
    /**
     * Trade layout: tradeSlot holds the list, columns and scroll bar; tradeDetailSlot holds the
     * quantity panel.
     */
    private static int tradeSlot = packSpriteId(1, 6, 0);
    private static int tradeDetailSlot = packSpriteId(1, 6, 4);
    private static int mainMenuBox = packSpriteId(0, 1, 0);
    /**
     * Only its length is read: it sets the five rows drawn in state 2 and the count given to the
     * menu cursor.
     */
    private static final int[] CHARACTER_MENU_ORDER = {5, 0, 1, 3, 4};
    /**
     * Simple cursor from resetCursor: [0] current row, [1] row count, [2] direction (0 left/right,
     * 1 up/down).
     */
    private static byte[] menuCursorState = new byte[3];
    /**
     * Maps a character-menu row to its action. Actions 0..3 first ask for a party member; action 4
     * opens state 20 directly.
     */
    private static final byte[] CHARACTER_MENU_ACTIONS = {0, 1, 2, 3, 4};
    /** 队伍选择光标 */
    private static byte[] partyCursorState = new byte[3];
    /** 是否正在选择队伍成员。 */
    private static boolean partySelectActive;
    /**
     * Current frame of menuCursorBase's group; reset to 0 on each cursor move.
     */
    private static byte menuAnimFrame;
    /**
     * Simple cursor over two equipment slots, moved with up and down. [0] is the slot passed to
     * getEquipmentByType, getEquipment and unequip.
     */
    private static byte[] equipCursorState = new byte[3];
    /** 装备槽位名称前缀。 */
    private static final String[] EQUIP_SLOT_LABELS = {"", ""};
    /**
     * Paged cursor (setPaging layout) over equipLabels. Index 0 is the unequip row; index n is
     * inventoryItems[n-1].
     */
    private static byte[] equipSlotState = new byte[9];
    /**
     * Candidate labels, one longer than inventoryItems because row 0 is the unequip entry.
     */
    private static String[] equipLabels;
    /**
     * False while choosing a slot, true while choosing from the candidate list.
     */
    private static boolean equipActive;
    /**
     * Equipment whose description and stat marks are shown. null shows no description and compares
     * as all-zero values.
     */
    private static Equipment equipPreview;
    /**
     * Vertical offset for the auto-scrolling description boxes. Each paint lowers it by 2, and it
     * jumps back to the box height once the text has left the top.
     */
    private static short scrollX = 0;
    /**
     * Goods whose description state 21 shows and which confirm passes to player.useGoods; null
     * when the list is empty.
     */
    private static Goods selectedItem;
    /** 重新分页时暂存当前行。 */
    private static byte savedCursor = -1;
    /**
     * Skill whose description state 16 shows; refreshed on every cursor move.
     */
    private static Item selectedSkill;
    /**
     * Paged cursor over skillNames and skillDescs in state 20.
     */
    private static byte[] skillCursorState = new byte[9];
    private static String[] skillNames;
    private static String[] skillDescs;
    /**
     * Paged cursor shared by the name, price and count columns, so all three scroll and highlight
     * together.
     */
    private static byte[] tradeCursorRow = new byte[9];
    private static String[] tradeNames;
    private static String[] tradePrices;
    private static String[] tradeCounts;
    /**
     * Caption of the trade screen: the shop name when buying from a shop, otherwise the fixed sell
     * caption.
     */
    private static String tradeHeader;
    /**
     * Rebuilt by loadTradeList: shop stock when buying, or the party's goods followed by its
     * equipment when selling.
     */
    private static InventoryItem[] tradeList;
    /**
     * True while the quantity panel is open. Left and right then change tradeCount, and fire
     * applies the trade.
     */
    private static boolean tradeActive;
    /**
     * Units chosen in the quantity panel; reset to 0 when the panel opens.
     */
    private static int tradeCount;
    /**
     * Running price of tradeCount units: full price each when buying, half price (integer
     * division) each when selling.
     */
    private static int tradeTotal;
    /**
     * Public mode switch read by loadTradeList and every trade update. True buys from shop
     * Game.tradeIndex; false sells the party's own items.
     */
    public static boolean tradeView;
    /**
     * Index into tradeList of the item in the quantity panel, fixed when the panel opens.
     */
    private static int tradeIndex;
    /**
     * Adding the member's stats[9] picks the tree layout group; the box table of that group gives
     * the node rectangles.
     */
    private static final int treeSpriteBase = packSpriteId(1, 4, 1);
    /** 未解锁格子的精灵 ID。 */
    private static final int lockedNodeId = packSpriteId(1, 4, 4);
    /** 已解锁格子的精灵 ID。 */
    private static final int unlockedNodeId = packSpriteId(1, 4, 5);
    /**
     * Centre of the selected node in tree layout coordinates; drawSkillTree translates the view so
     * this point lands in the middle.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Packed id of the tree layout drawn behind the nodes.
     */
    private static int treeSpriteId;
    /**
     * Node number passed to SkillTree; also the row of treeNodeBoxes.
     */
    private static int treeCursor;
    /**
     * The member's SkillTree; updateSkillTree changes it directly.
     */
    private static SkillTree skillTree;
    /**
     * Text from SkillTree.describe for the selected node, refreshed whenever the cursor moves.
     */
    private static String treeHint;
    /**
     * Box table of the tree layout; row n is node n's rectangle.
     */
    private static int[][] treeNodeBoxes;
    /**
     * Set when the member's stats[10] cannot pay for a node. updateSkillTree ignores input until
     * drawSkillTree's timed message ends and clears it.
     */
    private static boolean treeError;
    /** 载入进度动画的精灵 ID。 */
    private static final int animCount = packSpriteId(0, 8, 0);
    /**
     * animIndex is the frame of the loading animation, wrapping by its frame count; loadPercent
     * keeps the last Game.loadProgress drawn.
     */
    private static int animIndex;
    private static int loadPercent;
    /**
     * Public layouts of groups 3 and 5. TYPE_SPRITE's boxes place the battle screen: boxes from 0
     * hold active actors, slot*3+7 to slot*3+9 hold the card, HP bar and MP bar, slot*2+27 and +28
     * hold the numbers, 25 anchors the command menu and 26 anchors the list.
     */
    public static final int TYPE_SCREEN = packSpriteId(3, 0, 0);
    public static final int TYPE_DIALOG = packSpriteId(3, 0, 1);
    public static final int TYPE_LIST = packSpriteId(3, 1, 0);
    public static final int TYPE_HUD = packSpriteId(3, 2, 0);
    public static final int TYPE_MASK = packSpriteId(3, 3, 0);
    public static final int TYPE_SPRITE = packSpriteId(5, 0, 0);
    /**
     * Frame sprite drawn behind each battle card.
     */
    private static int cardFrame = packSpriteId(5, 0, 1);
    /** HP 条底层精灵 ID。 */
    private static int hpBarBack = packSpriteId(5, 0, 2);
    /** MP 条底层精灵 ID。 */
    private static int mpBarBack = packSpriteId(5, 0, 3);
    /** HP 条填充精灵 ID。 */
    private static int hpBarFill = packSpriteId(5, 0, 4);
    /** MP 条填充精灵 ID。 */
    private static int mpBarFill = packSpriteId(5, 0, 5);
    /**
     * Ever-increasing tick; its remainder by the frame count of partyFrameBase's group picks the
     * overlay frame for waiting members.
     */
    private static int spriteTick;
    private static int blinkFramesA = packSpriteId(5, 13, 0);
    private static int blinkFramesB = packSpriteId(5, 14, 0);
    private static int blinkFramesC = packSpriteId(5, 15, 0);
    /**
     * Frame index shared by all three blink animations, so starting one resumes from wherever the
     * last one stopped.
     */
    private static int blinkIndex;
    /**
     * Looping overlay drawn on the cards of members passed as waiting to drawPartyPanels.
     */
    private static int partyFrameBase = packSpriteId(5, 16, 0);
    /**
     * Four-direction menu: frames 0..n of this group are its opening animation.
     */
    private static int commandMenuId = packSpriteId(5, 2, 0);
    public static final int TYPE_MAP = packSpriteId(5, 1, 0);
    /**
     * List frame whose frames double as the open and close animation of states 6 and 7;
     * scrollIndex picks the frame.
     */
    private static int battleListId = packSpriteId(5, 3, 0);
    /**
     * iconAnimA animates the selected command slot; iconFrameB + i and + i + 4 are slot i's normal
     * and selected icons.
     */
    private static int iconAnimA = packSpriteId(5, 7, 0);
    private static int iconFrameA = packSpriteId(5, 8, 0);
    private static int iconFrameB = packSpriteId(5, 9, 0);
    private static int iconTypeA = packSpriteId(5, 10, 0);
    private static int iconTypeB = packSpriteId(5, 11, 0);
    private static int iconTypeC = packSpriteId(5, 12, 0);
    /** 提示消息框精灵 ID。 */
    private static int messageBoxId = packSpriteId(5, 26, 0);
    /**
     * Simple cursor with count 4; the direction keys set [0] directly to slots 0..3.
     */
    private static byte[] commandSlot = new byte[3];
    /**
     * Maps a slot to an action: slot 0 → action 0 → return 12, slot 1 → action 3 → 15, slot 2 →
     * action 1 → 14, slot 3 → action 4 → 16.
     */
    private static final byte[] COMMAND_ACTION_FOR_SLOT = {0, 3, 1, 4};
    /**
     * Opening animation frame. updateMenu reads no keys in state 5 until it reaches the last
     * frame.
     */
    private static int commandMenuFrame;
    /**
     * Advances only while the selected slot is drawn, so the selected icon loops at paint rate.
     */
    private static int commandIconFrame = 0;
    /**
     * Yes/no dialog layout: box 0 is the question area, boxes 1 and 2 the two buttons.
     */
    private static final int confirmBoxId = packSpriteId(5, 5, 0);
    /**
     * Left/right cursor over yesNoLabels; row 0 is yes.
     */
    private static byte[] yesNoCursor = new byte[3];
    private static String[] yesNoLabels = {"是", "否"};
    /**
     * Opening and closing flags for the state 7 list animation; while either is set, updates step
     * scrollIndex and ignore the cursor.
     */
    private static boolean itemScrollUp;
    private static boolean itemScrollDown;
    /**
     * Paged cursor over itemNames. State 7 pages by 4, while states entered through loadItemList
     * page by 5.
     */
    private static byte[] itemCursorState = new byte[9];
    /**
     * Labels "name x quantity", parallel to itemList.
     */
    private static String[] itemNames;
    private static Goods[] itemList;
    /**
     * Frame count of battleListId's group, captured when state 7 opens; bounds the closing
     * animation.
     */
    private static int itemCount;
    /**
     * Rows of the system menu; row 1 is drawn with the live sound state instead of its own text.
     */
    private static final String[] mainMenuLabels = {"继续游戏", "声音", "帮助", "返回主菜单"};
    private static byte[] mainMenuCursor = new byte[3];
    /**
     * Frame of battleListId. Opening counts down from the last frame to 0; closing counts up to
     * the last.
     */
    private static int scrollIndex;
    /**
     * Active party roles read when state 2 opens; parallel to panel boxes 6 onward of menuBoxId.
     */
    private static PartyMember[] partyMembers;
    /**
     * Opening and closing flags for the state 6 list animation.
     */
    private static boolean skillScrollUp;
    private static boolean skillScrollDown;
    /**
     * Member that sub-screens and item or skill use act on; set on confirming a member in state 2
     * or through setPlayer.
     */
    private static PartyMember player;
    /**
     * Equipment of the current slot's type that the player can wear; rebuilt by loadEquipList.
     */
    private static Equipment[] inventoryItems;
    /**
     * Paged cursor over listNames, shared by state 6 (4 per page) and state 16 (5 per page).
     */
    private static byte[] listCursorState = new byte[9];
    private static String[] listNames;
    /**
     * Skills from player.getItems(). State 6 lists null entries as dashes.
     */
    private static Item[] skillList;
    private static int skillCount;
    /**
     * Set when player.canUse rejects a skill. The state 6 update then does nothing until the
     * paint's timed message clears it.
     */
    private static boolean lowPowerFlag;
    /** 标记当前选择没有可用目标。 */
    private static boolean noTargetFlag;
    /**
     * Description drawn in the battle list, rebuilt every paint from the cursor row.
     */
    private static String itemDesc;
    /**
     * Phase shared by all three icon types in drawIconCycle; each call advances it.
     */
    private static int iconPhase;
    /**
     * listBoxNormal and listBoxSelected are drawn by drawListSlide over the box of each listBoxId
     * frame.
     */
    private static int listBoxNormal = packSpriteId(5, 17, 0);
    private static int listBoxSelected = packSpriteId(5, 18, 0);
    private static int listBoxId = packSpriteId(5, 19, 0);
    /** 提示框出现动画。 */
    private static int listSlideIn = packSpriteId(5, 20, 0);
    /** 提示框消失动画。 */
    private static int listSlideOut = packSpriteId(5, 21, 0);
    /** 提示框停留帧。 */
    private static int listSlideHold = packSpriteId(5, 22, 0);
    /**
     * Layout of one entry in drawTwoColumnSlide: box 0 background, 1 portrait, 2 and 3 the two
     * text lines.
     */
    private static int detailBoxId = packSpriteId(5, 22, 1);
    /**
     * Frame index for both drawListSlide and the in and out phases of drawTwoColumnSlide.
     */
    private static int listIndex;
    /**
     * Calls spent in the hold phase; the 11th switches to the out phase.
     */
    private static int listHoldTicks;
    /**
     * listSliding marks the in phase and listHolding the out phase; with both false the slide is
     * holding.
     */
    private static boolean listSliding;
    private static boolean listHolding;
    /**
     * Banner frames: bannerBoxA's frames place the box, and bannerBoxB or bannerBoxC is drawn
     * inside it.
     */
    private static final int bannerBoxA = packSpriteId(5, 23, 0);
    private static final int bannerBoxB = packSpriteId(5, 24, 0);
    private static final int bannerBoxC = packSpriteId(5, 25, 0);
    /**
     * Frame of bannerBoxA, wrapped to 0 after the last frame.
     */
    private static int pageCounter;
    /**
     * Shared by every timed message; raising a message sets it to 0 so the message shows its full
     * length.
     */
    private static int messageTimer;
    /**
     * Title artwork: titleBackId's box 0 holds titleTextAId and box 1 holds titleTextBId.
     */
    private static final int titleBackId = packSpriteId(1, 12, 0);
    private static final int titleTextAId = packSpriteId(1, 12, 1);
    private static final int titleTextBId = packSpriteId(1, 12, 2);
    /**
     * One glyph group per font number 0..6; the frame within a group is the character's position
     * in hexChars.
     */
    private static final int glyphBase0 = packSpriteId(6, 0, 0);
    private static final int glyphBase1 = packSpriteId(6, 1, 0);
    private static final int glyphBase2 = packSpriteId(6, 2, 0);
    private static final int glyphBase3 = packSpriteId(6, 3, 0);
    private static final int glyphBase4 = packSpriteId(6, 4, 0);
    private static final int glyphBase5 = packSpriteId(6, 5, 0);
    private static final int glyphBase6 = packSpriteId(6, 6, 0);
    /**
     * Characters that have glyph sprites, in glyph frame order.
     */
    private static final char[] hexChars;
    private static final int[][] charMetrics;
    /**
     * Frames 0..3 of these groups are the four corners and 4 and 5 the horizontal and vertical
     * edge tiles.
     */
    private static final int boxFrameA = packSpriteId(7, 0, 0);
    private static final int boxFrameB = packSpriteId(7, 1, 0);
    /** 方框边框线的精灵尺寸参数。 */
    private static final int[][] frameMetrics;
    /**
     * Touch rectangles given as left, top, right, bottom, the same form the scroll-bar hit tests
     * build.
     */
    private static int[] clickRectExit = {0, 300, 30, 320};
    private static int[] clickRectBack = {210, 300, 240, 320};
    private static int[] clickRectUp = {10, 280, 50, 300};
    private static int[] clickRectDown = {200, 280, 230, 300};
    /**
     * Whole 240×320 screen, so any touch on the screen matches it.
     */
    private static int[] clickRectAll = {0, 0, 240, 320};

    static {
        String[] labels = {"整理装备", "查看技能", "查看物品"};
        iconPhase = 0;
        hexChars = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '+', '-'
        };
        // 每个字符集的 {charWidth, charHeight}
        charMetrics = new int[][]{
                {0x7, 0x7},
                {0x5, 0x7},
                {0x7, 0xa},
                {0x4, 0x5},
                {0x4, 0x5},
                {0xa, 0xe},
                {0xa, 0xe}
        };
        // 边框尺寸：{cornerW, cornerH, stepX, edgeH, edgeW, stepY}
        frameMetrics = new int[][]{
                {0x4, 0x4, 0x1c, 0x3, 0x3, 0x16},
                {0x3, 0x3, 0x1d, 0x3, 0x3, 0xd}
        };
    }

    /**
     * 初始化分页光标
     */
    private static void setPaging(byte[] cursor, int count, int perPage, int extra1, int extra2) {
        cursor[0] = 0;  // row in page
        cursor[8] = 0;  // sub-offset
        cursor[1] = 0;  // page index
        // Ceiling division: 7 items at 4 per page gives 1, then 2 once the remainder bumps it.
        // Pages, page size and remainder are all stored as bytes, so counts must stay within byte
        // range.
        byte pages = (byte) (count / perPage);
        if (count % perPage != 0) pages++;
        cursor[2] = pages;              // total pages
        cursor[3] = (byte) perPage;     // per-page count
        byte rest = (byte) (count % perPage);
        // A full last page stores perPage instead of 0. 8 items at 4 per page gives remainder 4,
        // and getCursorPageSize returns (2-1)*4+4 = 8. An empty list keeps 0 pages and remainder
        // 0.
        if (count != 0 && count % perPage == 0) rest = cursor[3];
        cursor[4] = rest;    // last page remainder
        cursor[5] = -1;
        cursor[6] = 1;
        cursor[7] = 1;
    }

    /**
     * 计算分页后的项目总数
     */
    private static int getCursorPageSize(byte[] a) {
        // Zero pages means an empty list. Otherwise the count is rebuilt: 2 pages, 4 per page,
        // remainder 3 gives 7.
        if (a[2] == 0) return 0;
        return (a[2] - 1) * a[3] + a[4];
    }

    /**
     * 处理分页光标的上下移动 / 确认 / 取消；越过首尾时循环
     */
    private static int moveCursor(byte[] a) {
        // Moving down past the bottom row scrolls the window by one item, not a page. With 7 items
        // at 4 per page, down from index 3 (row 3, page 0, offset 0) gives row 3, page 1, offset
        // -3. That is index 4, with items 1..4 visible.
        if (KeyInput.isPressed(KEY_DOWN)) {
            if (a[2] > 0) {
                a[0]++;
                // Past the last item the cursor wraps to the first, with page and offset reset so
                // the window starts at the top.
                if (getCursorIndex(a) > getCursorPageSize(a) - 1) {
                    a[0] = 0;
                    a[1] = 0;
                    a[8] = 0;
                } else if (a[0] > a[3] - 1) {
                    a[0] = (byte) (a[3] - 1);
                    a[8]++;
                    // Within a page the offset runs from -(perPage-1) to 0. When it would go
                    // positive, the page advances and the offset drops back so the index stays
                    // continuous: next down from index 4 is offset -2, index 5.
                    if (a[8] > 0) {
                        a[1]++;
                        a[8] = (byte) (-a[3] + 1);
                    }
                }
            }
            // Returns -3 for any up or down press, even on an empty list where nothing moves.
            return -3;
        } else if (KeyInput.isPressed(KEY_UP)) {
            if (a[2] > 0) {
                a[0]--;
                // Moving up from the first item wraps to the last. With 7 items at 4 per page:
                // page 1, row 3, offset 6-4-4*... = -1, so index 4+3-1 = 6 with items 3..6
                // visible.
                if (getCursorIndex(a) < 0) {
                    a[1] = (byte) (a[2] - 1);
                    // With a single page the row goes straight to the last item (remainder - 1),
                    // and no offset is needed.
                    if (a[2] == 1) {
                        a[0] = (byte) ((a[1] == a[2] - 1 ? a[4] : a[3]) - 1);
                        a[8] = 0;
                    } else {
                        a[0] = (byte) (a[3] - 1);
                        a[8] = (byte) (getCursorPageSize(a) - 1 - a[3] * a[1] - a[0]);
                    }
                } else if (a[0] < 0) {
                    a[0]++;
                    a[8]--;
                    if (a[8] <= -a[3]) {
                        a[1]--;
                        a[8] = 0;
                    }
                }
            }
            return -3;
        } else if (KeyInput.isPressed(KEY_FIRE)) {
            return -1;
        } else {
            if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                return -2;
            }
            return 0;
        }
    }

    /**
     * 分页光标当前指向的项目序号
     */
    private static int getCursorIndex(byte[] c) {
        // Item index from page, row and window offset: page 1, 4 per page, row 3, offset -3 gives
        // 4.
        return c[1] * c[3] + c[0] + c[8];
    }

    /**
     * 渲染分页列表的当前页（选中行红色）
     */
    private static void drawItemList(Graphics g, byte[] cursorState, String[] labels, int[][] rowBoxes, int x, int y, int w, int h, int selColor, int normalColor, int padX, int padY, boolean highlight) {
        // An empty list draws nothing. Row i shows item page*perPage + offset + i, matching
        // moveCursor's scrolling window, and the loop stops at the first row past the item count.
        if (cursorState[2] <= 0) return;
        int p0 = cursorState[1];
        int p1 = cursorState[3];
        g.setFont(Fonts.font);
        int j;
        for (int i = 0; i < cursorState[3]; i++) {
            if ((j = p1 * p0 + cursorState[8] + i) >= getCursorPageSize(cursorState)) break;
            // Only the cursor row is recoloured, and only when highlight is set. Passing -1 as
            // normalColor keeps the current colour for the other rows.
            if (i == cursorState[0] && highlight) {
                g.setColor(0xff0000);
            } else if (normalColor != -1) {
                g.setColor(normalColor);
            }
            // Text is centred horizontally in rowBoxes[i] and vertically by font height, so
            // rowBoxes needs at least perPage entries.
            int textY = rowBoxes[i][2] + (rowBoxes[i][4] - g.getFont().getHeight()) / 2;
            int textX = rowBoxes[i][1] + rowBoxes[i][3] / 2;
            g.drawString(labels[j], textX, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 渲染带滚动块的 box（黑底白框）
     */
    private static final void drawBoxWithBar(Graphics g, int barCount, int progress, int[] box) {
        drawBoxWithBar(g, barCount, progress, box, 0x0, 0xffffff);
    }

    /**
     * 渲染带滚动块的 box
     */
    private static final void drawBoxWithBar(Graphics g, int barCount, int progress, int[] box, int fill, int stroke) {
        // Fills and outlines the box before the thumb, so the thumb is drawn in the stroke colour
        // over the fill.
        fillBox(g, box, fill);
        drawBox(g, box, stroke);
        if (barCount <= 0) return;
        int x = box[1];
        int y = box[2];
        // The thumb is box height / barCount tall and sits progress/barCount of the way down. Box
        // height 60, 5 items, index 2 gives a 12-pixel thumb at y+24. A count of 1 fills the whole
        // box; 0 or less draws no thumb.
        if (barCount != 1) y += progress * box[4] / barCount;
        int h = box[4] / barCount;
        fillRect(g, x, y, box[3], h, stroke);
    }

    /**
     * 重置一个简单列表光标（当前项 / 项数 / 方向：0=左右，1=上下）
     */
    private static void resetCursor(byte[] rowState, int count, int direction) {
        // [0] current row, [1] row count, [2] direction: 0 for left/right, 1 for up/down.
        rowState[0] = 0;
        rowState[1] = (byte) count;
        rowState[2] = (byte) direction;
    }

    /**
     * 处理简单列表光标的移动（循环）与确认 / 取消
     */
    private static int handleListInput(byte[] cursor) {
        int returnValue = 0;
        // Movement is skipped when the count is 0. Both ends wrap: with 3 rows, up from 0 goes to
        // 2 and down from 2 goes to 0.
        if (cursor[1] > 0) {
            if (cursor[2] == 0 && KeyInput.isPressed(KEY_LEFT) || cursor[2] == 1 && KeyInput.isPressed(KEY_UP)) {
                cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
                returnValue = -3;
            }
            if (cursor[2] == 0 && KeyInput.isPressed(KEY_RIGHT) || cursor[2] == 1 && KeyInput.isPressed(KEY_DOWN)) {
                cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
                returnValue = -3;
            }
        }
        // A confirm or cancel overrides a movement result from the same call. Here soft-left
        // confirms as well as fire, which moveCursor does not allow.
        if (KeyInput.isPressed(KEY_FIRE) | KeyInput.isPressed(KEY_SOFT_LEFT)) {
            returnValue = -1;
        } else if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
            returnValue = -2;
        }
        return returnValue;
    }

    /**
     * 读取 ud 精灵数据，并构造各精灵组的 box 表
     */
    public static void loadMapData() {
        DataInputStream dataInputStream;
        try {
            // "ud" holds the sprite table, then the group/index/frame arrays; every array is
            // preceded by its length as a short.
            dataInputStream = Game.openStream("ud");
            spriteTable = new short[dataInputStream.readShort()][];
            for (int i = 0; i < spriteTable.length; i++) {
                spriteTable[i] = new short[dataInputStream.readShort()];
                int j = 0;
                while (j < spriteTable[i].length) {
                    spriteTable[i][j] = dataInputStream.readShort();
                    j++;
                }
            }
            mapCells = new short[dataInputStream.readShort()][][][];
            for (int i = 0; i < mapCells.length; i++) {
                mapCells[i] = new short[dataInputStream.readShort()][][];
                for (int j = 0; j < mapCells[i].length; j++) {
                    mapCells[i][j] = new short[dataInputStream.readShort()][];
                    for (int k = 0; k < mapCells[i][j].length; k++) {
                        mapCells[i][j][k] = new short[dataInputStream.readShort()];
                        for (int p = 0; p < mapCells[i][j][k].length; p++) {
                            mapCells[i][j][k][p] = dataInputStream.readShort();
                        }
                    }
                }
            }
            dataInputStream.close();
            // Only the first short of "ur" is read here, to size images; image bytes load later
            // through loadImages.
            dataInputStream = Game.openStream("ur");
            images = new Image[dataInputStream.readShort()];
            dataInputStream.close();
        } catch (Exception e) {
        }
        // Empties the state stack so the first enterState pushes into slot 0.
        curState = -1;
        prevState = -1;
        for (int i1 = stateStack.length - 1; i1 >= 0; i1--) {
            stateStack[i1] = -1;
        }
        spriteBoxes = new Hashtable();
        Hashtable spritesWithBoxes = new Hashtable();
        // Sprites with a negative [0] are layout boxes, keyed by index so frames can be scanned
        // for them.
        for (int i = 0; i < spriteTable.length; i++) {
            if (spriteTable[i][0] < 0) {
                spritesWithBoxes.put(String.valueOf(i), spriteTable[i]);
            }
        }
        if (spritesWithBoxes.size() != 0) {
            for (int i = 0; i < mapCells.length; i++) {
                for (int j = 0; j < mapCells[i].length; j++) {
                    for (int k = 0; k < mapCells[i][j].length; k++) {
                        Vector boxEntries = new Vector();
                        // A frame is a list of (sprite, x, y) triplets.
                        int size = mapCells[i][j][k].length / 3;
                        if (size == 0) {
                            size = 1;
                        }
                        for (int p = 0; p < size; p++) {
                            String boxKey = String.valueOf(mapCells[i][j][k][p * 3]);
                            if (spritesWithBoxes.containsKey(boxKey)) {
                                short[] boxMeta = (short[]) spritesWithBoxes.get(boxKey);
                                int n1 = boxMeta[0];
                                short n2 = boxMeta[4];
                                short n3 = boxMeta[5];
                                // Stores each box in screen coordinates as if the group were
                                // centred at (120, 160), the middle of the screen. A 40×20 box at
                                // offset (10, -5) becomes x = 10-20+120 = 110 and y = -5-10+160 =
                                // 145. [0] keeps the sprite's negative marker.
                                short n4 = mapCells[i][j][k][p * 3 + 1];
                                short n5 = mapCells[i][j][k][p * 3 + 2];
                                boxEntries.addElement(new int[]{
                                        n1, n4 - (n2 >> 1) + 120, n5 - (n3 >> 1) + 160, n2, n3});
                            }
                        }
                        if (boxEntries.size() != 0) {
                            int[][] cachedBoxes = new int[boxEntries.size()][5];
                            int vecIndex = 0;
                            int boxIndex = 0;
                            while (boxIndex < cachedBoxes.length) {
                                cachedBoxes[boxIndex] = (int[]) boxEntries.elementAt(vecIndex);
                                boxIndex++;
                                vecIndex++;
                            }
                            // The key equals packSpriteId(i, j, k), so any packed id can be looked
                            // up. Frames with no box sprites get no entry, and getSpriteBoxes
                            // returns null for them.
                            spriteBoxes.put(String.valueOf(i << 16 | j << 8 | k), cachedBoxes);
                        }
                    }
                }
            }
        }
    }

    /**
     * 载入所有精灵用到的图像
     */
    public static void resetGame() {
        // -1 for group and index means every group.
        preloadImages(-1, -1, -1);
    }

    /**
     * 从图像包中读取指定或全部图像
     *
     * @param entry    资源包文件名（ur）
     * @param filter   为 null 时加载全部；否则仅加载列出的图像序号
     */
    private static void loadImages(String entry, int[] filter) {
        DataInputStream dataInputStream;
        try {
            dataInputStream = Game.openStream(entry);
            dataInputStream.readShort();  // skip first short (header)
            int i = dataInputStream.readShort();  // image count
            // Each entry is an image index (short), a byte length (int) and the image bytes; the
            // short read just before is the number of entries.
            for (int j = 0; j < i; j++) {
                int k = dataInputStream.readShort();
                int n = dataInputStream.readInt();
                boolean shouldLoad = false;
                if (filter != null) {
                    for (int f = 0; f < filter.length; f++) {
                        if (filter[f] == k) {
                            shouldLoad = true;
                            break;
                        }
                    }
                } else {
                    shouldLoad = true;
                }
                // The test reduces to "requested and still null", so images already loaded are
                // skipped. Skipped bytes are passed over with skip so the next entry lines up.
                if (shouldLoad && (!shouldLoad || images[k] == null)) {
                    byte[] imgBytes = new byte[n];
                    dataInputStream.readFully(imgBytes);
                    images[k] = Image.createImage(imgBytes, 0, imgBytes.length);
                } else {
                    dataInputStream.skip(n);
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * 收集指定分组（-1 表示全部）下尚未载入的图像并批量载入
     */
    private static void preloadImages(int a, int b, int c) {
        Vector vecImages = new Vector();
        // Group a and index b select what to scan, -1 meaning all; every frame of the selected
        // groups is scanned.
        for (int k = 0; k < mapCells.length; k++) {
            if (k == a || a == -1) {
                short[][][] layerShort = mapCells[k];
                for (int levelIdx = 0; levelIdx < layerShort.length; levelIdx++) {
                    if (levelIdx == b || b == -1) {
                        short[][] chapterShort = layerShort[levelIdx];
                        for (int chapterInner = 0; chapterInner < chapterShort.length; chapterInner++) {
                            short[] units = chapterShort[chapterInner];
                            for (int m = 0; m < units.length; m += 3) {
                                short spriteIdx = units[m];
                                short imageIdx;
                                // Box sprites have no image. An image used by several sprites is
                                // added more than once, but loadImages only tests whether an id is
                                // in the filter, so it still loads once.
                                if ((imageIdx = spriteTable[spriteIdx][0]) >= 0 && images[imageIdx] == null) {
                                    vecImages.addElement(new int[]{imageIdx});
                                }
                            }
                        }
                    }
                }
            }
        }
        int[] imageIds = new int[vecImages.size()];
        for (int r1 = 0; r1 < imageIds.length; r1++) {
            imageIds[r1] = ((int[]) vecImages.elementAt(r1))[0];
        }
        loadImages("ur", imageIds);
    }

    /**
     * 精灵序列的帧数
     */
    private static int countSprites(int spriteKey) {
        // Frame count for the group and index of a packed id. The frame byte is ignored, so
        // packSpriteId(0, 6, 3) and packSpriteId(0, 6, 0) give the same count.
        return mapCells[spriteKey >> 16 & 0xff][spriteKey >> 8 & 0xff].length;
    }

    /**
     * 获取指定精灵组的 box 表
     */
    public static int[][] getSpriteBoxes(int spriteKey) {
        // Returns null for ids with no box entries, and the shared cached array otherwise.
        return (int[][]) spriteBoxes.get(String.valueOf(spriteKey));
    }

    /**
     * 获取以指定中心点平移后的 box 表
     */
    private static int[][] getSpriteBoxesAt(int spriteKey, int anchorX, int anchorY) {
        // Stored boxes assume the group is centred at (120, 160). Adding anchor-120 and anchor-160
        // moves them to a group drawn at (anchorX, anchorY). The result is new arrays, and slot 0
        // of each row stays 0 rather than the marker.
        int[][] boxes = (int[][]) spriteBoxes.get(String.valueOf(spriteKey));
        int[][] result = new int[boxes.length][5];
        for (int i = 0; i < result.length; i++) {
            result[i][1] = boxes[i][1] + (anchorX - 120);
            result[i][2] = boxes[i][2] + (anchorY - 160);
            result[i][3] = boxes[i][3];
            result[i][4] = boxes[i][4];
        }
        return result;
    }

    /**
     * 以 (cx, cy) 为中心绘制一个精灵组
     */
    private static void drawSpriteGroup(Graphics g, int spriteKey, int cx, int cy) {
        // The frame is walked as (sprite, x, y) triplets; j always advances by three per sprite.
        short[] group = mapCells[spriteKey >> 16 & 0xff][spriteKey >> 8 & 0xff][spriteKey & 0xff];
        int j = 0;
        int k = group.length;
        while (j < k) {
            short spriteIdx = group[j++];
            short[] spriteDef;
            // Box sprites only describe layout, so their two offsets are skipped without drawing.
            if ((spriteDef = spriteTable[spriteIdx])[0] < 0) {
                j++;
                j++;
            } else {
                short transformType = 0;
                if (spriteDef.length > 5) {
                    transformType = spriteDef[5];
                }
                short offsetX = group[j++];
                short offsetY = group[j++];
                // Each image's centre lands at (cx + offset, cy + offset). Subtracting half the
                // width and height turns that into the top-left corner for anchor 20, which is TOP
                // | LEFT.
                Game.drawImage(g, images[spriteDef[0]],
                        spriteDef[1], spriteDef[2], spriteDef[3], spriteDef[4],
                        cx + offsetX - (spriteDef[3] >> 1),
                        cy + offsetY - (spriteDef[4] >> 1),
                        20, transformType);
            }
        }
    }

    /**
     * 居中绘制到 box
     */
    private static void drawSpriteInBox(Graphics g, int spriteKey, int[] box) {
        // Centre of the box: a box at x 10, width 40 gives centre x 30.
        drawSpriteGroup(g, spriteKey, box[1] + (box[3] >> 1), box[2] + (box[4] >> 1));
    }

    /**
     * 以全屏（240×320）为范围绘制精灵组
     */
    private static void drawScreenSprite(Graphics g, int spriteKey) {
        // Drawing at (120, 160) uses the same origin the boxes were stored with, so getSpriteBoxes
        // rectangles line up with what is drawn.
        drawSpriteInBox(g, spriteKey, SCREEN_BOX);
    }

    /**
     * 按 anchor 将文字对齐到指定的 box 内
     */
    private static void drawTextAligned(Graphics g, String text, int[] box, int alignment) {
        if (text == null) return;
        int[] pos = new int[2];
        // Picks the point on the box that matches the anchor bits. BASELINE|HCENTER adds
        // Fonts.lineGap below the box middle. Any other anchor leaves the point at (0, 0).
        switch (alignment) {
            case Graphics.HCENTER | Graphics.VCENTER:
                pos[0] = box[1] + (box[3] >> 1);
                pos[1] = box[2] + (box[4] >> 1);
                break;
            case Graphics.LEFT | Graphics.VCENTER:
                pos[0] = box[1];
                pos[1] = box[2] + (box[4] >> 1);
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                pos[0] = box[1] + box[3];
                pos[1] = box[2] + (box[4] >> 1);
                break;
            case Graphics.TOP | Graphics.HCENTER:
                pos[0] = box[1] + (box[3] >> 1);
                pos[1] = box[2];
                break;
            case Graphics.TOP | Graphics.LEFT:
                pos[0] = box[1];
                pos[1] = box[2];
                break;
            case Graphics.TOP | Graphics.RIGHT:
                pos[0] = box[1] + box[3];
                pos[1] = box[2];
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                pos[0] = box[1] + (box[3] >> 1);
                pos[1] = box[2] + box[4];
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                pos[0] = box[1];
                pos[1] = box[2] + box[4];
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                pos[0] = box[1] + box[3];
                pos[1] = box[2] + box[4];
                break;
            case Graphics.BASELINE | Graphics.HCENTER:
                pos[0] = box[1] + (box[3] >> 1);
                pos[1] = box[2] + (box[4] >> 1) + Fonts.lineGap;
                break;
            default:
                break;
        }
        g.drawString(text, pos[0], pos[1], alignment);
    }

    /**
     * 将文字自动换行渲染到指定区域。
     *
     * @param text        要渲染的文本（& 为强制换行）
     * @param yOffset     垂直偏移
     * @param boxX        区域左边坐标
     * @param boxY        区域顶部坐标
     * @param maxWidth    最大宽度（超过此宽度换行）
     * @param maxHeight   最大高度
     * @param alignment   对齐方式锚点（仅支持 17 和 20）
     * @param maxChars    只渲染前若干个字符（-1 为全部）
     * @return 最后一行底部相对 boxY 的高度
     */
    private static int drawWrappedText(Graphics g, String text, int yOffset, int boxX, int boxY, int maxWidth, int maxHeight, int alignment, int maxChars) {
        String chunk = null;
        int chunkW = 0;
        int drawX = boxX;
        int lineY = boxY;
        int lastLineY = 0;
        int lineStart = 0;

        // maxChars cuts the text first, so only that prefix is wrapped and its height returned.
        if (maxChars >= 0 && maxChars < text.length()) {
            text = text.substring(0, maxChars);
        }

        // Widths add up per character until a line break is forced by '&', by overflow or by the
        // last character.
        for (int i = 0; i < text.length(); i++) {
            // 累计字符宽度
            chunkW += g.getFont().charWidth(text.charAt(i));

            // The '&' width is added before this test, but the character itself is dropped from
            // the output.
            if (text.charAt(i) == '&') {
                // '&' 作为强制换行符
                chunk = text.substring(lineStart, i);
                lineStart = i + 1;
                chunkW = 0;
            } else if (chunkW > maxWidth) {
                // 宽度超限，当前字符留到下一行
                i--;
                chunk = text.substring(lineStart, i + 1);
                chunkW = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                // 到达最后一个字符，直接输出剩余部分
                chunk = text.substring(lineStart, i + 1);
                chunkW = 0;
            }

            if (chunk != null) {
                // Each line is clipped to the box, so scrolled text (negative yOffset) vanishes at
                // the edges. The clip is then set to the whole 240×320 screen, not to any clip the
                // caller had.
                g.setClip(boxX, boxY, maxWidth, maxHeight);
                switch (alignment) {
                    // TOP|HCENTER moves x to the box middle and falls through to share the draw
                    // call with TOP|LEFT. Other anchors draw nothing but still advance lineY.
                    case Graphics.TOP | Graphics.HCENTER:
                        drawX = boxX + maxWidth / 2;
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawString(chunk, drawX, lineY + yOffset, alignment);
                        break;
                    default:
                        break;
                }
                // Each line advances by font height plus 1, so three lines of a 15-pixel font
                // return 48.
                lastLineY = lineY += g.getFont().getHeight() + 1;
                chunk = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        return lastLineY - boxY;
    }

    /**
     * drawWrappedText 的包装（渲染全部字符）
     */
    public static int drawWrappedTextDefault(Graphics g, String text, int yOffset, int boxX, int boxY, int maxWidth, int maxHeight, int alignment) {
        return drawWrappedText(g, text, yOffset, boxX, boxY, maxWidth, maxHeight, alignment, -1);
    }

    /**
     * 在指定 box 内渲染自动换行文字
     */
    public static int drawWrappedInBox(Graphics g, String text, int yOffset, int[] box, int alignment) {
        return drawWrappedTextDefault(g, text, yOffset,
                box[1], box[2], box[3], box[4], alignment);
    }

    /**
     * 在指定 box 内左上对齐渲染自动换行文字（alignment 与 dummy 参数不被使用）
     */
    private static int drawWrappedInBoxDefault(Graphics g, String text, int dx, int[] box, int alignment, int dummy) {
        // Always anchors TOP|LEFT (20) with no character limit, whatever alignment is passed.
        return drawWrappedText(g, text, dx,
                box[1], box[2], box[3], box[4], 20, -1);
    }

    /**
     * 根据当前状态和按键输入更新界面。
     *
     * @return 交给调用方处理的命令码，0 表示继续，-1 表示无处理
     */
    public static int updateMenu() {
        int state = curState;

        switch (state) {
            case 0:
                return 0;

            case 1: { // 标题界面

                // The intro advances one frame per update and freezes on its last frame; keys are
                // not read until then.
                if (introActive) {
                    if (++introTimer >= countSprites(introBoxId)) {
                        introTimer = countSprites(introBoxId) - 1;
                        introActive = false;
                    }
                    return 0;
                }

                if (showExitConfirm) {
                    // The first confirm sets Game.moreGameOpen and returns 9. When the flag is
                    // already set, confirm opens the more-game page and returns -1.
                    if (KeyInput.isPressed(KEY_SOFT_LEFT)) {
                        // reset clears the handled press so the next update does not act on it
                        // again.
                        KeyInput.reset();
                        if (Game.moreGameOpen) {
                            LogoCanvas.openMoreGame(true);
                            return -1;
                        }
                        Game.moreGameOpen = true;
                        return 9;
                    }
                    // With Game.moreGameOpen set, cancel clears Game.quitting and returns -1 but
                    // leaves the confirm open.
                    if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        if (Game.moreGameOpen) {
                            Game.quitting = false;
                            return -1;
                        }
                        showExitConfirm = false;
                    }
                    return 0;
                }

                // About, help and no-save each close only with soft-right and block the menu below
                // while open.
                if (showAbout) {
                    if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        showAbout = false;
                    }
                    return 0;
                }

                if (showHelp) {
                    if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        showHelp = false;
                    }
                    return 0;
                }

                if (showNoSave) {
                    if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        showNoSave = false;
                    }
                    return 0;
                }

                // 主标题菜单导航
                if (KeyInput.isPressed(KEY_LEFT)) {
                    KeyInput.reset();
                    // Wraps over the seven entries: left from 0 goes to 6, right from 6 goes to 0.
                    if (--menuCursor < 0) {
                        menuCursor = menuItems.length - 1;
                    }
                }
                if (KeyInput.isPressed(KEY_RIGHT)) {
                    KeyInput.reset();
                    if (++menuCursor >= menuItems.length) {
                        menuCursor = 0;
                    }
                }
                // Soft-left and fire both confirm the highlighted entry.
                if (KeyInput.isPressed(KEY_SOFT_LEFT) || KeyInput.isPressed(KEY_FIRE)) {
                    KeyInput.reset();
                    switch (menuCursor) {
                        case 0: // 新游戏
                            return 6;
                        case 1: // 继续游戏
                            // Continue returns 8 only when Game.hasSave; otherwise the no-save
                            // notice opens and the title stays.
                            if (Game.hasSave) {
                                return 8;
                            }
                            showNoSave = true;
                            break;
                        case 2: // 更多游戏
                            LogoCanvas.openMoreGame(true);
                            break;
                        case 3: // 切换声音开关
                            // The sound toggle is saved at once through Controls.saveSettings.
                            if (Controls.isSoundOn()) {
                                Controls.turnSoundOff();
                                Controls.saveSettings();
                            } else {
                                Controls.resetSound();
                                Controls.setSoundType(1);
                                Controls.saveSettings();
                            }
                            break;
                        case 4: // 帮助
                            showHelp = true;
                            helpScroll = 0;
                            break;
                        case 5: // 关于
                            showAbout = true;
                            helpScroll = 0;
                            break;
                        case 6: // 退出确认
                            showExitConfirm = true;
                            break;
                        default:
                            break;
                    }
                }
                return 0;
            }

            case 2: { // 角色菜单

                // Counts up each update and stops at the last cursor frame, so each cursor move
                // plays once.
                menuAnimFrame++;
                if (menuAnimFrame >= countSprites(menuCursorBase)) {
                    menuAnimFrame = (byte) (countSprites(menuCursorBase) - 1);
                }

                // While a member is being picked, keys drive the picker and the row cursor stays
                // put.
                if (partySelectActive) {
                    switch (handleListInput(partyCursorState)) {
                        case -2: // 取消
                            KeyInput.reset();
                            partySelectActive = false;
                            break;
                        case -1: // 确认选中角色
                            KeyInput.reset();
                            // The member becomes player before enterState, because the
                            // sub-screen's setup (equipment list, skill tree) reads player.
                            player = partyMembers[partyCursorState[0]];
                            // Actions 0-3 open states 14, 15, 21 and 16 for the chosen member.
                            switch (CHARACTER_MENU_ACTIONS[menuCursorState[0]]) {
                                case 0:
                                    enterState(14);
                                    break;
                                case 1:
                                    enterState(15);
                                    break;
                                case 2:
                                    enterState(21);
                                    break;
                                case 3:
                                    enterState(16);
                                    break;
                                case 5:
                                    enterState(17);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    return 0;
                }
                // A move restarts the cursor animation at frame 0; cancel returns 3 to the caller.
                switch (handleListInput(menuCursorState)) {
                    case -3: // 列表移动
                        KeyInput.reset();
                        menuAnimFrame = 0;
                        break;
                    case -2: // 取消
                        KeyInput.reset();
                        return 3;
                    case -1: // 确认
                        KeyInput.reset();
                        switch (CHARACTER_MENU_ACTIONS[menuCursorState[0]]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                // The member picker opens only if the party has members; otherwise
                                // the confirm is ignored.
                                if (partyMembers.length > 0) {
                                    partySelectActive = true;
                                }
                                break;
                            case 4:
                                enterState(20);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return 0;
            }

            case 3:
                return 0;

            case 4:
                return 0;

            case 5: { // 四向选择菜单

                // Each update adds one opening frame, and keys are read only after the last frame
                // is reached.
                if (commandMenuFrame < countSprites(commandMenuId) - 1) {
                    commandMenuFrame++;
                } else if (KeyInput.isPressed(KEY_UP)) {
                    KeyInput.reset();
                    commandSlot[0] = 0;
                } else if (KeyInput.isPressed(KEY_LEFT)) {
                    KeyInput.reset();
                    commandSlot[0] = 1;
                } else if (KeyInput.isPressed(KEY_DOWN)) {
                    KeyInput.reset();
                    commandSlot[0] = 2;
                } else if (KeyInput.isPressed(KEY_RIGHT)) {
                    KeyInput.reset();
                    commandSlot[0] = 3;
                } else if (KeyInput.isPressed(KEY_FIRE)) {
                    KeyInput.reset();
                    // The slot goes through COMMAND_ACTION_FOR_SLOT first: slot 1 is action 3,
                    // which returns 15.
                    switch (COMMAND_ACTION_FOR_SLOT[commandSlot[0]]) {
                        case 0:
                            return 12;
                        case 1:
                            return 14;
                        case 2:
                            return 13;
                        case 3:
                            return 15;
                        case 4:
                            return 16;
                        default:
                            break;
                    }
                }
                // Returns -1 whenever nothing is confirmed, while most other states return 0.
                return -1;
            }

            case 6: { // 技能使用
                // While a "no target" or "low power" message shows, the list ignores keys; the
                // paint clears the flag when the message ends.
                if (noTargetFlag || lowPowerFlag) return 0;

                // Opening counts scrollIndex down to 0, then stops the animation.
                if (skillScrollUp) {
                    if (--scrollIndex < 0) {
                        scrollIndex = 0;
                        skillScrollUp = false;
                    }
                    return 0;
                }
                // Closing counts up to the last frame and then returns 1 once.
                if (skillScrollDown) {
                    if (++scrollIndex > skillCount - 1) {
                        scrollIndex = skillCount - 1;
                        skillScrollDown = false;
                        return 1;
                    }
                    return 0;
                }

                switch (moveCursor(listCursorState)) {
                    case -3: { // 移动
                        KeyInput.reset();
                        scrollX = 0;
                        return 0;
                    }
                    // Cancel clears the chosen skill, starts the closing animation and returns 11
                    // at once; later updates play the animation.
                    case -2: { // 返回
                        KeyInput.reset();
                        skillScrollDown = true;
                        scrollIndex = 0;
                        Sprite.setItem(null);
                        return 11;
                    }
                    case -1: { // 使用
                        KeyInput.reset();
                        Item item = skillList[getCursorIndex(listCursorState)];
                        // A skill the member cannot pay for raises the message and restarts its
                        // timer.
                        if (!player.canUse(item)) {
                            lowPowerFlag = true;
                            messageTimer = 0;
                        } else {
                            // A skill goes through only when Sprite.findSkillTargets finds at
                            // least one target. It is stored with Sprite.setItem, the list closes
                            // and 10 is returned.
                            if (Sprite.findSkillTargets(player, item).length > 0) {
                                Sprite.setItem(item);
                                skillScrollDown = true;
                                scrollIndex = 0;
                                return 10;
                            }
                            noTargetFlag = true;
                            messageTimer = 0;
                        }
                        return 0;
                    }
                    default:
                        return 0;
                }
            }

            case 7: { // 物品使用

                // Only the no-target message freezes this list.
                if (noTargetFlag) return 0;

                if (itemScrollUp) {
                    if (--scrollIndex < 0) {
                        itemScrollUp = false;
                        scrollIndex = 0;
                    }
                    return 0;
                }
                // Closing ends when scrollIndex passes the last frame, and then returns 1.
                if (itemScrollDown) {
                    if (++scrollIndex > itemCount - 1) {
                        itemScrollDown = false;
                        return 1;
                    }
                    return 0;
                }

                switch (moveCursor(itemCursorState)) {
                    case -3: // 移动
                        KeyInput.reset();
                        return 0;
                    case -2: // 返回
                        KeyInput.reset();
                        Sprite.setGoods((Goods) null);
                        itemScrollDown = true;
                        scrollIndex = 0;
                        return 11;
                    case -1: // 使用
                        KeyInput.reset();
                        // An empty list ignores confirm.
                        if (itemList.length == 0) return 0;
                        // Goods without a valid target raise the no-target message; otherwise they
                        // are stored, the list closes and 10 is returned.
                        if (Sprite.findGoodsTargets(player, itemList[getCursorIndex(itemCursorState)]).length <= 0) {
                            noTargetFlag = true;
                            messageTimer = 0;
                            return 0;
                        }
                        Sprite.setGoods(itemList[getCursorIndex(itemCursorState)]);
                        itemScrollDown = true;
                        scrollIndex = 0;
                        return 10;
                    default:
                        return 0;
                }
            }

            case 10: { // 系统菜单

                // The help overlay takes only soft-right while open.
                if (showHelp) {
                    if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        showHelp = false;
                    }
                    return 0;
                }

                // Confirming return-to-title returns 5; cancel just closes the prompt.
                if (showExitConfirm) {
                    if (KeyInput.isPressed(KEY_SOFT_LEFT)) {
                        KeyInput.reset();
                        showExitConfirm = false;
                        return 5;
                    }
                    if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        showExitConfirm = false;
                    }
                    return 0;
                }

                // Confirm on "continue" returns 3. The other rows act in place and return 10, and
                // cancel returns 1.
                int cmd = handleListInput(mainMenuCursor);
                if (cmd == -1) {
                    KeyInput.reset();
                    switch (mainMenuCursor[0]) {
                        case 0: // 继续游戏
                            return 3;
                        case 1: // 切换声音
                            if (Controls.isSoundOn()) {
                                Controls.turnSoundOff();
                            } else {
                                Controls.resetSound();
                                Controls.setSoundType(1);
                            }
                            break;
                        case 2: // 帮助
                            showHelp = true;
                            helpScroll = 0;
                            break;
                        case 3: // 返回主菜单确认
                            showExitConfirm = true;
                            break;
                        default:
                            break;
                    }
                    return 10;
                } else if (cmd == -2) {
                    KeyInput.reset();
                    return 1;
                }
                return 0;
            }

            case 11:
                return 0;

            case 12:
                return 0;

            case 13: { // 是/否确认对话框
                // Only confirm is handled: row 0 returns 12, row 1 returns 13, and soft-right does
                // nothing here.
                if (handleListInput(yesNoCursor) == -1) {
                    KeyInput.reset();
                    return yesNoCursor[0] == 0 ? 12 : 13;
                }
                return 0;
            }

            case 14: // 角色属性界面
                // Soft-right pops back to the screen below; nothing else is handled.
                if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                    KeyInput.reset();
                    popState();
                }
                return 0;

            case 15: // 装备界面
                return updateEquipList();

            case 16: // 技能查看界面
                return updateSkillList();

            case 17: // 技能树界面
                return updateSkillTree();

            case 18: { // 交易界面
                // While the quantity panel is open, left and right change tradeCount and
                // tradeTotal together, so the total always matches the count.
                if (tradeActive) {
                    if (KeyInput.isPressed(KEY_RIGHT)) {
                        KeyInput.reset();
                        if (tradeView) {
                            // 购买：总价不超过持有金钱
                            if (tradeTotal + tradeList[tradeIndex].getPrice() <= PartyManager.getGold()) {
                                // A buy is capped by gold. At price 40 with 100 gold, presses give
                                // 40, then 80, and a third would reach 120, so it is refused.
                                tradeCount++;
                                tradeTotal += tradeList[tradeIndex].getPrice();
                            }
                        } else if (tradeCount < tradeList[tradeIndex].quantity) {
                            // 卖出：售价为价格的一半
                            tradeCount++;
                            // A sell is capped at the owned quantity at half price: price 25 adds
                            // 12 per unit.
                            tradeTotal += tradeList[tradeIndex].getPrice() / 2;
                        }
                    } else if (KeyInput.isPressed(KEY_LEFT)) {
                        KeyInput.reset();
                        if (tradeView) {
                            if (tradeCount > 0) {
                                tradeCount--;
                                tradeTotal -= tradeList[tradeIndex].getPrice();
                            }
                        } else if (tradeCount > 0) {
                            tradeCount--;
                            tradeTotal -= tradeList[tradeIndex].getPrice() / 2;
                        }
                    } else if (KeyInput.isPressed(KEY_FIRE)) {
                        KeyInput.reset();
                        // Confirm applies the item change tradeCount times, one unit per call,
                        // then changes gold once by the whole total; a count of 0 just closes the
                        // panel.
                        InventoryItem tradeItem = tradeList[tradeIndex];
                        for (int i = 0; i < tradeCount; i++) {
                            if (tradeItem instanceof Goods) {
                                if (tradeView) {
                                    PartyManager.addGoods(Goods.create(((Goods) tradeItem).goodsId));
                                } else {
                                    PartyManager.removeGoods(((Goods) tradeItem).goodsId, 1);
                                }
                            } else if (tradeItem instanceof Equipment) {
                                if (tradeView) {
                                    PartyManager.addEquipment(
                                            Equipment.forIndex(((Equipment) tradeItem).equipIndex));
                                } else {
                                    PartyManager.removeEquipment(tradeItem.getId(), 1);
                                }
                            }
                        }
                        // Buying takes tradeTotal from gold; selling adds it.
                        if (tradeView) {
                            PartyManager.addGold(-tradeTotal);
                        } else {
                            PartyManager.addGold(tradeTotal);
                        }
                        tradeActive = false;
                        // Rebuilding refreshes names, prices and owned counts after the trade.
                        // Paging resets, so the cursor returns to the top.
                        loadTradeList();
                    } else if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
                        KeyInput.reset();
                        tradeActive = false;
                    }
                    return 0;
                }
                // In list mode cancel returns 1, and confirm opens the quantity panel on the
                // highlighted item if the list has items.
                switch (moveCursor(tradeCursorRow)) {
                    case -3:
                        KeyInput.reset();
                        return 0;
                    case -2:
                        KeyInput.reset();
                        return 1;
                    case -1:
                        KeyInput.reset();
                        if (tradeList.length > 0) {
                            tradeActive = true;
                            tradeIndex = getCursorIndex(tradeCursorRow);
                            tradeCount = 0;
                            tradeTotal = 0;
                        }
                        return 0;
                    default:
                        return 0;
                }
            }

            case 20: { // 说明列表界面
                switch (moveCursor(skillCursorState)) {
                    case -2: // 后退
                        KeyInput.reset();
                        // Cancel pops, then falls through to return 0 like every other key.
                        popState();
                    default:
                        return 0;
                }
            }

            case 21: { // 物品界面

                switch (moveCursor(itemCursorState)) {
                    case -3: // 移动：更新选中物品
                        // Moving refreshes selectedItem; an empty list sets it to null.
                        selectedItem = itemList.length == 0
                                ? null
                                : itemList[getCursorIndex(itemCursorState)];
                        return 0;
                    case -2: // 取消
                        KeyInput.reset();
                        popState();
                        return 0;
                    case -1: // 确认：使用选中物品
                        KeyInput.reset();
                        if (selectedItem != null) {
                            // Using goods can change quantities or remove entries, hence the
                            // reload and reselect below.
                            player.useGoods(selectedItem);
                        }
                        // loadItemList keeps the row on the page but clamps it to the new item
                        // count.
                        loadItemList();
                        selectedItem = itemList.length == 0
                                ? null
                                : itemList[getCursorIndex(itemCursorState)];
                        return 0;
                    default:
                        return 0;
                }
            }

            default:
                // States with no case report -1 so the caller can handle them itself.
                return -1;
        }
    }

    /**
     * 依次绘制状态栈中的所有界面
     */
    public static void paintGame(Graphics g) {
        // Painting from the bottom of the stack up lets a dialog such as state 13 appear over the
        // screen under it; states without a case draw nothing.
        for (int i = 0; i <= stackTop; i++) {
            int state = stateStack[i];
            switch (state) {
                // ===== 1: 标题界面 =====
                case 1: {
                    // The intro frame is always drawn; once the intro ends it stays on its last
                    // frame under the menu.
                    Game.drawBackdrop(g, 0);
                    drawScreenSprite(g, introBoxId + introTimer);
                    if (!introActive) {
                        drawScreenSprite(g, bgBoxId);
                        titleFrame = ++titleFrame % countSprites(helpBoxId);
                        // Boxes of bgBoxId: 0 the entry label, 1 the left arrow, 2 the right
                        // arrow; handleTouchMenu tests the same three.
                        currentBox = (boxCache = getSpriteBoxes(bgBoxId))[0];
                        g.setColor(0xffffff);

                        // 根据当前菜单选中项绘制标签
                        int labelId = -1;
                        // The sound entry has two label sprites, so later entries shift by one:
                        // cursor 4 draws titleBoxId + 5.
                        switch (menuCursor) {
                            case 0:
                                labelId = titleBoxId;
                                break;
                            case 1:
                                labelId = titleBoxId + 1;
                                break;
                            case 2:
                                labelId = titleBoxId + 2;
                                break;
                            case 3:
                                if (Controls.isSoundOn()) {
                                    labelId = titleBoxId + 3;
                                    break;
                                }
                                labelId = titleBoxId + 4;
                                break;
                            case 4:
                                labelId = titleBoxId + 5;
                                break;
                            case 5:
                                labelId = titleBoxId + 6;
                                break;
                            case 6:
                                labelId = titleBoxId + 7;
                                break;
                            default:
                                break;
                        }
                        drawSpriteInBox(g, labelId, currentBox);

                        currentBox = boxCache[1];
                        drawSpriteInBox(g, leftArrowId + logoFrame, currentBox);
                        currentBox = boxCache[2];
                        drawSpriteInBox(g, rightArrowId + logoFrame, currentBox);
                        // Both arrows share logoFrame, which advances once per paint and wraps by
                        // the left arrow's frame count.
                        logoFrame = ++logoFrame % countSprites(leftArrowId);

                        if (showHelp) {
                            drawHelpScreen(g, "帮助",
                                    "【剧情梗概】"
                                            + "&"
                                            + "万事皆因果，存在必有其道理！不必穷究其源……"
                                            + "命运之子紫羽还是婴孩时，就家破人亡。"
                                            + "得黑衣人流星所救，并被其安置在云雾山庄。"
                                            + "在连言等人的辅助下，踏上了修真的道路。怒斩马贼，巧得奇石。"
                                            + "化身流星，刺杀甄徐。协助秦军，力斩项央……"
                                            + "本游戏讲述了紫羽波折不断，荡气回肠的修真经历。"
                                            + "&"
                                            + "【连击】游戏战斗中会出现“按键提示”，快速按下相应的按键，能触发后面的“连招”，爽快的解决敌人吧。"
                                            + "&"
                                            + "【基本操作】"
                                            + "移动 导航键或者数字键2/4/6/8,"
                                            + "攻击 导航中间键或者数字键5键,"
                                            + "其它 左软键确认，右软键取消。"
                                            + "游戏中左软键调出系统菜单，右软键调出游戏菜单。"
                                    , Graphics.TOP | Graphics.LEFT);
                        }
                        if (showAbout) {
                            drawHelpScreen(g, "关于",
                                    "&"
                                            + "&"
                                            + "&"
                                            + "开发商："
                                            + "&"
                                            + "示例游戏有限公司"
                                            + "&"
                                            + "简称：示例游戏"
                                            + "&"
                                            + "英文名称：Example Games"
                                            + "&"
                                            + "客服电话：4000000000"
                                            + "&"
                                            + "客服邮箱：support@games.example"
                                            + "&"
                                    , Graphics.TOP | Graphics.HCENTER);
                        }
                        if (showExitConfirm) {
                            // With Game.moreGameOpen set, the more-game page replaces the prompt
                            // and the break leaves this case, so no-save is not drawn.
                            if (Game.moreGameOpen) {
                                LogoCanvas.drawMoreGame(g, 240, 320);
                                break;
                            }
                            Game.drawBackdrop(g, 0);
                            // The loaded exit image is used when present; otherwise a text prompt
                            // and soft-key labels are drawn.
                            if (exitImage != null) {
                                g.drawImage(exitImage, 0, 0, 0);
                            } else {
                                g.setColor(0xffffff);
                                g.drawString("是否退出游戏？", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                                g.drawString("确定", 0, 318, Graphics.BOTTOM | Graphics.LEFT);
                                g.drawString("返回", 240, 318, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                        if (showNoSave) {
                            Game.drawBackdrop(g, 0xf4e7cb);
                            g.setColor(0);
                            g.drawString("没有有效的存档", 120,
                                    160 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                    break;
                }

                // ===== 2: 角色菜单 =====
                case 2: {
                    // Boxes of menuBoxId: 0 the background, 1-5 the rows, 6 onward the party
                    // panels, 9 the gold and 10 the anchor every sub-screen is centred on.
                    currentBox = (boxCache = getSpriteBoxes(menuBoxId))[0];
                    fillBox(g, currentBox, 0x8d7c6c);
                    drawScreenSprite(g, menuBoxId);

                    for (int j = 0; j < CHARACTER_MENU_ORDER.length; j++) {
                        drawSpriteInBox(g, menuRowBase + j, boxCache[j + 1]);
                    }
                    // The cursor animation is drawn over the selected row's box.
                    drawSpriteInBox(g, menuCursorBase + menuAnimFrame,
                            boxCache[menuCursorState[0] + 1]);

                    for (int j2 = 0; j2 < partyMembers.length; j2++) {
                        currentBox = boxCache[j2 + 6];
                        drawPlayerPanel(g, partyMembers[j2],
                                currentBox[1] + currentBox[3] / 2,
                                currentBox[2] + currentBox[4] / 2);
                    }

                    currentBox = boxCache[9];
                    // Gold is drawn right-aligned (2) in glyph font 1; currentBox must be box 9
                    // because right alignment reads it.
                    drawAlignedString(g, new StringBuffer().append(PartyManager.getGold()).append("").toString(),
                            currentBox, 2, 1);

                    if (partySelectActive) {
                        // The picker icon sits 15 pixels right of and below the top-left of the
                        // chosen member's panel box.
                        byte m = partyCursorState[0];
                        currentBox = boxCache[m + 6];
                        drawSpriteGroup(g, menuCursorIcon,
                                currentBox[1] + 15, currentBox[2] + 15);
                    }
                    break;
                }

                // ===== 3: 载入界面 =====
                case 3: {
                    // The animation moves with progress across the width: 50 percent puts it at x
                    // = 50*240/100 = 120.
                    int progressWidth = (loadPercent = Game.loadProgress) * 240 / 100;
                    drawSpriteGroup(g, animCount + animIndex, progressWidth, 0x13b);
                    animIndex = ++animIndex % countSprites(animCount);
                    g.setColor(0xffffff);
                    g.drawString("载入中", 120, 160 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    break;
                }

                // ===== 5: 四向选择菜单 =====
                case 5: {
                    drawCommandMenu(g);
                    break;
                }

                // ===== 6: 技能使用界面 =====
                case 6: {

                    // Box 26 of TYPE_SPRITE anchors the list, and scrollIndex picks the open or
                    // close animation frame.
                    int[] anchorBox = (boxCache = getSpriteBoxes(TYPE_SPRITE))[26];
                    int listCx = anchorBox[1] + anchorBox[3] / 2;
                    int listCy = anchorBox[2] + anchorBox[4] / 2;
                    drawSpriteGroup(g, battleListId + scrollIndex, listCx, listCy);

                    // Boxes come from the current animation frame, so rows, bar and description
                    // move with the sliding list: rows 0-3, bar 4, description 5.
                    boxCache = getSpriteBoxesAt(battleListId + scrollIndex, listCx, listCy);

                    int[][] skillBoxes = {
                            boxCache[0], boxCache[1], boxCache[2], boxCache[3]
                    };
                    drawItemList(g, listCursorState, listNames,
                            skillBoxes, -1, -1, -1, -1, 0xff0000, 0xffffff, 0, 0, true);

                    int[] scrollBox = boxCache[4];
                    // The bar uses the full name count and the cursor index, so it tracks position
                    // in the whole list.
                    drawBoxWithBar(g, listNames.length, getCursorIndex(listCursorState), scrollBox);

                    int[] descBox = boxCache[5];
                    itemDesc = "";
                    int cursorIdx = getCursorIndex(listCursorState);
                    Item selected;
                    // A null skill or a cursor past the list leaves the description empty.
                    if (skillList != null && cursorIdx < skillList.length && (selected = skillList[cursorIdx]) != null) {
                        itemDesc = selected.description;
                    }
                    g.setColor(0xffffff);
                    int descHeight = drawWrappedInBox(g, itemDesc, scrollX, descBox, Graphics.TOP | Graphics.LEFT);
                    // Text rises 2 pixels per paint. In a 40-pixel box with 60 pixels of text,
                    // scrollX falls to -62, and 60 < 62 resets it to 40, so the text re-enters
                    // from the bottom.
                    scrollX -= 2;
                    if (descHeight < -scrollX) {
                        scrollX = (short) descBox[4];
                    }

                    // The flag is cleared once drawTimedMessage reports the message finished,
                    // which also unfreezes the state 6 update.
                    if (noTargetFlag) {
                        noTargetFlag = !drawTimedMessage(g, "没有可用目标！", 10);
                    }
                    if (lowPowerFlag) {
                        lowPowerFlag = !drawTimedMessage(g, "气力不足！", 10);
                    }
                    break;
                }

                // ===== 7: 物品使用界面 =====
                case 7: {

                    // Same layout and animation as the skill list, with goods and their
                    // descriptions.
                    currentBox = (boxCache = getSpriteBoxes(TYPE_SPRITE))[26];
                    int listCx = currentBox[1] + currentBox[3] / 2;
                    int listCy = currentBox[2] + currentBox[4] / 2;
                    drawSpriteGroup(g, battleListId + scrollIndex, listCx, listCy);

                    boxCache = getSpriteBoxesAt(battleListId + scrollIndex, listCx, listCy);

                    int[][] itemBoxes = {
                            boxCache[0], boxCache[1], boxCache[2], boxCache[3]
                    };
                    drawItemList(g, itemCursorState, itemNames,
                            itemBoxes, -1, -1, -1, -1, 0xff0000, 0xffffff, 0, 0, true);

                    currentBox = boxCache[4];
                    drawBoxWithBar(g, itemNames.length,
                            getCursorIndex(itemCursorState), currentBox);

                    currentBox = boxCache[5];
                    int cursorIdx = getCursorIndex(itemCursorState);
                    itemDesc = "";
                    Goods selGoods;
                    if (itemList != null && cursorIdx < itemList.length && (selGoods = itemList[cursorIdx]) != null) {
                        itemDesc = selGoods.goodsDesc;
                    }
                    g.setColor(0xffffff);
                    int descHeight = drawWrappedInBox(g, itemDesc, scrollX, currentBox, Graphics.TOP | Graphics.LEFT);
                    scrollX -= 2;
                    if (descHeight < -scrollX) {
                        scrollX = (short) currentBox[4];
                    }

                    if (noTargetFlag) {
                        noTargetFlag = !drawTimedMessage(g, "没有可用目标！", 10);
                    }
                    break;
                }

                // ===== 10: 系统菜单 =====
                case 10: {
                    drawMainMenu(g);
                    break;
                }

                // ===== 13: 是/否确认对话框 =====
                case 13: {
                    drawConfirmDialog(g);
                    break;
                }

                // ===== 14: 角色属性界面 =====
                case 14: {
                    // Centred on box 10 of the character menu. Boxes of attributeScreenId: 0
                    // background, 1 portrait, 2 name, 4 stats frame, and even boxes 6-18 for the
                    // values.
                    int[] dialogBox = getSpriteBoxes(menuBoxId)[10];
                    currentBox = (boxCache = getSpriteBoxesAt(attributeScreenId,
                            dialogBox[1] + dialogBox[3] / 2, dialogBox[2] + dialogBox[4] / 2))[0];
                    fillBox(g, currentBox, 0xf4e7cb);
                    drawFramedBox(g, currentBox, (byte) 1);
                    drawSpriteInBox(g, attributeScreenId, dialogBox);

                    // 角色头像
                    currentBox = boxCache[1];
                    // stats[9] picks the portrait frame, as it does in drawPlayerPanel.
                    drawSpriteInBox(g, menuIconBase + player.stats[9], currentBox);
                    // 角色名
                    currentBox = boxCache[2];
                    GameUtils.drawOutlinedString(g, PartyManager.getRoleName(player.stats[9]),
                            currentBox[1],
                            currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                            20, 0xffffff, 0);

                    currentBox = boxCache[4];
                    drawFramedBox(g, currentBox, (byte) 0);

                    currentBox = boxCache[6];
                    // Values use glyph font 0 with left alignment (1), which reads currentBox, so
                    // each is assigned just before the call.
                    drawAlignedString(g, new StringBuffer()
                            .append(player.stats[8]).append("").toString(),
                            currentBox, 0, 1);
                    currentBox = boxCache[8];
                    drawAlignedString(g, new StringBuffer()
                            .append(player.stats[10]).append("/")
                            .append(player.stats[11]).toString(),
                            currentBox, 0, 1);
                    currentBox = boxCache[10];
                    drawAlignedString(g, new StringBuffer()
                            .append(player.stats[3]).append("/")
                            .append(player.stats[2]).toString(),
                            currentBox, 0, 1);
                    currentBox = boxCache[12];
                    drawAlignedString(g, new StringBuffer()
                            .append(player.stats[5]).append("/")
                            .append(player.stats[4]).toString(),
                            currentBox, 0, 1);
                    currentBox = boxCache[14];
                    drawAlignedString(g, new StringBuffer()
                            .append(player.getAttack()).append("").toString(),
                            currentBox, 0, 1);
                    currentBox = boxCache[16];
                    drawAlignedString(g, new StringBuffer()
                            .append(player.getDefense()).append("").toString(),
                            currentBox, 0, 1);
                    currentBox = boxCache[18];
                    drawAlignedString(g, new StringBuffer()
                            .append(player.stats[1]).append("").toString(),
                            currentBox, 0, 1);
                    break;
                }

                // ===== 15: 装备界面 =====
                case 15: {
                    drawEquipScreen(g);
                    break;
                }

                // ===== 16: 技能查看界面 =====
                case 16: {
                    // Boxes of skillScreenId: 0 background, 1 member panel, 2 list frame, 3
                    // description, 4-8 rows, 9 scroll bar.
                    currentBox = getSpriteBoxes(menuBoxId)[10];
                    int dialogCx = currentBox[1] + currentBox[3] / 2;
                    int dialogCy = currentBox[2] + currentBox[4] / 2;
                    drawSpriteInBox(g, skillScreenId, currentBox);
                    currentBox = (boxCache = getSpriteBoxesAt(skillScreenId, dialogCx, dialogCy))[0];
                    fillBox(g, currentBox, 0xf4e7cb);
                    drawFramedBox(g, currentBox, (byte) 1);

                    currentBox = boxCache[1];
                    drawPlayerPanel(g, player,
                            currentBox[1] + currentBox[3] / 2,
                            currentBox[2] + currentBox[4] / 2);

                    currentBox = boxCache[2];
                    drawFramedBox(g, currentBox, (byte) 0);

                    int[][] itemBoxes = {
                            boxCache[4], boxCache[5], boxCache[6], boxCache[7], boxCache[8]
                    };
                    drawItemList(g, listCursorState, listNames,
                            itemBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);

                    // The bar takes the total from the paged cursor and is drawn white with a
                    // black thumb.
                    currentBox = boxCache[9];
                    drawBoxWithBar(g, getCursorPageSize(listCursorState),
                            getCursorIndex(listCursorState), currentBox, 0xffffff, 0);

                    // 技能描述框
                    currentBox = boxCache[3];
                    drawFramedBox(g, currentBox, (byte) 0);
                    g.setColor(0);
                    // Insets the description box by 5 pixels on each side so text stays clear of
                    // the frame.
                    currentBox = new int[]{currentBox[0],
                            currentBox[1] + 5, currentBox[2] + 5,
                            currentBox[3] - 10, currentBox[4] - 10};
                    if (selectedSkill != null) {
                        drawWrappedInBoxDefault(g, selectedSkill.description,
                                0, currentBox, 20, -1);
                    }
                    break;
                }

                // ===== 17: 技能树界面 =====
                case 17: {
                    drawSkillTree(g);
                    break;
                }

                // ===== 18: 交易界面 =====
                case 18: {
                    // Boxes of tradeSlot: 0 background, 1 caption, 3 and 4 column headers, 5 list
                    // frame, 6-10 names, 11-15 prices, 16-20 counts, 21 scroll bar, 22 gold, 23
                    // the item's label text.
                    currentBox = (boxCache = getSpriteBoxes(tradeSlot))[0];
                    fillBox(g, currentBox, 0xf4e7cb);
                    drawScreenSprite(g, tradeSlot);

                    currentBox = boxCache[1];
                    GameUtils.drawOutlinedString(g, tradeHeader,
                            currentBox[1] + currentBox[3] / 2,
                            currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                            17, 0xffffff, 0);
                    currentBox = boxCache[3];
                    GameUtils.drawOutlinedString(g, "价格",
                            currentBox[1] + currentBox[3] / 2,
                            currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                            17, 0xffffff, 0);
                    currentBox = boxCache[4];
                    GameUtils.drawOutlinedString(g, "持有数",
                            currentBox[1] + currentBox[3] / 2,
                            currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                            17, 0xffffff, 0);

                    currentBox = boxCache[5];
                    drawFramedBox(g, currentBox, (byte) 0);

                    // 三列并排（名称 / 价格 / 持有数）
                    int[][] nameBoxes = {
                            boxCache[6], boxCache[7], boxCache[8], boxCache[9], boxCache[10]
                    };
                    int[][] priceBoxes = {
                            boxCache[11], boxCache[12], boxCache[13], boxCache[14], boxCache[15]
                    };
                    int[][] countBoxes = {
                            boxCache[16], boxCache[17], boxCache[18], boxCache[19], boxCache[20]
                    };
                    // All three columns use tradeCursorRow, so they show the same items and
                    // highlight the same row.
                    drawItemList(g, tradeCursorRow, tradeNames,
                            nameBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);
                    drawItemList(g, tradeCursorRow, tradePrices,
                            priceBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);
                    drawItemList(g, tradeCursorRow, tradeCounts,
                            countBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);

                    currentBox = boxCache[21];
                    drawBoxWithBar(g, getCursorPageSize(tradeCursorRow),
                            getCursorIndex(tradeCursorRow), currentBox, 0xffffff, 0);

                    currentBox = boxCache[22];
                    GameUtils.drawOutlinedString(g, new StringBuffer().append("持有金钱：")
                                            .append(PartyManager.getGold()).toString(),
                            currentBox[1],
                            currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                            20, 0xffffff, 0);

                    // Skipped for an empty list, since the cursor index would still point at 0.
                    if (tradeList.length > 0) {
                        currentBox = boxCache[23];
                        drawFramedBox(g, currentBox, (byte) 1);
                        g.setColor(0);
                        drawWrappedInBox(g, tradeList[getCursorIndex(tradeCursorRow)].getLabel(), 0,
                                currentBox, Graphics.TOP | Graphics.LEFT);
                    }

                    // 交易数量面板
                    if (tradeActive) {
                        // The quantity panel is drawn over the list: box 0 item name, 1 buy or
                        // sell, 2 count, 3 unit.
                        drawScreenSprite(g, tradeDetailSlot);
                        currentBox = (boxCache = getSpriteBoxes(tradeDetailSlot))[0];
                        GameUtils.drawOutlinedString(g, tradeList[tradeIndex].getName(),
                                currentBox[1] + currentBox[3] / 2,
                                currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                                17, 0xffffff, 0);
                        currentBox = boxCache[1];
                        GameUtils.drawOutlinedString(g, tradeView ? "购买" : "卖出",
                                currentBox[1] + currentBox[3] / 2,
                                currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                                17, 0xffffff, 0);
                        currentBox = boxCache[2];
                        GameUtils.drawOutlinedString(g,
                                new StringBuffer().append(tradeCount).append("").toString(),
                                currentBox[1] + currentBox[3] / 2,
                                currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                                17, 0xffffff, 0);
                        currentBox = boxCache[3];
                        GameUtils.drawOutlinedString(g, "个",
                                currentBox[1] + currentBox[3] / 2,
                                currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                                17, 0xffffff, 0);
                    }
                    break;
                }

                // ===== 20: 说明列表界面 =====
                case 20: {
                    // Boxes of notesScreenId: 0 background, 1 list frame, 2 text, 3-6 rows, 7
                    // scroll bar.
                    currentBox = getSpriteBoxes(menuBoxId)[10];
                    int dialogCx = currentBox[1] + currentBox[3] / 2;
                    int dialogCy = currentBox[2] + currentBox[4] / 2;
                    drawSpriteInBox(g, notesScreenId, currentBox);
                    currentBox = (boxCache = getSpriteBoxesAt(notesScreenId, dialogCx, dialogCy))[0];
                    fillBox(g, currentBox, 0xf4e7cb);
                    drawFramedBox(g, currentBox, (byte) 1);

                    currentBox = boxCache[1];
                    drawFramedBox(g, currentBox, (byte) 0);

                    int[][] skillBoxes = {
                            boxCache[3], boxCache[4], boxCache[5], boxCache[6]
                    };
                    drawItemList(g, skillCursorState, skillNames,
                            skillBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);

                    currentBox = boxCache[7];
                    drawBoxWithBar(g, getCursorPageSize(skillCursorState),
                            getCursorIndex(skillCursorState), currentBox, 0, 0xffffff);

                    // 可滚动的说明文字
                    currentBox = boxCache[2];
                    drawFramedBox(g, currentBox, (byte) 0);
                    currentBox = new int[]{currentBox[0],
                            currentBox[1] + 5, currentBox[2] + 5,
                            currentBox[3] - 10, currentBox[4] - 10};
                    // Guards the empty case; the cursor index is 0 even when there are no entries.
                    if (skillDescs.length > 0) {
                        g.setColor(0);
                        int descHeight = drawWrappedInBoxDefault(g, skillDescs[getCursorIndex(skillCursorState)],
                                scrollX, currentBox, 20, -1);
                        scrollX -= 2;
                        if (descHeight < -scrollX) {
                            scrollX = (short) currentBox[4];
                        }
                    }
                    break;
                }

                // ===== 21: 物品界面 =====
                case 21: {
                    // Laid out like the skill view: rows 4-8, bar 9 and description 3.
                    currentBox = getSpriteBoxes(menuBoxId)[10];
                    int dialogCx = currentBox[1] + currentBox[3] / 2;
                    int dialogCy = currentBox[2] + currentBox[4] / 2;
                    drawSpriteInBox(g, goodsScreenId, currentBox);
                    currentBox = (boxCache = getSpriteBoxesAt(goodsScreenId, dialogCx, dialogCy))[0];
                    fillBox(g, currentBox, 0xf4e7ce);
                    drawFramedBox(g, currentBox, (byte) 1);

                    currentBox = boxCache[1];
                    drawPlayerPanel(g, player,
                            currentBox[1] + currentBox[3] / 2,
                            currentBox[2] + currentBox[4] / 2);

                    currentBox = boxCache[2];
                    drawFramedBox(g, currentBox, (byte) 0);

                    int[][] itemBoxes = {
                            boxCache[4], boxCache[5], boxCache[6], boxCache[7], boxCache[8]
                    };
                    drawItemList(g, itemCursorState, itemNames,
                            itemBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);

                    currentBox = boxCache[9];
                    drawBoxWithBar(g, getCursorPageSize(itemCursorState),
                            getCursorIndex(itemCursorState), currentBox, 0xffffff, 0);

                    // 选中物品的描述框
                    currentBox = boxCache[3];
                    drawFramedBox(g, currentBox, (byte) 0);
                    currentBox = new int[]{currentBox[0],
                            currentBox[1] + 5, currentBox[2] + 5,
                            currentBox[3] - 10, currentBox[4] - 10};
                    // No description is drawn when the list is empty and selectedItem is null.
                    if (selectedItem != null) {
                        g.setColor(0);
                        drawWrappedInBoxDefault(g, selectedItem.goodsDesc,
                                0, currentBox, 20, -1);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * 进入状态：若已在栈中则回退到该层，否则压栈，然后初始化该界面
     */
    public static void enterState(int targetState) {
        // Search goes from the bottom and stops at the first match, rewinding to that level. With
        // stack [1, 2, 15] and target 2, the stack becomes [1, 2], current 2, previous 1. Dropped
        // levels skip popState, so their cleanup does not run.
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == targetState) {
                found = true;
                stackTop = i;
                curState = stateStack[stackTop];
                if (stackTop > 0) {
                    prevState = stateStack[stackTop - 1];
                } else {
                    prevState = -1;
                }
                break;
            }
        }
        // Not on the stack: push it on top. stateStack has 15 slots, so at most 15 states can
        // nest.
        if (!found) {
            prevState = curState;
            curState = targetState;
            stackTop++;
            stateStack[stackTop] = curState;
        }

        // Setup runs for a rewind as well as a push, so returning to a state resets its cursors
        // and lists.
        switch (curState) {
            case 0:
                return;

            case 1:
                // Opening the title resets the cursor, closes help and about, and restarts the
                // intro.
                menuCursor = 0;
                showAbout = false;
                showHelp = false;
                // Title images load only when absent; popState sets both back to null when the
                // title is left.
                if (exitImage == null) {
                    exitImage = GameUtils.loadImage("gplus/exit");
                }
                if (titleImage == null) {
                    titleImage = GameUtils.loadImage("fengmian");
                }
                introTimer = 0;
                titleFrame = 0;
                introActive = true;
                return;

            case 2:
                // The row cursor moves left and right over five rows, and the member picker moves
                // up and down over the current party.
                resetCursor(menuCursorState, CHARACTER_MENU_ORDER.length, 0);
                partyMembers = PartyManager.getActiveRoles();
                resetCursor(partyCursorState, partyMembers.length, 1);
                menuAnimFrame = 0;
                partySelectActive = false;
                return;

            case 3:
                animIndex = 0;
                return;

            case 4:
                return;

            case 5:
                // The opening animation restarts from frame 0 with slot 0 selected.
                resetCursor(commandSlot, COMMAND_ACTION_FOR_SLOT.length, 0);
                commandSlot[0] = 0;
                commandMenuFrame = 0;
                return;

            case 6: {
                PartyMember p = player;
                // Opening starts at the last list frame and counts down, so the list slides in on
                // the following updates.
                skillScrollUp = true;
                skillCount = countSprites(battleListId);
                scrollIndex = skillCount - 1;
                skillList = p.getItems();
                listNames = new String[skillList.length];
                for (int i = 0; i < listNames.length; i++) {
                    Item item = skillList[i];
                    // Null skills get a dash label so rows stay aligned with skillList indexes.
                    if (item == null) {
                        listNames[i] = "------";
                    } else {
                        listNames[i] = skillList[i].name;
                    }
                }
                // The battle list pages 4 per page, matching its four row boxes.
                setPaging(listCursorState, listNames.length, 4, -1, 1);
                scrollX = 0;
                return;
            }

            case 7:
                // Same opening as the skill list; labels are "name x quantity".
                itemCount = countSprites(battleListId);
                itemScrollUp = true;
                scrollIndex = itemCount - 1;
                itemList = PartyManager.getGoodsList();
                itemNames = new String[itemList.length];
                for (int i = 0; i < itemList.length; i++) {
                    itemNames[i] = new StringBuffer().append(itemList[i].goodsName)
                            .append("x").append(itemList[i].quantity).toString();
                }
                setPaging(itemCursorState, itemList.length, 4, -1, 1);
                scrollX = 0;
                return;

            case 10:
                resetCursor(mainMenuCursor, mainMenuLabels.length, 1);
                return;

            case 11:
                return;

            case 12:
                return;

            case 13:
                resetCursor(yesNoCursor, 2, 0);
                return;

            case 14:
                return;

            case 15:
                // The row is zeroed before loadEquipList so the restored row is 0, and the preview
                // starts on what slot 0 holds.
                equipSlotState[0] = 0;
                resetCursor(equipCursorState, 2, 1);
                equipActive = false;
                loadEquipList();
                equipPreview = player.getEquipment((byte) 0);
                scrollX = 0;
                return;

            case 16:
                loadSkillList();
                return;

            case 17: {
                // The tree layout depends on the member: stats[9] offsets the base group.
                treeSpriteId = player.stats[9] + treeSpriteBase;
                treeNodeBoxes = getSpriteBoxes(treeSpriteId);
                skillTree = player.skills;
                treeCursor = skillTree.getCursor();
                // The view centres on the node the member's SkillTree last stored as its cursor.
                cursorX = treeNodeBoxes[treeCursor][1] + treeNodeBoxes[treeCursor][3] / 2;
                cursorY = treeNodeBoxes[treeCursor][2] + treeNodeBoxes[treeCursor][4] / 2;
                treeHint = skillTree.describe(treeCursor);
                return;
            }

            case 18: {
                // A non-negative Game.tradeIndex names the shop; otherwise the fixed sell caption
                // is used. tradeView must already be set, because loadTradeList reads it.
                if (Game.tradeIndex >= 0) {
                    tradeHeader = PartyManager.getShopName(Game.tradeIndex);
                } else {
                    tradeHeader = "卖出";
                }
                loadTradeList();
                break;
            }

            case 20:
                loadSkillNames();
                return;

            case 21:
                // The row is zeroed before loading so the first item is highlighted and previewed.
                itemCursorState[0] = 0;
                loadItemList();
                selectedItem = itemList.length == 0
                        ? null
                        : itemList[0];
                return;

            default:
                break;
        }
    }

    /**
     * 出栈返回上一级状态
     */
    public static void popState() {
        // The lower state is not set up again, so its cursors and lists keep their values from
        // before the push.
        prevState = curState;
        stackTop--;
        if (stackTop >= 0) {
            curState = stateStack[stackTop];
        } else {
            curState = -1;
            // Popping an empty stack leaves stackTop at -1, not lower.
            if (stackTop < -1) {
                stackTop = -1;
            }
        }

        switch (prevState) {
            case 0:
                return;

            case 1:
                // Leaving the title releases its two images; entering it again reloads them.
                titleImage = null;
                exitImage = null;
                break;

            default:
                break;
        }
    }

    /**
     * 清空整个状态栈
     */
    public static void clearStates() {
        // Pops one level at a time so each level's popState cleanup runs.
        while (stackTop >= 0) {
            popState();
        }
    }

    // ==================== 图形辅助方法 ====================

    /**
     * 填充指定的 box
     */
    private static void fillBox(Graphics g, int[] box, int color) {
        fillRect(g, box[1], box[2], box[3], box[4], color);
    }

    /**
     * 填充矩形，完成后恢复原画笔颜色
     */
    private static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        // Restoring the colour lets callers keep the text colour they set before a fill.
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(oldColor);
    }

    /**
     * 绘制 box 边框，完成后恢复原画笔颜色
     */
    private static void drawBox(Graphics g, int[] box, int color) {
        int x = box[1];
        int y = box[2];
        int w = box[3];
        int h = box[4];

        int colorValue = color;
        int h1 = h;
        int w1 = w;
        int y1 = y;
        int x1 = x;
        Graphics gr = g;

        int oldColor = g.getColor();
        gr.setColor(colorValue);
        // drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the outline inside the box.
        gr.drawRect(x1, y1, w1 - 1, h1 - 1);
        gr.setColor(oldColor);
    }

    /**
     * 把精灵分组、序号和帧号合成一个精灵 ID
     */
    private static int packSpriteId(int group, int index, int frame) {
        // Example: packSpriteId(1, 4, 5) = 0x010405. Index and frame must stay below 256, because
        // they are read back with & 0xff.
        return group << 16 | index << 8 | frame;
    }

    /**
     * 绘制可滚动的文字界面（标题 + 文字框），用于帮助/关于界面。
     *
     * @param title  标题文字
     * @param text   正文文本（用 & 换行）
     * @param align  文字对齐锚点
     */
    private static void drawHelpScreen(Graphics g, String title, String text, int align) {
        // Boxes of BTN_BACK's group: 0 title, 1 outline, 2 text area, 3 up arrow, 4 down arrow;
        // the touch code tests 3 and 4.
        Game.drawBackdrop(g, 0xf4e7cb);

        currentBox = (boxCache = getSpriteBoxes(BTN_BACK))[0];
        g.setColor(0);
        drawTextAligned(g, title, currentBox, Graphics.TOP | Graphics.HCENTER);

        currentBox = boxCache[1];
        drawBox(g, currentBox, 0x484876);

        currentBox = boxCache[2];
        g.setColor(0);
        // The returned height drives the scroll limits and arrows below.
        int textHeight = drawWrappedInBox(g, text, helpScroll, currentBox, align);

        // 按住上下键滚动
        if (KeyInput.isHeld(KEY_UP)) {
            // Scrolling runs while painting, 2 pixels per frame while a key is held, and stays
            // between box height minus text height and 0. A 200-pixel box with 300 pixels of text
            // bottoms out at -100.
            if ((helpScroll += 2) > 0) {
                helpScroll = 0;
            }
        } else if (KeyInput.isHeld(KEY_DOWN)) {
            helpScroll -= 2;
            // Text shorter than the box never scrolls.
            if (textHeight < currentBox[4]) {
                helpScroll = 0;
            } else if (helpScroll < currentBox[4] - textHeight) {
                helpScroll = currentBox[4] - textHeight;
            }
        }

        // 还能滚动时显示上下箭头
        if (helpScroll > currentBox[4] - textHeight) {
            // The down arrow shows while more text lies below, and the up arrow while scrolled
            // away from the top.
            currentBox = boxCache[4];
            drawSpriteInBox(g, BTN_DOWN, currentBox);
        }
        if (helpScroll < 0) {
            currentBox = boxCache[3];
            drawSpriteInBox(g, BTN_UP, currentBox);
        }

        g.setColor(0);
        g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 渲染翻页过渡画面
     */
    public static void drawTransition(Graphics g, int xOffset, boolean pageB) {
        // With pageB, transitionId is drawn at (xOffset, 0) with black to its right; otherwise
        // transitionIdAlt is drawn with black to its left.
        int baseId = transitionId;
        if (!pageB) {
            baseId = transitionIdAlt;
        }
        drawSpriteGroup(g, baseId, xOffset, 0);
        g.setColor(0);
        if (pageB) {
            g.fillRect(xOffset, 0, 240, 320);
            return;
        }
        g.fillRect(0, 0, xOffset, 320);
    }

    /**
     * 绘制角色属性面板（头像 / HP / MP / 攻防速 / 经验 / 级别）
     */
    private static void drawPlayerPanel(Graphics g, PartyMember member, int x, int y) {
        // Boxes of menuLeftId: 0 portrait, 1 HP bar, 2 MP bar, then label/value pairs 3/4 attack,
        // 5/6 defense, 7/8 speed, 9/10 experience, 11/12 level. The method overwrites currentBox.
        int[][] panelBoxes = getSpriteBoxesAt(menuLeftId, x, y);
        drawSpriteGroup(g, menuLeftId, x, y);

        // 头像
        currentBox = panelBoxes[0];
        int faceIdx = member.stats[9];
        drawSpriteInBox(g, menuIconBase + faceIdx, currentBox);

        // HP
        currentBox = panelBoxes[1];
        drawSpriteInBox(g, menuValueId, currentBox);
        // The fill sprite is clipped to cur*width/max. HP 30 of 120 in an 80-pixel bar shows 20
        // pixels.
        int partialW = member.stats[3] * currentBox[3] / member.stats[2];
        g.setClip(currentBox[1], currentBox[2], partialW, currentBox[4]);
        drawSpriteInBox(g, menuTitleId, currentBox);
        // The clip returns to the full screen, not to any clip the caller had.
        g.setClip(0, 0, 240, 320);
        drawAlignedString(g, new StringBuffer()
                .append(member.stats[3]).append("/")
                .append(member.stats[2]).toString(),
                currentBox, 1, 0);

        // MP
        currentBox = panelBoxes[2];
        drawSpriteInBox(g, menuStatId, currentBox);
        partialW = member.stats[5] * currentBox[3] / member.stats[4];
        g.setClip(currentBox[1], currentBox[2], partialW, currentBox[4]);
        drawSpriteInBox(g, menuLabelId, currentBox);
        g.setClip(0, 0, 240, 320);
        drawAlignedString(g, new StringBuffer()
                .append(member.stats[5]).append("/")
                .append(member.stats[4]).toString(),
                currentBox, 1, 0);

        // 攻击力
        currentBox = panelBoxes[3];
        drawTextAligned(g, "攻击：", currentBox, Graphics.TOP | Graphics.LEFT);
        currentBox = panelBoxes[4];
        drawAlignedString(g, new StringBuffer()
                        .append(member.getAttack()).append("").toString(),
                currentBox, 0, 0);

        // 防御
        currentBox = panelBoxes[5];
        drawTextAligned(g, "防御：", currentBox, Graphics.TOP | Graphics.LEFT);
        currentBox = panelBoxes[6];
        drawAlignedString(g, new StringBuffer()
                        .append(member.getDefense()).append("").toString(),
                currentBox, 0, 0);

        // 速度
        currentBox = panelBoxes[7];
        drawTextAligned(g, "速度：", currentBox, Graphics.TOP | Graphics.LEFT);
        currentBox = panelBoxes[8];
        drawAlignedString(g, new StringBuffer()
                        .append(member.stats[1]).append("").toString(),
                currentBox, 0, 0);

        // 经验值
        currentBox = panelBoxes[9];
        drawTextAligned(g, "经验：", currentBox, Graphics.TOP | Graphics.LEFT);
        currentBox = panelBoxes[10];
        // Experience is left-aligned while the other values are centred.
        drawAlignedString(g, new StringBuffer()
                        .append(member.stats[10]).append("").toString(),
                currentBox, 0, 1);

        // 级别
        currentBox = panelBoxes[11];
        drawTextAligned(g, "级别：", currentBox, Graphics.TOP | Graphics.LEFT);
        currentBox = panelBoxes[12];
        drawAlignedString(g, new StringBuffer()
                        .append(member.stats[8]).append("").toString(),
                currentBox, 0, 0);
    }

    /**
     * 载入当前槽位可装备的装备列表；首项为"卸下"，并保留原来的光标行。
     */
    private static void loadEquipList() {
        // Candidates of the current slot's type are fetched, then filtered to those the player can
        // equip.
        inventoryItems = PartyManager.getEquipmentByType(equipCursorState[0]);

        // 只保留当前角色能装备的
        Vector filtered = new Vector();
        for (int i = 0; i < inventoryItems.length; i++) {
            if (player.canEquip(inventoryItems[i])) {
                filtered.addElement(inventoryItems[i]);
            }
        }
        inventoryItems = new Equipment[filtered.size()];
        int idx = 0;
        Enumeration en = filtered.elements();
        while (en.hasMoreElements()) {
            inventoryItems[idx] = (Equipment) en.nextElement();
            idx++;
        }

        // Labels are shifted by one because row 0 is the fixed unequip entry.
        equipLabels = new String[inventoryItems.length + 1];
        for (int i = 0; i < inventoryItems.length; i++) {
            equipLabels[i + 1] = new StringBuffer()
                    .append(inventoryItems[i].name).append("x")
                    .append(inventoryItems[i].quantity).toString();
        }

        equipLabels[0] = "卸下";

        // setPaging zeroes row, page and offset; only the row is put back, so the highlighted row
        // survives a reload while page and offset return to 0.
        savedCursor = equipSlotState[0];
        setPaging(equipSlotState, equipLabels.length, 3, -1, 1);
        equipSlotState[0] = savedCursor;
    }

    /**
     * 更新装备界面：切换槽位、选择装备、装备/卸下。
     *
     * @return 始终为 0
     */
    private static int updateEquipList() {
        // While the candidate list is active, the slot cursor is frozen.
        if (equipActive) {
            switch (moveCursor(equipSlotState)) {
                case -3: // 移动：更新预览装备
                    // Row 0 previews nothing (unequip); row n previews inventoryItems[n-1].
                    equipPreview = getCursorIndex(equipSlotState) == 0
                            ? null
                            : inventoryItems[getCursorIndex(equipSlotState) - 1];
                    break;
                case -2: // 取消：退出装备选择
                    KeyInput.reset();
                    equipActive = false;
                    equipPreview = player.getEquipment(equipCursorState[0]);
                    break;
                case -1: // 确认：装备/卸下
                    // Row 0 unequips the slot. Otherwise the chosen piece is worn and one unit is
                    // removed from party stock.
                    if (getCursorIndex(equipSlotState) == 0) {
                        player.unequip(equipCursorState[0]);
                    } else if (inventoryItems.length > 0) {
                        Equipment equip = inventoryItems[getCursorIndex(equipSlotState) - 1];
                        player.equip(equip);
                        PartyManager.removeEquipment(equip.equipIndex, 1);
                    }
                    // Equipping or unequipping changes stock, so the list is rebuilt before the
                    // preview is read again.
                    loadEquipList();
                    // The preview is refreshed only when more than one candidate remains.
                    if (inventoryItems.length > 1) {
                        equipPreview = getCursorIndex(equipSlotState) == 0
                                ? null
                                : inventoryItems[getCursorIndex(equipSlotState) - 1];
                    }
                    break;
                default:
                    break;
            }
            return 0;
        }

        // Up and down switch between the two slots, and each switch reloads candidates and
        // previews that slot's current piece.
        switch (handleListInput(equipCursorState)) {
            case -3: // 切换槽位
                equipPreview = player.getEquipment(equipCursorState[0]);
                loadEquipList();
                break;
            case -2: // 取消：退出
                KeyInput.reset();
                popState();
                break;
            case -1: // 确认：进入装备选择
                KeyInput.reset();
                // There is nothing to pick when the slot has no candidates and nothing worn;
                // otherwise the list opens with no preview until the cursor moves.
                if (inventoryItems.length <= 0 && equipPreview == null) {
                    break;
                }
                equipActive = true;
                equipPreview = null;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 绘制装备界面：槽位、候选列表、描述和属性变化标记
     */
    private static void drawEquipScreen(Graphics g) {
        // Centred on box 10 of the character menu. Boxes of equipScreenId: 1 member panel, 2-3
        // slots, 4 list frame, 5 scroll bar, 6 description, 7-9 rows.
        int[] dialogBox = getSpriteBoxes(menuBoxId)[10];
        currentBox = (boxCache = getSpriteBoxesAt(equipScreenId,
                dialogBox[1] + dialogBox[3] / 2, dialogBox[2] + dialogBox[4] / 2))[0];
        fillBox(g, currentBox, 0xf4e7cb);
        drawFramedBox(g, currentBox, (byte) 1);
        drawSpriteInBox(g, equipScreenId, dialogBox);

        // 角色属性面板
        currentBox = boxCache[1];
        // The panel centre is kept so the stat marks can reuse the panel's box layout further
        // down.
        int panelCx = currentBox[1] + currentBox[3] / 2;
        int panelCy = currentBox[2] + currentBox[4] / 2;
        drawPlayerPanel(g, player, panelCx, panelCy);

        // 装备槽位
        for (int i = 0; i < EQUIP_SLOT_LABELS.length; i++) {
            // Slot i uses box i + 2; the label is the slot prefix followed by the worn piece's
            // name or the empty-slot text.
            currentBox = boxCache[i + 2];
            String subStr = EQUIP_SLOT_LABELS[i];
            Equipment equip = player.getEquipment((byte) i);
            String label = new StringBuffer()
                    .append(subStr).append(equip == null ? " 空 " : equip.name).toString();
            if (i == equipCursorState[0]) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0);
            }
            g.drawString(label, currentBox[1] + currentBox[3] / 2,
                    currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                    17);
        }

        // 列表框及滚动条
        currentBox = boxCache[4];
        drawFramedBox(g, currentBox, (byte) 0);
        currentBox = boxCache[5];
        // The bar counts the unequip row too, since it uses the paged total.
        drawBoxWithBar(g, getCursorPageSize(equipSlotState),
                getCursorIndex(equipSlotState), currentBox);

        // 预览装备描述框
        currentBox = boxCache[6];
        drawFramedBox(g, currentBox, (byte) 1);
        if (equipPreview != null) {
            g.setColor(0);
            currentBox = new int[]{currentBox[0],
                    currentBox[1] + 5, currentBox[2] + 5,
                    currentBox[3] - 10, currentBox[4] - 10};
            int descHeight = drawWrappedInBoxDefault(g, equipPreview.description,
                    scrollX, currentBox, 20, -1);
            scrollX -= 2;
            // Same upward auto-scroll and reset as the battle list descriptions.
            if (descHeight < -scrollX) {
                scrollX = (short) currentBox[4];
            }
        }

        // 候选列表（每页 3 项）
        int[][] itemBoxes = {
                boxCache[7], boxCache[8], boxCache[9]
        };
        // The highlight shows only while the candidate list is active.
        drawItemList(g, equipSlotState, equipLabels,
                itemBoxes, -1, -1, -1, -1, 0xff0000, 0, 0, 0, equipActive);

        // 属性比较标记（2=提升，1=下降）
        boxCache = getSpriteBoxesAt(menuLeftId, panelCx, panelCy);
        // Rows of the panel layout get marks: 1 HP bar, 2 MP bar, 4 attack value, 6 defense value
        // and 8 speed value. Each mark is drawn 6 pixels right of its box.
        Equipment currentEquip = player.getEquipment(equipCursorState[0]);
        currentBox = boxCache[1];
        // Compares the preview with the piece now in the slot; an unchanged value draws no mark.
        byte ip1 = compareEquip(equipPreview, currentEquip, (byte) 0);
        if (ip1 == 2) {
            drawSpriteGroup(g, markGood,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        } else if (ip1 == 1) {
            drawSpriteGroup(g, markBad,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        }
        currentBox = boxCache[2];
        byte ip2 = compareEquip(equipPreview, currentEquip, (byte) 1);
        if (ip2 == 2) {
            drawSpriteGroup(g, markGood,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        } else if (ip2 == 1) {
            drawSpriteGroup(g, markBad,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        }
        currentBox = boxCache[4];
        byte ip3 = compareEquip(equipPreview, currentEquip, (byte) 2);
        if (ip3 == 2) {
            drawSpriteGroup(g, markGood,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        } else if (ip3 == 1) {
            drawSpriteGroup(g, markBad,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        }
        currentBox = boxCache[6];
        byte ip4 = compareEquip(equipPreview, currentEquip, (byte) 3);
        if (ip4 == 2) {
            drawSpriteGroup(g, markGood,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        } else if (ip4 == 1) {
            drawSpriteGroup(g, markBad,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        }
        currentBox = boxCache[8];
        byte ip5 = compareEquip(equipPreview, currentEquip, (byte) 4);
        if (ip5 == 2) {
            drawSpriteGroup(g, markGood,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        } else if (ip5 == 1) {
            drawSpriteGroup(g, markBad,
                    currentBox[1] + currentBox[3] + 6,
                    currentBox[2] + currentBox[4] / 2);
        }
    }

    /**
     * 比较两件装备的单项属性，返回 0=相等，1=下降，2=提升
     *
     * @param a  预览装备（可为 null）
     * @param b  当前装备（可为 null）
     * @param field 面板上的属性行（0~4）
     */
    private static byte compareEquip(Equipment a, Equipment b, byte field) {
        // Panel row to getValue index: 0→2, 1→3, 2→0, 3→1, 4→4. A null piece counts as 0.
        short vA = 0, vB = 0;
        switch (field) {
            case 0:
                vA = a == null ? 0 : a.getValue(2, 0);
                vB = b == null ? 0 : b.getValue(2, 0);
                break;
            case 1:
                vA = a == null ? 0 : a.getValue(3, 0);
                vB = b == null ? 0 : b.getValue(3, 0);
                break;
            case 2:
                vA = a == null ? 0 : a.getValue(0, 0);
                vB = b == null ? 0 : b.getValue(0, 0);
                break;
            case 3:
                vA = a == null ? 0 : a.getValue(1, 0);
                vB = b == null ? 0 : b.getValue(1, 0);
                break;
            case 4:
                vA = a == null ? 0 : a.getValue(4, 0);
                vB = b == null ? 0 : b.getValue(4, 0);
                break;
            default:
                break;
        }
        // A preview of 12 against a worn 8 returns 2; 5 against 8 returns 1.
        if (vA > vB) {
            return 2;
        } else if (vA < vB) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 载入持有物品列表并重新分页（保留光标行）
     */
    private static void loadItemList() {
        // Pages 5 per page for the states that use this loader.
        itemList = PartyManager.getGoodsList();
        itemNames = new String[itemList.length];
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i] = new StringBuffer()
                    .append(itemList[i].goodsName).append("x")
                    .append(itemList[i].quantity).toString();
        }
        // The row is clamped to the new count. If row 4 was saved and 3 items remain, the row
        // becomes min(4, 2) = 2; an empty list gives 0.
        savedCursor = itemCursorState[0];
        setPaging(itemCursorState, itemList.length, 5, -1, 1);
        itemCursorState[0] = (byte) Math.min(savedCursor, Math.max(0, itemList.length - 1));
    }

    /**
     * 载入当前角色的技能列表并分页
     */
    private static void loadSkillList() {
        // Unlike state 6, names are read directly, so a null entry in getItems would fail here.
        skillList = player.getItems();
        listNames = new String[skillList.length];
        for (int i = 0; i < listNames.length; i++) {
            listNames[i] = skillList[i].name;
        }
        setPaging(listCursorState, skillList.length, 5, -1, 1);
        // The first skill is previewed because the cursor starts at row 0.
        selectedSkill = skillList.length == 0 ? null : skillList[0];
    }

    /**
     * 更新技能查看界面：移动时更新预览，取消时退出。
     *
     * @return 始终为 0
     */
    private static int updateSkillList() {
        // Only moves and cancel are handled; confirm does nothing on this screen.
        switch (moveCursor(listCursorState)) {
            case -3:
                selectedSkill = skillList.length == 0
                        ? null
                        : skillList[getCursorIndex(listCursorState)];
                break;
            case -2:
                KeyInput.reset();
                popState();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 从 Game 的 ID 列表载入名称和说明；说明优先取 skillOverrides 中的值。
     */
    private static void loadSkillNames() {
        // Each Game.skillIds element is an int[] whose [0] is the id.
        skillNames = new String[Game.skillIds.size()];
        skillDescs = new String[Game.skillIds.size()];
        int k = 0;
        Enumeration en = Game.skillIds.elements();
        while (en.hasMoreElements()) {
            // Names and descriptions sit in pairs: id 3 uses Game.skillLabels[6] as the name and
            // index 7 as the default description.
            int skillId = ((int[]) en.nextElement())[0];
            skillNames[k] = Game.skillLabels[skillId << 1];
            // A non-null entry at the same index in Game.skillOverrides replaces the default
            // description.
            if (Game.skillOverrides[(skillId << 1) + 1] == null) {
                skillDescs[k] = Game.skillLabels[(skillId << 1) + 1];
            } else {
                skillDescs[k] = Game.skillOverrides[(skillId << 1) + 1];
            }
            k++;
        }
        // scrollX is reset so the first description starts at the top.
        setPaging(skillCursorState, skillNames.length, 5, -1, 1);
        scrollX = 0;
    }

    /**
     * 载入交易列表：购买时取商店货品；卖出时合并持有的物品和装备。
     */
    private static void loadTradeList() {
        // Buying lists the stock of shop Game.tradeIndex.
        if (tradeView) {
            tradeList = PartyManager.getShopItems(Game.tradeIndex);
        } else {
            // Selling lists goods first, then equipment, so indexes past goods.length are
            // equipment.
            Goods[] goods = PartyManager.getGoodsList();
            Equipment[] eqs = PartyManager.getEquipmentList();
            tradeList = new InventoryItem[goods.length + eqs.length];
            for (int i = 0; i < goods.length; i++) {
                tradeList[i] = goods[i];
            }
            for (int i = 0; i < eqs.length; i++) {
                tradeList[i + goods.length] = eqs[i];
            }
        }
        tradeNames = new String[tradeList.length];
        tradePrices = new String[tradeList.length];
        tradeCounts = new String[tradeList.length];
        for (int i = 0; i < tradeList.length; i++) {
            tradeNames[i] = tradeList[i].getName();
            if (tradeView) {
                tradePrices[i] = new StringBuffer()
                        .append(tradeList[i].getPrice()).append("").toString();
            } else {
                // 卖出：显示半价
                tradePrices[i] = new StringBuffer()
                        .append(tradeList[i].getPrice() / 2).append("").toString();
            }
            // Owned counts come from PartyManager by id, split by type.
            if (tradeList[i] instanceof Goods) {
                tradeCounts[i] = new StringBuffer()
                        .append(PartyManager.countGoods(tradeList[i].getId())).append("").toString();
            } else if (tradeList[i] instanceof Equipment) {
                tradeCounts[i] = new StringBuffer()
                        .append(PartyManager.countEquipment(tradeList[i].getId())).append("").toString();
            }
        }
        // Five rows per page, matching the five row boxes of each column.
        setPaging(tradeCursorRow, tradeList.length, 5, -1, 1);
    }

    /**
     * 技能树界面：方向移动、消耗经验解锁、不足提示。
     *
     * @return 始终为 0
     */
    private static int updateSkillTree() {
        // While the "not enough" message shows, the tree ignores all keys.
        if (treeError) return 0;

        int nextPos = -1;
        if (KeyInput.isPressed(KEY_UP)) {
            KeyInput.reset();
            // SkillTree.getPrerequisite gives the neighbour in a direction (up 2, down 3, left 0,
            // right 1); a negative result means none, and the cursor stays.
            nextPos = skillTree.getPrerequisite(treeCursor, 2);
        } else if (KeyInput.isPressed(KEY_DOWN)) {
            KeyInput.reset();
            nextPos = skillTree.getPrerequisite(treeCursor, 3);
        } else if (KeyInput.isPressed(KEY_LEFT)) {
            KeyInput.reset();
            nextPos = skillTree.getPrerequisite(treeCursor, 0);
        } else if (KeyInput.isPressed(KEY_RIGHT)) {
            KeyInput.reset();
            nextPos = skillTree.getPrerequisite(treeCursor, 1);
        } else if (KeyInput.isPressed(KEY_FIRE)) {
            KeyInput.reset();
            // Only nodes the tree reports as unlockable react to fire.
            if (skillTree.canUnlock(treeCursor)) {
                // The cost from getCost(cursor, 8) is paid out of stats[10]. With 30 available and
                // a cost of 50, the message shows instead.
                if (player.stats[10] >= skillTree.getCost(treeCursor, (byte) 8)) {
                    player.stats[10] -= skillTree.getCost(treeCursor, (byte) 8);
                    skillTree.unlock(treeCursor);
                    // Stores the new cursor in the tree so reopening state 17 centres on this
                    // node.
                    skillTree.setCursor(treeCursor);
                } else {
                    treeError = true;
                    messageTimer = 0;
                }
            }
        } else if (KeyInput.isPressed(KEY_SOFT_RIGHT)) {
            KeyInput.reset();
            popState();
        }
        // A move recentres the view and refreshes the hint.
        if (nextPos >= 0) {
            treeCursor = nextPos;
            cursorX = treeNodeBoxes[treeCursor][1] + treeNodeBoxes[treeCursor][3] / 2;
            cursorY = treeNodeBoxes[treeCursor][2] + treeNodeBoxes[treeCursor][4] / 2;
            treeHint = skillTree.describe(treeCursor);
        }
        return 0;
    }

    /**
     * 绘制技能树界面：以光标格为中心的树图、格子状态、说明文字。
     */
    private static void drawSkillTree(Graphics g) {
        // Centred on box 10 of the character menu. Boxes of treeScreenId: 0 background, 1 member
        // panel, 2 tree view, 3 hint.
        int[] dialogBox = getSpriteBoxes(menuBoxId)[10];
        currentBox = (boxCache = getSpriteBoxesAt(treeScreenId,
                dialogBox[1] + dialogBox[3] / 2, dialogBox[2] + dialogBox[4] / 2))[0];
        fillBox(g, currentBox, 0xf4e7cb);
        drawFramedBox(g, currentBox, (byte) 0);
        drawSpriteInBox(g, treeScreenId, dialogBox);

        currentBox = boxCache[1];
        drawPlayerPanel(g, player,
                currentBox[1] + currentBox[3] / 2,
                currentBox[2] + currentBox[4] / 2);

        // 树图区域，以光标所在格为中心
        currentBox = boxCache[2];
        // Clears the view to black, then clips drawing to it so the moved tree cannot spill out.
        fillBox(g, currentBox, 0);
        g.setClip(currentBox[1], currentBox[2], currentBox[3], currentBox[4]);
        // The translation puts the selected node's centre in the view middle. A view at x 20 with
        // width 200 has its middle at 120, so cursorX 300 gives -180.
        g.translate(-cursorX + currentBox[1] + currentBox[3] / 2,
                -cursorY + currentBox[2] + currentBox[4] / 2);

        // The tree layout is drawn at its stored origin, so node boxes and artwork share the same
        // coordinates.
        drawScreenSprite(g, treeSpriteId);

        for (int i = 0; i < treeNodeBoxes.length; i++) {
            int[] slotBox = treeNodeBoxes[i];
            // Each node mark is centred on the top-left corner of its node box.
            if (skillTree.isUnlocked(i)) {
                drawSpriteGroup(g, unlockedNodeId, slotBox[1], slotBox[2]);
            } else {
                drawSpriteGroup(g, lockedNodeId, slotBox[1], slotBox[2]);
            }
        }

        // Undoes the translation before drawing the cursor and frames in screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        // 光标
        drawSpriteGroup(g, menuCursorIcon,
                currentBox[1] + currentBox[3] / 2 + 4,
                currentBox[2] + currentBox[4] / 2 + 4);
        // The cursor icon sits 4 pixels right of and below the view centre, where the selected
        // node is drawn.
        g.setClip(0, 0, 240, 320);

        // The frame is drawn after the full-screen clip is restored, so it is not cut by the view.
        drawFramedBox(g, currentBox, (byte) 1);

        // 当前格说明
        currentBox = boxCache[3];
        drawFramedBox(g, currentBox, (byte) 1);
        drawWrappedInBox(g, treeHint, 0, currentBox, Graphics.TOP | Graphics.LEFT);

        // The flag clears when the message ends, letting updateSkillTree take input again.
        if (treeError) {
            treeError = !drawTimedMessage(g, "精元不足！", 10);
        }
    }

    /**
     * 以全屏为范围绘制指定精灵组
     */
    public static final void drawScreen(Graphics g, int id) {
        drawScreenSprite(g, id);
    }

    /**
     * 取精灵组 box 表中的一项（level 3 与 0 相同）
     */
    public static final int[] getSpriteBoxEntry(int spriteId, int level) {
        int[][] boxes = getSpriteBoxes(spriteId);
        // Levels 0-2 return those boxes, 3 returns box 0 again, and anything else null.
        switch (level) {
            case 0:
                return boxes[0];
            case 1:
                return boxes[1];
            case 2:
                return boxes[2];
            case 3:
                return boxes[0];
            default:
                return null;
        }
    }

    /**
     * 取 TYPE_MASK 精灵组的第 1~3 个 box
     */
    public static final int[][] getMaskBoxes() {
        // Boxes 1-3 of TYPE_MASK are also the tap targets of Game's list rows in handleTouchAll.
        int[][] masks = new int[3][];
        int[][] boxes = getSpriteBoxes(TYPE_MASK);
        masks[0] = boxes[1];
        masks[1] = boxes[2];
        masks[2] = boxes[3];
        return masks;
    }

    /**
     * 绘制战斗中的角色动画与状态卡片。
     *
     * @param party     显示 HP 和 MP 条的角色
     * @param summons   只显示 HP 条的角色
     * @param waiting   叠加循环动画的角色（可为 null）
     */
    public static void drawPartyPanels(Graphics g, PartyMember[] party, PartyMember[] summons,
                                PartyMember[] waiting) {
        // Draws the battle layout first so actors and cards appear over it.
        drawScreenSprite(g, TYPE_SPRITE);

        // Active actors use TYPE_SPRITE boxes in order of their position in Sprite.activeIndices.
        for (int i = 0; i < Sprite.activeCount(); i++) {
            Animation anim = Sprite.members()[Sprite.activeIndices()[i]].getAnimation();
            // The first active actor is drawn with 1 as drawFrame's second argument, the rest with
            // 0.
            int mirrored = i == 0 ? 1 : 0;

            if (anim != null) {
                currentBox = (boxCache = getSpriteBoxes(TYPE_SPRITE))[i];
                anim.drawFrame(g, 4, mirrored != 0 ? 1 : 0,
                        currentBox[1] + currentBox[3] / 2,
                        currentBox[2] + currentBox[4] / 2, false);
            }
        }

        // Party cards show HP and MP; each card's slot is the member's faceIndex.
        for (int i = 0; i < party.length; i++) {
            PartyMember member = party[i];
            drawPartyCard(g, member.getAnimation(), 5,
                    member.stats[2], member.stats[3],
                    member.stats[4], member.stats[5], member.faceIndex);
        }

        for (int i = 0; i < summons.length; i++) {
            PartyMember member = summons[i];
            // Passing -1 as max MP makes drawPartyCard skip the MP bar and number.
            drawPartyCard(g, member.getAnimation(), 5,
                    member.stats[2], member.stats[3], -1, 0, member.faceIndex);
        }

        // spriteTick rises once per call, and every waiting member's card shows the same overlay
        // frame.
        if (waiting != null) {
            spriteTick++;
            for (int i = 0; i < waiting.length; i++) {
                byte code = waiting[i].faceIndex;
                currentBox = (boxCache = getSpriteBoxes(TYPE_SPRITE))[code * 3 + 7];
                int frameIdx = spriteTick % countSprites(partyFrameBase);
                int i1 = currentBox[1] + currentBox[3] / 2;
                int i2 = currentBox[2] + currentBox[4] / 2;
                drawSpriteGroup(g, partyFrameBase + frameIdx, i1, i2);
            }
        }
    }

    /**
     * 绘制单个角色卡片：头像框 + HP/MP 条 + 数值
     *
     * @param anim   角色动画
     * @param maxHp  最大 HP（小于 0 时不画 HP 条）
     * @param maxMp  最大 MP（小于 0 时不画 MP 条）
     */
    private static void drawPartyCard(Graphics g, Animation anim, int layer,
                               int maxHp, int curHp, int maxMp, int curMp,
                               int slot) {
        // A member without an animation gets no card at all.
        if (anim == null) return;

        // Card boxes of slot s: s*3+7 card, s*3+8 HP bar, s*3+9 MP bar. Slot 1 uses 10, 11 and 12.
        currentBox = (boxCache = getSpriteBoxes(TYPE_SPRITE))[slot * 3 + 7];
        drawSpriteInBox(g, cardFrame, currentBox);

        anim.drawFrame(g, 5, 0,
                currentBox[1] + currentBox[3] / 2,
                currentBox[2] + currentBox[4] / 2, false);

        // Only a negative max skips the bar, so a max of 0 still draws an empty bar.
        if (maxHp >= 0) {
            currentBox = boxCache[slot * 3 + 7 + 1];
            // Fill width is cur*width/max: 45 of 90 in a 60-pixel bar shows 30; a max of 0 or less
            // gives 0.
            int barW = maxHp <= 0 ? 0 : curHp * currentBox[3] / maxHp;

            drawSpriteInBox(g, hpBarBack, currentBox);

            // 按比例裁切后绘制填充部分
            g.setClip(currentBox[1], currentBox[2], barW, currentBox[4]);
            // The clip shows only the filled part of the fill sprite; it is then widened back to
            // the full screen.
            drawSpriteInBox(g, hpBarFill, currentBox);
            g.setClip(0, 0, 240, 320);

            // Numbers use boxes slot*2+27 (HP) and +28 (MP), left-aligned in glyph fonts 3 and 4.
            currentBox = boxCache[(slot << 1) + 27];
            drawAlignedString(g, new StringBuffer()
                            .append(curHp).append("/")
                            .append(maxHp).toString(),
                    currentBox, 3, 1);
        }

        if (maxMp >= 0) {
            currentBox = boxCache[slot * 3 + 7 + 2];
            drawSpriteInBox(g, mpBarBack, currentBox);
            int barW = maxMp <= 0 ? 0 : curMp * currentBox[3] / maxMp;
            g.setClip(currentBox[1], currentBox[2], barW, currentBox[4]);
            drawSpriteInBox(g, mpBarFill, currentBox);
            g.setClip(0, 0, 240, 320);

            currentBox = boxCache[(slot << 1) + 27 + 1];
            drawAlignedString(g, new StringBuffer()
                            .append(curMp).append("/")
                            .append(maxMp).toString(),
                    currentBox, 4, 1);
        }
    }

    /**
     * 播放 A 型过场动画的一帧
     *
     * @return true 表示动画播放完毕
     */
    public static boolean drawBlinkA(Graphics g, int a, int b) {
        // Each call draws one frame at a fixed point and advances blinkIndex.
        drawSpriteGroup(g, blinkFramesA + blinkIndex, 104, 144);
        // True once the index wraps to 0, which is the call that drew the last frame.
        blinkIndex = ++blinkIndex % countSprites(blinkFramesA);
        if (blinkIndex == 0) return true;
        return false;
    }

    /**
     * 播放 B 型过场动画的一帧
     *
     * @return true 表示动画播放完毕
     */
    public static boolean drawBlinkB(Graphics g, int a, int b) {
        // The wrap is set by the frame count of blinkFramesA's group, as in drawBlinkA.
        drawSpriteGroup(g, blinkFramesB + blinkIndex, 104, 144);
        blinkIndex = ++blinkIndex % countSprites(blinkFramesA);
        if (blinkIndex == 0) return true;
        return false;
    }

    /**
     * 播放 C 型过场动画的一帧
     *
     * @return true 表示动画播放完毕
     */
    public static boolean drawBlinkC(Graphics g, int a, int b) {
        // The wrap is set by the frame count of blinkFramesA's group, as in drawBlinkA.
        drawSpriteGroup(g, blinkFramesC + blinkIndex, 104, 144);
        blinkIndex = ++blinkIndex % countSprites(blinkFramesA);
        if (blinkIndex == 0) return true;
        return false;
    }

    /**
     * 绘制四向选择菜单的 4 个槽位
     */
    private static void drawCommandMenu(Graphics g) {
        // Box 25 of TYPE_SPRITE anchors the menu.
        currentBox = (boxCache = getSpriteBoxes(TYPE_SPRITE))[25];
        int listCx = currentBox[1] + currentBox[3] / 2;
        int listCy = currentBox[2] + currentBox[4] / 2;
        // The base sprite is drawn from frame 0, while slot boxes come from the current opening
        // frame, so the icons move out as the menu opens.
        drawSpriteGroup(g, commandMenuId, listCx, listCy);
        boxCache = getSpriteBoxesAt(commandMenuId + commandMenuFrame, listCx, listCy);

        int[][] slotBoxes = {
                boxCache[0], boxCache[1], boxCache[2], boxCache[3]
        };

        for (int i = 0; i < slotBoxes.length; i++) {
            currentBox = slotBoxes[i];
            // The selected slot adds the looping highlight and icon i + 4; the others use the
            // plain frame and icon i.
            if (commandSlot[0] == i) {
                // 选中状态：循环动画
                drawSpriteInBox(g, iconAnimA + commandIconFrame++ % countSprites(iconAnimA), currentBox);
                drawSpriteInBox(g, iconFrameB + i + 4, currentBox);
            } else {
                drawSpriteInBox(g, iconFrameA, currentBox);
                drawSpriteInBox(g, iconFrameB + i, currentBox);
            }
        }
    }

    /**
     * 是/否确认对话框
     */
    private static void drawConfirmDialog(Graphics g) {
        // Box 0 is the question area, and boxes 1 and 2 hold yes and no.
        drawScreenSprite(g, confirmBoxId);

        currentBox = (boxCache = getSpriteBoxes(confirmBoxId))[0];
        fillBox(g, currentBox, 0);
        drawBox(g, currentBox, 0xffffff);
        g.setColor(0xffffff);
        // The question is placed from box 0's top using the font height.
        g.drawString("确定吗？", currentBox[1] + currentBox[3] / 2,
                currentBox[2] - (currentBox[4] - g.getFont().getHeight()) / 2,
                20);

        // The row under yesNoCursor is drawn red, the other white.
        for (int i = 0; i < 2; i++) {
            currentBox = boxCache[i + 1];
            fillBox(g, currentBox, 0);
            drawBox(g, currentBox, 0xffffff);
            int color = 0xffffff;
            if (i == yesNoCursor[0]) {
                color = 0xff0000;
            }
            g.setColor(color);
            g.drawString(yesNoLabels[i], currentBox[1] + currentBox[3] / 2,
                    currentBox[2] + (currentBox[4] - g.getFont().getHeight()) / 2,
                    17);
        }
    }

    /**
     * 绘制系统菜单及其帮助 / 返回主菜单确认子界面
     */
    private static void drawMainMenu(Graphics g) {
        // Box i of mainMenuBox is row i of mainMenuLabels.
        Game.drawBackdrop(g, 0xf4e7cb);
        drawScreenSprite(g, mainMenuBox);
        boxCache = getSpriteBoxes(mainMenuBox);
        for (int i = 0; i < mainMenuLabels.length; i++) {
            if (i == mainMenuCursor[0]) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0);
            }
            currentBox = boxCache[i];
            String label = mainMenuLabels[i];
            // Row 1 shows the live sound state instead of its own label.
            if (i == 1) {
                label = Controls.isSoundOn() ? "声音 开" : "声音 关";
            }
            g.drawString(label, currentBox[1] + currentBox[3] / 2,
                    currentBox[2] + (currentBox[4] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Help uses the same drawing and scrolling as the title's help.
        if (showHelp) {
            drawHelpScreen(g, "帮助",
                    "【剧情梗概】"
                            + "&"
                            + "万事皆因果，存在必有其道理！不必穷究其源……"
                            + "命运之子紫羽还是婴孩时，就家破人亡。"
                            + "得黑衣人流星所救，并被其安置在云雾山庄。"
                            + "在连言等人的辅助下，踏上了修真的道路。怒斩马贼，巧得奇石。"
                            + "化身流星，刺杀甄徐。协助秦军，力斩项央……"
                            + "本游戏讲述了紫羽波折不断，荡气回肠的修真经历。"
                            + "&"
                            + "【连击】游戏战斗中会出现“按键提示”，快速按下相应的按键，能触发后面的“连招”，爽快的解决敌人吧。"
                            + "&"
                            + "【基本操作】"
                            + "移动 导航键或者数字键2/4/6/8,"
                            + "攻击 导航中间键或者数字键5键,"
                            + "其它 左软键确认，右软键取消。"
                            + "游戏中左软键调出系统菜单，右软键调出游戏菜单。"
                    , Graphics.TOP | Graphics.LEFT);
        }
        // The prompt repaints the backdrop, hiding the menu while it is open.
        if (showExitConfirm) {
            Game.drawBackdrop(g, 0xf4e7cb);
            g.setColor(0);
            g.drawString("确认返回主菜单吗？", 120, 160, Graphics.BASELINE | Graphics.HCENTER);
            g.drawString("未保存的进度将丢失！", 120, 160, Graphics.TOP | Graphics.HCENTER);
            g.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * 让四向选择菜单的展开动画直接跳到最后一帧。
     */
    public static void skipCommandMenuOpening() {
        // Jumping to the last frame lets the state 5 update accept keys on its next call.
        commandMenuFrame = countSprites(commandMenuId) - 1;
    }

    /**
     * 切换当前操作的角色
     */
    public static void setPlayer(PartyMember member) {
        // Sub-screens and item or skill use read this member.
        player = member;
    }

    /**
     * 每次调用前进一帧的循环图标动画。
     *
     * @param type 0/1/2 对应三种图标
     * @param x    中心 X
     * @param y    中心 Y
     */
    public static void drawIconCycle(Graphics g, byte type, int x, int y) {
        int baseId = -1;
        switch (type) {
            case 0:
                baseId = iconTypeA;
                break;
            case 1:
                baseId = iconTypeB;
                break;
            case 2:
                baseId = iconTypeC;
                break;
            default:
                break;
        }
        // The frame is iconPhase modulo the chosen type's frame count; iconPhase advances on every
        // call, whatever the type.
        drawSpriteGroup(g, baseId + iconPhase++ % countSprites(baseId), x, y);
    }

    /**
     * 将列表动画帧重置为 0。
     */
    public static void resetListIndex() {
        // Restarts drawListSlide from its first frame.
        listIndex = 0;
    }

    /**
     * 播放列表框动画的一帧。
     *
     * @return true 表示动画已播放完
     */
    public static boolean drawListSlide(Graphics g, boolean selected) {
        // Once every frame has been shown, it returns true without drawing; resetListIndex replays
        // it.
        if (listIndex >= countSprites(listBoxId)) {
            return true;
        }
        int[][] boxes;
        currentBox = (boxes = getSpriteBoxes(listBoxId + listIndex))[0];
        // selected true draws listBoxNormal, false draws listBoxSelected, in box 0 of the current
        // frame.
        int boxSprite = listBoxSelected;
        if (selected) {
            boxSprite = listBoxNormal;
        }
        drawSpriteInBox(g, boxSprite, currentBox);
        listIndex++;
        return false;
    }

    /**
     * 从出现阶段开始重新播放提示框动画。
     */
    public static void startListSlide() {
        // Puts drawTwoColumnSlide back at the start of its in phase.
        listIndex = 0;
        listSliding = true;
        listHolding = false;
    }

    /**
     * 提示框动画：出现 → 停留 → 消失，每个条目一个框。
     *
     * @param values 每个条目的头像序号
     * @param labels 每个条目的两行文字
     * @return true 表示动画结束
     */
    public static boolean drawTwoColumnSlide(Graphics g, int[] values, String[][] labels) {
        int[][] frameBoxes;

        // In phase: boxes come from the current frame of listSlideIn, and the index stops on its
        // last frame.
        if (listSliding) {
            // 出现阶段
            frameBoxes = getSpriteBoxes(listSlideIn + listIndex);
            // On reaching the last frame, the hold phase starts with its tick count reset.
            if (++listIndex >= countSprites(listSlideIn)) {
                listIndex = countSprites(listSlideIn) - 1;
                listHoldTicks = 0;
                listSliding = false;
            }
        } else if (listHolding) {
            // 消失阶段
            frameBoxes = getSpriteBoxes(listSlideOut + listIndex);
            // The out phase returns true when the index reaches frame count - 1, before drawing
            // entries on that call.
            if (++listIndex >= countSprites(listSlideOut) - 1) {
                listHolding = false;
                return true;
            }
        } else {
            // 停留阶段，超过 10 帧后开始消失
            frameBoxes = getSpriteBoxes(listSlideHold);
            // Holding uses listSlideHold's boxes; on the 11th hold call the out phase starts at
            // frame 0.
            if (++listHoldTicks > 10) {
                listIndex = 0;
                listHolding = true;
            }
        }

        // Entry i is placed at box i of the current frame, so every frame needs at least as many
        // boxes as values.
        for (int i = 0; i < values.length; i++) {
            int[] box = frameBoxes[i];
            int value = values[i];
            String s1 = labels[i][0];
            String s2 = labels[i][1];

            // Each entry's detail layout is centred on its frame box.
            int[][] detailBoxes = getSpriteBoxesAt(detailBoxId, box[1] + box[3] / 2,
                    box[2] + box[4] / 2);

            int[] backBox = detailBoxes[0];
            fillBox(g, backBox, 0xf4e7cb);
            drawFramedBox(g, backBox, (byte) 0);
            drawSpriteInBox(g, detailBoxId, backBox);

            int[] iconBox = detailBoxes[1];
            drawSpriteInBox(g, menuIconBase + value, iconBox);

            int[] firstLine = detailBoxes[2];
            // A null line is left blank.
            if (s1 != null) {
                drawTextAligned(g, s1, firstLine, Graphics.TOP | Graphics.LEFT);
            }

            int[] secondLine = detailBoxes[3];
            if (s2 != null) {
                drawTextAligned(g, s2, secondLine, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Only the out phase returns true; every other call returns false.
        return false;
    }

    /**
     * 将横幅动画帧重置为 0。
     */
    public static void resetPageCounter() {
        // Restarts drawBanner from its first frame.
        pageCounter = 0;
    }

    /**
     * 播放横幅动画的一帧。
     *
     * @param highlight true 使用 bannerBoxC，false 使用 bannerBoxB
     * @return true 表示动画结束
     */
    public static boolean drawBanner(Graphics g, boolean highlight) {
        // Box 0 of the current bannerBoxA frame positions the banner sprite; the counter advances
        // after use.
        int[][] boxes = getSpriteBoxes(bannerBoxA + pageCounter++);
        drawSpriteInBox(g, highlight ? bannerBoxC : bannerBoxB, boxes[0]);
        // The wrap to 0 marks the end. With 6 frames, the sixth call draws frame 5 and returns
        // true.
        if ((pageCounter %= countSprites(bannerBoxA)) == 0) return true;
        return false;
    }

    // ---- 文字辅助 ----

    /**
     * 显示提示消息框，显示超过 10 帧后结束（timeout 参数不被使用）。
     *
     * @return true 表示显示结束
     */
    private static boolean drawTimedMessage(Graphics g, String text, int timeout) {
        // Box 0 of messageBoxId holds the centred outlined text.
        drawScreenSprite(g, messageBoxId);
        int[][] boxes;
        currentBox = (boxes = getSpriteBoxes(messageBoxId))[0];
        GameUtils.drawOutlinedString(g, text,
                currentBox[1] + currentBox[3] / 2,
                currentBox[2] + currentBox[4] / 2 - g.getFont().getHeight() / 2,
                17, 0xffffff, 0);
        // Tested before the increment, so the message is drawn 12 times after messageTimer is set
        // to 0, and the 12th call returns true.
        if (messageTimer++ > 10) {
            return true;
        }
        return false;
    }

    /**
     * 绘制标题图（底图 + 两个文字精灵）。
     */
    public static void drawTitle(Graphics g) {
        // Box 0 of titleBackId holds titleTextAId, and box 1 holds titleTextBId.
        drawScreenSprite(g, titleBackId);
        int[][] boxes;
        currentBox = (boxes = getSpriteBoxes(titleBackId))[0];
        drawSpriteInBox(g, titleTextAId, currentBox);
        currentBox = boxes[1];
        drawSpriteInBox(g, titleTextBId, currentBox);
    }

    /**
     * 用图片字库逐字绘制数字串；字库中没有的字符用红色系统字体绘制。
     *
     * @param str      要渲染的字符串
     * @param startX   首字符起始 X
     * @param y        文字行 Y
     * @param fontSize 字库序号（0~6）
     */
    public static final void drawStringGlyphs(Graphics g, String str, int startX, int y, int fontSize) {
        int len = str.length();
        int x = startX;
        // Characters are laid out left to right at a fixed step from startX.
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            int glyphId = -1;
            // A character's position in hexChars picks the frame in the chosen font's group: '/'
            // is position 10, so font 2 uses glyphBase2 + 10.
            for (int g2 = 0; g2 < hexChars.length; g2++) {
                if (ch == hexChars[g2]) {
                    switch (fontSize) {
                        case 0:
                            glyphId = glyphBase0 + g2;
                            break;
                        case 1:
                            glyphId = glyphBase1 + g2;
                            break;
                        case 2:
                            glyphId = glyphBase2 + g2;
                            break;
                        case 3:
                            glyphId = glyphBase3 + g2;
                            break;
                        case 4:
                            glyphId = glyphBase4 + g2;
                            break;
                        case 5:
                            glyphId = glyphBase5 + g2;
                            break;
                        case 6:
                            glyphId = glyphBase6 + g2;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Glyph sprites are centred on (x, y), while the fallback character hangs from (x, y)
            // by TOP|HCENTER.
            if (glyphId >= 0) {
                drawSpriteGroup(g, glyphId, x, y);
            } else {
                // The fallback leaves the graphics colour red for the caller.
                g.setColor(0xff0000);
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.HCENTER);
            }
            // Advances by the font's fixed width from charMetrics even for fallback characters.
            x += charMetrics[fontSize][0];
        }
    }

    /**
     * 在 box 内用图片字库绘制字符串；左/右对齐时以 currentBox 为准。
     *
     * @param fontIndex 字库序号
     * @param align     0=居中, 1=左对齐, 2=右对齐
     */
    private static void drawAlignedString(Graphics g, String str, int[] box, int fontIndex, int align) {
        int len = str.length();
        // Centres the glyph row vertically using the font's character height from charMetrics.
        int ty = box[2] + (box[4] - charMetrics[fontIndex][1]) / 2;
        // Centred start: "120/300" in font 1 is 7*5 = 35 pixels wide, so in a 60-pixel box it
        // starts 12 pixels in.
        int tx = box[1] + (box[3] - len * charMetrics[fontIndex][0]) / 2;
        // Left and right alignment measure from currentBox, so callers set currentBox to the same
        // box first.
        switch (align) {
            case 1: // left
                tx = currentBox[1];
                break;
            case 2: // right
                tx = currentBox[1] + currentBox[3] - len * charMetrics[fontIndex][0];
                break;
            default:
                break;
        }
        drawStringGlyphs(g, str, tx, ty, fontIndex);
    }

    /**
     * 用边框精灵拼出装饰边框（四角 + 四边）。
     *
     * @param style 边框样式 0 或 1
     */
    private static void drawFramedBox(Graphics g, int[] box, byte style) {
        // The caller's clip is saved and restored at the end, because tiles are clipped to the box
        // while drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(box[1], box[2], box[3], box[4]);

        // Only styles 0 and 1 are valid; frameMetrics is indexed by style as well.
        int baseId = -1;
        switch (style) {
            case 0:
                baseId = boxFrameA;
                break;
            case 1:
                baseId = boxFrameB;
                break;
            default:
                break;
        }

        int gap;
        // 上下边
        for (gap = box[1]; gap < box[1] + box[3]; gap += frameMetrics[style][2]) {
            // Edge tiles repeat every stepX pixels across the width; clipping cuts the last one at
            // the box edge. A 100-pixel box in style 0 gets tiles at +0, +28, +56 and +84.
            drawSpriteGroup(g, baseId + 4, gap, box[2]);
            drawSpriteGroup(g, baseId + 4, gap,
                    box[2] + box[4] - frameMetrics[style][3]);
        }

        // 左右边
        for (gap = box[2]; gap < box[2] + box[4]; gap += frameMetrics[style][5]) {
            // Side tiles repeat every stepY pixels down the height, on the left edge and on the
            // right edge inset by edgeW.
            drawSpriteGroup(g, baseId + 5, box[1], gap);
            drawSpriteGroup(g, baseId + 5, box[1] + box[3] - frameMetrics[style][4], gap);
        }

        // 四角
        drawSpriteGroup(g, baseId, box[1], box[2]);
        // Corners are drawn last so they cover the ends of the edge tiles.
        drawSpriteGroup(g, baseId + 1, box[1] + box[3] - frameMetrics[style][0],
                box[2]);
        drawSpriteGroup(g, baseId + 2, box[1], box[2] + box[4] - frameMetrics[style][1]);
        drawSpriteGroup(g, baseId + 3, box[1] + box[3] - frameMetrics[style][0],
                box[2] + box[4] - frameMetrics[style][1]);

        // Restores the saved clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ==================== 图像资源管理 ====================

    /**
     * 载入分组 (0, 6) 用到的图像。
     */
    public static void loadImagesAll() {
        // Group 0, index 6 is the group introBoxId belongs to.
        preloadImages(0, 6, -1);
    }

    /**
     * 释放分组 (0, 6) 用到的图像。
     */
    public static void unloadImages() {
        // Walks the same frames preloadImages(0, 6, -1) loads from.
        for (int li = 0; li < mapCells.length; li++) {
            if (li == 0) {
                short[][][] layer = mapCells[li];
                for (int gx = 0; gx < layer.length; gx++) {
                    if (gx == 6) {
                        short[][] level = layer[gx];
                        for (int cx = 0; cx < level.length; cx++) {
                            short[] units = level[cx];
                            for (int ci = 0; ci < units.length; ci += 3) {
                                short sw = units[ci];
                                short ct;
                                // Any other group that uses one of these images also loses it
                                // until something loads it again.
                                if ((ct = spriteTable[sw][0]) >= 0 && images[ct] != null) {
                                    images[ct] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ==================== 触摸交互回调 ====================

    /**
     * 按当前界面把触摸点转换为按键动作。
     */
    public static void handleTouchMenu(int x, int y) {
        // Taps become Game.dispatchAction codes. In lists, a tap on an unselected row only moves
        // the cursor, and a tap on the selected row dispatches 5.
        switch (curState) {
            case 1: {
                // Overlays are tested in the same order as updateMenu uses, and each returns
                // before the menu is hit-tested.
                if (showExitConfirm) {
                    if (GameUtils.pointInRectArray(x, y, clickRectExit)) {
                        Game.dispatchAction(6);
                    }
                    if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
                        Game.dispatchAction(7);
                    }
                    return;
                }
                if (showAbout) {
                    if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
                        Game.dispatchAction(7);
                    }
                    return;
                }
                // Help's arrow boxes 3 and 4 dispatch 1 and 2, and the back corner dispatches 7.
                if (showHelp) {
                    boxCache = getSpriteBoxes(BTN_BACK);
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[3]))) {
                        Game.dispatchAction(1);
                    }
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[4]))) {
                        Game.dispatchAction(2);
                    }
                    if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
                        Game.dispatchAction(7);
                    }
                    return;
                }
                if (showNoSave) {
                    if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
                        Game.dispatchAction(7);
                    }
                    return;
                }
                // 主标题菜单
                boxCache = getSpriteBoxes(bgBoxId);
                // Box 1 (left arrow) dispatches 3 and box 2 (right arrow) dispatches 4. The entry
                // label or the exit corner dispatches 6.
                if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[1]))) {
                    Game.dispatchAction(3);
                }
                if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[0])) ||
                        GameUtils.pointInRectArray(x, y, clickRectExit)) {
                    Game.dispatchAction(6);
                }
                if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[2]))) {
                    Game.dispatchAction(4);
                }
                return;
            }
            case 2: {
                // The fixed corner rectangles dispatch 5 and 7 before any row is tested.
                if (GameUtils.pointInRectArray(x, y, clickRectUp)) {
                    Game.dispatchAction(5);
                }
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                }
                boxCache = getSpriteBoxes(menuBoxId);
                // While picking a member, only the panel boxes 6 onward react.
                if (partySelectActive) {
                    for (int i = 0; i < partyMembers.length; i++) {
                        if (GameUtils.pointInRectArray(x, y,
                                GameUtils.computeBox(boxCache[i + 6]))) {
                            // A second tap on the chosen member dispatches 5; a first tap selects
                            // it.
                            if (partyCursorState[0] == i) {
                                Game.dispatchAction(5);
                                break;
                            }
                            partyCursorState[0] = (byte) i;
                        }
                    }
                    return;
                }
                for (int i = 0; i < 5; i++) {
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[i + 1]))) {
                        if (menuCursorState[0] == i) {
                            Game.dispatchAction(5);
                            return;
                        }
                        // Tapping a new row also sets the cursor animation frame to the row
                        // number.
                        menuAnimFrame = (byte) i;
                        menuCursorState[0] = (byte) i;
                    }
                }
                return;
            }
            case 10: {
                // The return-to-title prompt takes the exit and back corners only.
                if (showExitConfirm) {
                    if (GameUtils.pointInRectArray(x, y, clickRectExit)) {
                        Game.dispatchAction(6);
                    }
                    if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
                        Game.dispatchAction(7);
                    }
                    return;
                }
                if (showHelp) {
                    boxCache = getSpriteBoxes(BTN_BACK);
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[3]))) {
                        Game.dispatchAction(1);
                    }
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[4]))) {
                        Game.dispatchAction(2);
                    }
                    if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
                        Game.dispatchAction(7);
                    }
                    return;
                }
                // Rows use box i of mainMenuBox, the same boxes drawMainMenu draws into.
                boxCache = getSpriteBoxes(mainMenuBox);
                for (int i = 0; i < mainMenuLabels.length; i++) {
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[i]))) {
                        if (mainMenuCursor[0] == i) {
                            Game.dispatchAction(5);
                            return;
                        }
                        mainMenuCursor[0] = (byte) i;
                        return;
                    }
                }
                // A tap outside every row dispatches 5 only in the exit corner.
                if (GameUtils.pointInRectArray(x, y, clickRectExit)) {
                    Game.dispatchAction(5);
                }
                return;
            }
            case 14: {
                // The attribute screen reacts only to the lower-right corner.
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                }
                return;
            }
            case 15: {
                // updateEquipList runs first, so the current key state is applied before the tap
                // is tested.
                updateEquipList();
                if (GameUtils.pointInRectArray(x, y, clickRectUp)) {
                    Game.dispatchAction(5);
                }
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                }
                boxCache = getSpriteBoxes(equipScreenId);
                if (equipActive) {
                    // 滚动条上滑块上方/下方的区域
                    int barX = boxCache[5][1];
                    int barY = boxCache[5][2];
                    // Rebuilds the scroll thumb the way drawBoxWithBar places it. A tap below the
                    // thumb dispatches 2 and a tap above it dispatches 1.
                    int barH = boxCache[5][4] / getCursorPageSize(equipSlotState);
                    if (getCursorPageSize(equipSlotState) != 1) {
                        barY += getCursorIndex(equipSlotState) * boxCache[5][4] /
                                getCursorPageSize(equipSlotState);
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            barX, barY + barH,
                            boxCache[5][1] + boxCache[5][3],
                            boxCache[5][2] + boxCache[5][4]})) {
                        Game.dispatchAction(2);
                        return;
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            barX, boxCache[5][2],
                            boxCache[5][1] + boxCache[5][3], barY})) {
                        Game.dispatchAction(1);
                        return;
                    }
                    // Only the visible rows can be tapped, at most 3, matching boxes 7-9.
                    for (int i = 0; i < (equipLabels.length > 3 ? 3 : equipLabels.length); i++) {
                        if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[i + 7]))) {
                            if (equipSlotState[0] == i) {
                                Game.dispatchAction(5);
                                return;
                            }
                            equipSlotState[0] = (byte) i;
                            equipPreview = getCursorIndex(equipSlotState) == 0
                                    ? null
                                    : inventoryItems[getCursorIndex(equipSlotState) - 1];
                            return;
                        }
                    }
                    return;
                }
                // Boxes 2 and 3 are the two slots. Tapping the selected slot dispatches 5; tapping
                // the other switches slots and reloads candidates.
                if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[2]))) {
                    if (equipCursorState[0] == 0) {
                        Game.dispatchAction(5);
                        return;
                    }
                    equipCursorState[0] = 0;
                    loadEquipList();
                    equipPreview = player.getEquipment(equipCursorState[0]);
                    return;
                }
                if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[3]))) {
                    if (equipCursorState[0] == 1) {
                        Game.dispatchAction(5);
                        return;
                    }
                    equipCursorState[0] = 1;
                    loadEquipList();
                    equipPreview = player.getEquipment(equipCursorState[0]);
                }
                return;
            }
            case 16: {
                // updateSkillList runs first, like updateEquipList in state 15.
                updateSkillList();
                if (GameUtils.pointInRectArray(x, y, clickRectUp)) {
                    Game.dispatchAction(5);
                }
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                }
                boxCache = getSpriteBoxes(skillScreenId);
                int barX = boxCache[9][1];
                int barY = boxCache[9][2];
                // Box 9 is the scroll bar; the thumb is rebuilt to split taps above and below it.
                int barH = boxCache[9][4] / getCursorPageSize(listCursorState);
                if (getCursorPageSize(listCursorState) != 1) {
                    barY += getCursorIndex(listCursorState) * boxCache[9][4] /
                            getCursorPageSize(listCursorState);
                }
                if (GameUtils.pointInRectArray(x, y, new int[]{
                        barX, barY + barH,
                        boxCache[9][1] + boxCache[9][3],
                        boxCache[9][2] + boxCache[9][4]})) {
                    Game.dispatchAction(2);
                }
                if (GameUtils.pointInRectArray(x, y, new int[]{
                        barX, boxCache[9][2],
                        boxCache[9][1] + boxCache[9][3], barY})) {
                    Game.dispatchAction(1);
                }
                // Rows 0-4 use boxes 4-8; a tap also refreshes the previewed skill.
                for (int i = 0; i < (skillList.length > 5 ? 5 : skillList.length); i++) {
                    if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[i + 4]))) {
                        if (listCursorState[0] == i) {
                            Game.dispatchAction(5);
                            return;
                        }
                        listCursorState[0] = (byte) i;
                        selectedSkill = skillList.length == 0
                                ? null
                                : skillList[getCursorIndex(listCursorState)];
                        return;
                    }
                }
                return;
            }
            case 17: {
                updateSkillTree();
                return;
            }
            case 18: {
                // Here the up corner dispatches 6 instead of 5.
                if (GameUtils.pointInRectArray(x, y, clickRectUp)) {
                    Game.dispatchAction(6);
                    return;
                }
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                    return;
                }
                if (tradeActive) {
                    boxCache = getSpriteBoxes(tradeDetailSlot);
                    // In the quantity panel, the gap between boxes 1 and 2 dispatches 3, the gap
                    // between boxes 2 and 3 dispatches 4, and box 1 dispatches 5.
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            boxCache[1][1] + boxCache[1][3],
                            boxCache[1][2],
                            boxCache[2][1],
                            boxCache[1][2] + boxCache[1][4]})) {
                        Game.dispatchAction(3);
                        return;
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            boxCache[2][1] + boxCache[2][3],
                            boxCache[2][2],
                            boxCache[3][1],
                            boxCache[2][2] + boxCache[2][4]})) {
                        Game.dispatchAction(4);
                        return;
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            boxCache[1][1],
                            boxCache[1][2],
                            boxCache[1][1] + boxCache[1][3],
                            boxCache[1][2] + boxCache[1][4]})) {
                        Game.dispatchAction(5);
                        return;
                    }
                    return;
                }
                // An empty list returns early, before the thumb height divides by the item count.
                if (getCursorPageSize(tradeCursorRow) == 0) return;
                boxCache = getSpriteBoxes(tradeSlot);
                int barX = boxCache[21][1];
                int barY = boxCache[21][2];
                // Box 21 is the scroll bar, split around the thumb as drawBoxWithBar places it.
                int barH = boxCache[21][4] / getCursorPageSize(tradeCursorRow);
                if (getCursorPageSize(tradeCursorRow) != 1) {
                    barY += getCursorIndex(tradeCursorRow) * boxCache[21][4] /
                            getCursorPageSize(tradeCursorRow);
                }
                if (GameUtils.pointInRectArray(x, y, new int[]{
                        barX, barY + barH,
                        boxCache[21][1] + boxCache[21][3],
                        boxCache[21][2] + boxCache[21][4]})) {
                    Game.dispatchAction(2);
                    return;
                }
                if (GameUtils.pointInRectArray(x, y, new int[]{
                        barX, boxCache[21][2],
                        boxCache[21][1] + boxCache[21][3], barY})) {
                    Game.dispatchAction(1);
                    return;
                }
                // 每行从名称列左上角到持有数列右下角
                for (int i = 0; i < (tradeList.length > 5 ? 5 : tradeList.length); i++) {
                    // A row's tap area runs from the top-left of its name box to the bottom-right
                    // of its count box.
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            boxCache[i + 6][1],
                            boxCache[i + 6][2],
                            boxCache[i + 16][1] + boxCache[i + 16][3],
                            boxCache[i + 16][2] + boxCache[i + 16][4]})) {
                        if (tradeCursorRow[0] == i) {
                            Game.dispatchAction(5);
                            return;
                        }
                        tradeCursorRow[0] = (byte) i;
                        return;
                    }
                }
                return;
            }
            case 20: {
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                    return;
                }
                // Skipped for an empty list, so the thumb division never sees a zero count.
                if (Game.skillIds.size() > 0) {
                    boxCache = getSpriteBoxes(notesScreenId);
                    int barX = boxCache[7][1];
                    int barY = boxCache[7][2];
                    int barH = boxCache[7][4] / getCursorPageSize(skillCursorState);
                    if (getCursorPageSize(skillCursorState) != 1) {
                        barY += getCursorIndex(skillCursorState) * boxCache[7][4] /
                                getCursorPageSize(skillCursorState);
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            barX, barY + barH,
                            boxCache[7][1] + boxCache[7][3],
                            boxCache[7][2] + boxCache[7][4]})) {
                        Game.dispatchAction(2);
                        return;
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            barX, boxCache[7][2],
                            boxCache[7][1] + boxCache[7][3], barY})) {
                        Game.dispatchAction(1);
                        return;
                    }
                    // At most the four visible rows, boxes 3-6, can be tapped.
                    for (int i = 0; i < (Game.skillIds.size() > 4 ? 4 : Game.skillIds.size()); i++) {
                        if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[i + 3]))) {
                            if (skillCursorState[0] == i) {
                                Game.dispatchAction(5);
                                return;
                            }
                            skillCursorState[0] = (byte) i;
                            return;
                        }
                    }
                }
                return;
            }
            case 21: {
                if (GameUtils.pointInRectArray(x, y, clickRectUp)) {
                    Game.dispatchAction(5);
                    return;
                }
                if (GameUtils.pointInRectArray(x, y, clickRectDown)) {
                    Game.dispatchAction(7);
                    return;
                }
                // Skipped for an empty list, so the thumb division never sees a zero count.
                if (itemList.length > 0) {
                    boxCache = getSpriteBoxes(goodsScreenId);
                    int barX = boxCache[9][1];
                    int barY = boxCache[9][2];
                    int barH = boxCache[9][4] / getCursorPageSize(itemCursorState);
                    if (getCursorPageSize(itemCursorState) != 1) {
                        barY += getCursorIndex(itemCursorState) * boxCache[9][4] /
                                getCursorPageSize(itemCursorState);
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            barX, barY + barH,
                            boxCache[9][1] + boxCache[9][3],
                            boxCache[9][2] + boxCache[9][4]})) {
                        Game.dispatchAction(2);
                        return;
                    }
                    if (GameUtils.pointInRectArray(x, y, new int[]{
                            barX, boxCache[9][2],
                            boxCache[9][1] + boxCache[9][3], barY})) {
                        Game.dispatchAction(1);
                        return;
                    }
                    // At most the five visible rows, boxes 4-8, can be tapped.
                    for (int i = 0; i < (itemList.length > 5 ? 5 : itemList.length); i++) {
                        if (GameUtils.pointInRectArray(x, y, GameUtils.computeBox(boxCache[i + 4]))) {
                            if (itemCursorState[0] == i) {
                                Game.dispatchAction(5);
                                return;
                            }
                            itemCursorState[0] = (byte) i;
                            return;
                        }
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * 点击全屏任意位置时触发动作 6。
     */
    public static void handleTouchExit(int x, int y) {
        // clickRectAll spans the whole screen, so any tap dispatches 6.
        if (GameUtils.pointInRectArray(x, y, clickRectAll)) {
            Game.dispatchAction(6);
            return;
        }
    }

    /**
     * 游戏画面的触摸处理：软键区域、列表项以及主角周围的方向区域。
     */
    public static void handleTouchAll(int x, int y) {
        // While Game.touchLocked is set, any tap dispatches 5 and nothing else is tested.
        if (Game.touchLocked) {
            if (GameUtils.pointInRectArray(x, y, clickRectAll)) {
                Game.dispatchAction(5);
            }
            return;
        }
        // With Game's list open, rows use TYPE_MASK boxes from 1 on. A tap on the selected row
        // dispatches 5; a tap elsewhere in the list area does nothing.
        if (Game.listOpen) {
            boxCache = getSpriteBoxes(TYPE_MASK);
            for (int i = 0; i < Game.listEntries.length; i++) {
                if (GameUtils.pointInRectArray(x, y,
                        GameUtils.computeBox(boxCache[i + 1]))) {
                    if (Game.listCursor == i) {
                        Game.dispatchAction(5);
                        return;
                    }
                    Game.listCursor = i;
                    return;
                }
            }
            return;
        }
        // The exit and back corners come before the zones around the player.
        if (GameUtils.pointInRectArray(x, y, clickRectExit)) {
            Game.dispatchAction(6);
            return;
        }
        if (GameUtils.pointInRectArray(x, y, clickRectBack)) {
            Game.dispatchAction(7);
            return;
        }
        // 以主角屏幕位置为中心：主角身上为确认，左右上下为方向
        int i = y;
        int i2 = x;
        // Zones are measured from the player's screen position, params[8] and params[9] minus the
        // camera. A tap within 14 pixels left or right and between 50 above and 8 below dispatches
        // 5, and this test comes first.
        if (x > Game.player.params[8] - Camera.getCamX() - 14 && i2 < Game.player.params[8] - Camera.getCamX() + 14 && i > Game.player.params[9] - Camera.getCamY() - 50 && i < Game.player.params[9] - Camera.getCamY() + 8) {
            Game.dispatchAction(5);
            return;
        }
        // Left of the body, between 30 above and 8 below, dispatches 3. With the player at screen
        // (120, 200), a tap at (100, 190) lands here.
        if (i2 < Game.player.params[8] - Camera.getCamX() - 14 && i > Game.player.params[9] - Camera.getCamY() - 30 && i < Game.player.params[9] - Camera.getCamY() + 8) {
            Game.dispatchAction(3);
            return;
        }
        // Right of the body, in the same vertical band, dispatches 4.
        if (i2 > Game.player.params[8] - Camera.getCamX() + 14 && i > Game.player.params[9] - Camera.getCamY() - 30 && i < Game.player.params[9] - Camera.getCamY() + 8) {
            Game.dispatchAction(4);
            return;
        }
        // More than 50 pixels above, within 25 pixels left or right, dispatches 1.
        if (i2 > Game.player.params[8] - Camera.getCamX() - 25 && i2 < Game.player.params[8] - Camera.getCamX() + 25 && i < Game.player.params[9] - Camera.getCamY() - 50) {
            Game.dispatchAction(1);
            return;
        }
        // More than 10 pixels below, within 25 pixels left or right, dispatches 2. Taps outside
        // every zone do nothing.
        if (i2 > Game.player.params[8] - Camera.getCamX() - 25 && i2 < Game.player.params[8] - Camera.getCamX() + 25 && i > Game.player.params[9] - Camera.getCamY() + 10) {
            Game.dispatchAction(2);
        }
    }

    /**
     * 点击全屏任意位置时触发动作 6。
     */
    public static void handleTouchBack(int x, int y) {
        // clickRectAll spans the whole screen, so any tap dispatches 6.
        if (GameUtils.pointInRectArray(x, y, clickRectAll)) {
            Game.dispatchAction(6);
            return;
        }
    }

    public static void noOpTouch(int x, int y) {
    }
}
