/*
 * Drives the battle end to end through the Phone harness by pressing keys and waiting on
 * Game.phase or Game.mode before checking HP, MP, goods, experience, gold and saving. Most tests
 * call Phone.battle with the enemy's HP, attack and defence, which fixes every expected number.
 * The rest start a new game and move the player to 236,206, where a battle starts. Damage is read
 * as attacker's attack minus target's defence, never below 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// The battle that the ambusher starts. The hero: attack 16, defence 8, HP 110, MP 38, max combo 2.
public class BattleTest {

    /**
     * The key the combo prompt asks for is indexed by Game.promptType: 0 LEFT, 1 UP, 2 RIGHT.
     */
    private static final int[] PROMPT_KEYS = {Phone.LEFT, Phone.UP, Phone.RIGHT};

    private static PartyMember hero() {
        return PartyManager.getRole(0);
    }

    /**
     * Chooses the plain attack: UP then FIRE from the command menu.
     */
    private static void attack() throws Exception {
        Phone.commandMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theBattleOpensWithItsFlashAndShowsTheEnemyAndTheMembersCards() throws Exception {
        Phone.newGame();
        Game.player.setPosition(236, 206);
        // The battle opens in OPENING and only reaches the command menu after its blink has
        // started.
        Phone.until(() -> Game.mode == Game.MODE_BATTLE);
        assertEquals(Game.OPENING, Game.phase);
        Phone.until(() -> (Integer) Phone.ui("blinkIndex") > 0);
        Phone.commandMenu();
        assertEquals("one enemy stands", 1, Sprite.activeCount());
        assertEquals(1, Game.party.length);
        assertEquals("the hero's card is the first", 0, hero().faceIndex);
        assertEquals(hero(), Phone.ui("player"));
    }

    @Test
    public void attackHitsForAttackMinusDefenceAndTheShownKeyInTimeHitsAgain() throws Exception {
        // Enemy HP 100, attack 1, defence 3, so each hero hit does 16 - 3 = 13.
        Sprite enemy = Phone.battle(100, 1, 3);
        attack();
        Phone.until(() -> Game.phase == Game.PROMPT);
        assertEquals(100 - 13, enemy.slots[0]);
        // The hit's effect sits in a private static pool, so it is read by reflection.
        Field effects = Effect.class.getDeclaredField("poolParams");
        effects.setAccessible(true);
        int[] box = GameUi.getSpriteBoxes(GameUi.TYPE_SPRITE)[0];
        // Expected x is the centre of the enemy's box (box[1] + box[3] / 2) and y its bottom edge
        // (box[2] + box[4]).
        assertArrayEquals("the hit's effect at the foot of the enemy's box", new short[]{(short) (box[1] + box[3] / 2), (short) (box[2] + box[4]), 0},
                ((short[][]) effects.get(null))[0]);
        Phone.press(PROMPT_KEYS[Game.promptType]);
        assertEquals("one more hit", 100 - 26, enemy.slots[0]);
        // With max combo 2, the second hit ends the chain.
        assertTrue("no prompt past the max combo", Game.phase != Game.PROMPT);
    }

    @Test
    public void aWrongOrLateKeyEndsTheChain() throws Exception {
        Sprite enemy = Phone.battle(100, 1, 3);
        attack();
        Phone.until(() -> Game.phase == Game.PROMPT);
        // (promptType + 1) % 3 always names a key other than the one asked for.
        Phone.press(PROMPT_KEYS[(Game.promptType + 1) % 3]);
        assertEquals(Game.AFTER, Game.phase);
        assertEquals("the wrong key: no second hit", 87, enemy.slots[0]);
        attack();
        Phone.until(() -> Game.phase == Game.PROMPT);
        // Twelve frames without a key let the prompt lapse, so only the new turn's first hit
        // lands: 87 - 13 = 74.
        Phone.frames(12);
        assertEquals("too late: no second hit", 74, enemy.slots[0]);
    }

    @Test
    public void everyHitDoesAtLeastOneAndTheEnemyHitsBackAfterTheParty() throws Exception {
        // Defence 50 against attack 16 gives a negative difference, so the hit falls to the floor
        // of 1: 100 to 99.
        Sprite enemy = Phone.battle(100, 1, 50);
        attack();
        Phone.until(() -> Game.phase == Game.PROMPT);
        assertEquals(99, enemy.slots[0]);
        // HP is still 110 at the prompt, showing the enemy has not yet acted.
        assertEquals(110, hero().stats[3]);
        Phone.until(() -> Game.phase == Game.ENEMY);
        Phone.until(() -> hero().stats[3] < 110);
        assertEquals("attack 1 against defence 8 still hits 1", 109, hero().stats[3]);
        Phone.commandMenu();
    }

    @Test
    public void skillsCostMpAndActOnTheChosenTarget() throws Exception {
        Sprite enemy = Phone.battle(200, 1, 3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // LEFT opens the skill list (UI state 6).
        assertEquals(6, Phone.uiState());
        Phone.listShown("skillScrollUp");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The second skill costs 60 against the hero's 38 MP, so it is refused and the low-power
        // flag is raised until it clears.
        assertTrue("星辰爆 costs 60: 气力不足！", (Boolean) Phone.ui("lowPowerFlag"));
        Phone.until(() -> !(Boolean) Phone.ui("lowPowerFlag"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.phase == Game.TARGET);
        Phone.press(Phone.FIRE);
        // 16 + 12 - 3 = 25 damage, so 200 - 25 = 175.
        assertEquals("流星击: attack 16 + power 12 - defence 3", 175, enemy.slots[0]);
        assertEquals(38 - 8, hero().stats[5]);
    }

    @Test
    public void aHealingSkillChoosesAmongTheStandingMembers() throws Exception {
        Phone.newGame();
        Phone.joinCompanion();
        // Actor 3's experience is zeroed and actor 4's attack set to 1, which keeps the enemy's
        // hits small while the companion acts.
        Game.getActor((short) 3).params[20] = 0;
        ((Sprite) Game.getActor((short) 4)).params[18] = 1;
        hero().stats[3] = 50;
        Game.player.setPosition(236, 206);
        Phone.until(() -> Game.mode == Game.MODE_BATTLE);
        attack();
        // The hero attacks first and the test waits for the companion's command turn.
        Phone.until(() -> Game.phase == Game.COMMAND && Phone.ui("player") == PartyManager.getRole(1));
        Phone.commandMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.listShown("skillScrollUp");
        // The first skill targets a party member, so the target list holds only standing members
        // and FIRE picks the first one, the hero.
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.phase == Game.TARGET);
        Phone.press(Phone.FIRE);
        assertEquals("回春术 heals 40", 90, hero().stats[3]);
        assertEquals(55 - 10, PartyManager.getRole(1).stats[5]);
    }

    @Test
    public void goodsHealTheChosenMemberAndAreUsedUp() throws Exception {
        Phone.battle(200, 1, 3);
        PartyManager.addGoods(Goods.create(0));
        PartyManager.addGoods(Goods.create(0));
        hero().stats[3] = 50;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // RIGHT opens the goods list (UI state 7).
        assertEquals(7, Phone.uiState());
        Phone.listShown("itemScrollUp");
        Phone.press(Phone.FIRE);
        Phone.until(() -> Game.phase == Game.TARGET);
        Phone.press(Phone.FIRE);
        assertEquals("回春丹 heals 50", 100, hero().stats[3]);
        // Two goods were added and one is used up, leaving 1.
        assertEquals(1, PartyManager.countGoods(0));
    }

    @Test
    public void victoryGivesExperienceAndGoldLevelsUpBeatsTheEnemySavesAndReturns() throws Exception {
        // HP 10 falls to the first 13-point hit, so no prompt follows. The enemy's experience is
        // raised to 40.
        Sprite enemy = Phone.battle(10, 1, 3);
        enemy.params[20] = 40;
        attack();
        Phone.until(() -> Game.phase == Game.RESULT);
        assertEquals(40, hero().stats[10]);
        // 40 experience passes the 30 needed for level 2.
        assertEquals("30 experience leads to level 2", 2, hero().stats[8]);
        assertEquals(500 + 30, PartyManager.getGold());
        // Flag 256 marks the enemy as beaten, and performAction for it then returns false.
        assertTrue(enemy.hasFlag(256));
        Phone.until(() -> Game.mode == Game.MODE_WORLD);
        assertTrue(Game.hasSave);
        assertNotNull(PurchaseCanvas.loadRecord("save", 1));
        assertFalse("a beaten enemy fights no more", Game.performAction(Game.getActor((short) 3), (short) 4, false));
        assertNotNull("the first beaten enemy rewrites note 0", Game.skillOverrides[1]);
    }

    @Test
    public void losingEveryMemberReturnsToTheTitle() throws Exception {
        // Attack 200 against defence 8 deals 192, more than the hero's 110 HP, while the hero only
        // chips 1 off the enemy's 500.
        Phone.battle(500, 200, 50);
        attack();
        Phone.until(() -> Game.mode == Game.MODE_TITLE);
        assertEquals(0, hero().stats[3]);
    }
}
