/*
 * Calls the canvas's rule methods directly through Phone.call and checks each result against exact
 * numbers, with the random rolls fixed by Phone.rolls. Before each test a new merchant is made on
 * the title scene, with questStep 1 and all three monster slots empty, so the frame loop moves
 * nothing between calls. Helpers put the merchant and a monster on one spot, then strike, take a
 * blow or press a shop key. The assertions trace damage, level-ups, loot, shop trades, the save
 * record, the status tabs and spawning.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on a new merchant while the title shows, so that no frame
 * of the field moves anything between the calls.
 */
public class RulesTest
{
    /**
     * Boots the phone only if no earlier test class has done so.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.start();
    }

    @Before
    public void newMerchantOnTheTitle() throws Exception
    {
        // Scene 1 with subState 0 is the title prompt, where no field frame runs between the
        // calls.
        Phone.set("scene", 1);
        Phone.set("subState", 0);
        Phone.call("newGame");
        Phone.set("questStep", 1);
        for(int i = 0; i < 3; i++)
            Phone.set("monsterState", i, -1);
    }

    /**
     * canMove returns a boolean, which Phone.callInt turns into 1 or 0.
     */
    static boolean canMove(int x, int y, int dx, int dy) throws Exception
    {
        return Phone.callInt("canMove", x, y, dx, dy) == 1;
    }

    @Test
    public void canMoveKeepsToCellSidesBlockedTilesObjectsAndTheLeftEdge() throws Exception
    {
        // mapData is shared by all tests, so a copy is kept and put back at the end.
        byte[] saved = ((byte[])Phone.get("mapData")).clone();
        Phone.set("mapX", 1);
        Phone.set("mapY", 1);
        // With mapX 1 and mapY 1 the screen's top-left cell is index 384 + 8, and rows are 48
        // apart, so base + 2 + 2 * 48 is column 2, row 2, covering pixels 32 to 47 each way.
        int base = 384 + 8;
        // Ground value 1 blocks its left and top sides.
        Phone.set("mapData", base + 2 + 2 * 48, 1);
        // From x 28 a step of 4 reaches 32, the left side, which ground value 1 blocks; from 48
        // the step to 44 crosses the right side, which it leaves open.
        assertFalse("into its left side", canMove(28, 40, 4, 0));
        assertTrue("into its open right side", canMove(48, 40, -4, 0));
        assertFalse("into its top side", canMove(40, 28, 0, 4));
        assertFalse("out of its left side", canMove(34, 40, -4, 0));
        assertTrue("within the cell", canMove(36, 40, 4, 0));
        // Objects sit 2304 further on: value 3 at column 5, row 4 blocks the step from x 76 to 80,
        // while value 1 lets it by.
        Phone.set("mapData", base + 5 + 4 * 48 + 2304, 3);
        assertFalse("a blocking object", canMove(76, 72, 4, 0));
        Phone.set("mapData", base + 5 + 4 * 48 + 2304, 1);
        assertTrue("an object that lets by", canMove(76, 72, 4, 0));
        // A step left from x 2 past 0 is allowed on mapX 1, where a screen lies to the left, and
        // refused on mapX 0.
        assertTrue("left onto the next screen", canMove(2, 72, -4, 0));
        Phone.set("mapX", 0);
        assertFalse("left off the world", canMove(2, 72, -4, 0));
        Phone.set("mapData", saved);
    }

    /**
     * Puts the merchant and a monster of the given type on the spot 40,40 and strikes once, with
     * every roll returning the given value.
     */
    static void strike(int type, int rolls, int hp) throws Exception
    {
        Phone.rolls(rolls);
        Phone.monster(type, 40, 40, hp);
        Phone.set("playerX", 40);
        Phone.set("playerY", 40);
        Phone.call("meleeStrike");
    }

    @Test
    public void meleeHitsCritsMissesAndMeetsDefense() throws Exception
    {
        // At strength 10 and luck 50, rolls of 99 land a plain hit of 20 that type 4's defense 5
        // cuts to 15; rolls of 40 make a crit of 22 that ignores defense; rolls of 0 miss.
        Phone.set("strength", 10);
        Phone.set("luck", 50);
        strike(4, 99, 100);
        assertEquals("18 + 2 less defense 5", 85, Phone.at("monsterHp", 0));
        strike(4, 40, 100);
        assertEquals("a crit deals 22 through defense", 78, Phone.at("monsterHp", 0));
        strike(4, 0, 100);
        assertEquals("a dodge", 100, Phone.at("monsterHp", 0));
        // Type 0's defense 50 exceeds the 20-point hit, and the damage stays at 1 instead of going
        // lower.
        strike(0, 99, 100);
        assertEquals("defense 50 leaves 1", 99, Phone.at("monsterHp", 0));
        Phone.monster(4, 60, 40, 100);
        Phone.call("meleeStrike");
        assertEquals("out of reach", 100, Phone.at("monsterHp", 0));
        // A 10-HP monster dies from the plain hit: its slot goes to -1, and 12 coins join the new
        // merchant's 500.
        strike(4, 99, 10);
        assertEquals(-1, Phone.at("monsterState", 0));
        assertEquals("level 4 gives 12 coins", 512, Phone.getInt("money"));
    }

    /**
     * Puts a type-2 monster on the merchant in state 2, then draws the monsters once onto an
     * offscreen 176 by 220 image; the blow lands during that draw.
     */
    static void blow(int rolls, int hp) throws Exception
    {
        Phone.rolls(rolls);
        Phone.set("hp", hp);
        Phone.monster(2, 40, 40, 50);
        Phone.set("monsterState", 0, 2);
        Phone.onEventThread(() -> Phone.call("drawMonsters", Image.createImage(176, 220).getGraphics()));
    }

    @Test
    public void monsterBlowsAreDodgedCritOrLessenedByDefense() throws Exception
    {
        // With the new merchant's defense 1, rolls of 99 give a 6-point blow that takes 5 HP, and
        // rolls of 0 a dodge; with evasion -20, rolls of 1 give a crit of 9 less 1.
        Phone.set("playerX", 40);
        Phone.set("playerY", 40);
        blow(99, 30);
        assertEquals("6 less defense 1", 25, Phone.getInt("hp"));
        blow(0, 30);
        assertEquals("dodged", 30, Phone.getInt("hp"));
        Phone.set("evasion", -20);
        blow(1, 30);
        assertEquals("a crit deals 9 less 1", 22, Phone.getInt("hp"));
        // Defense 50 against the 6-point blow still costs 1 HP.
        Phone.set("defense", 50);
        blow(99, 30);
        assertEquals("defense above the blow leaves 1", 29, Phone.getInt("hp"));
        // At 1 HP the blow leaves 0, not less, and playerState 8 starts the dying.
        Phone.set("defense", 1);
        blow(99, 1);
        assertEquals(0, Phone.getInt("hp"));
        assertEquals("dying", 8, Phone.getInt("playerState"));
    }

    @Test
    public void gainExpRaisesOneLevelOncePastTheNeed() throws Exception
    {
        // gainExp 0 raises nothing, while gainExp 1 at level 1 is enough: level 2, exp back to 0,
        // one more stat point and skill point, and HP refilled to maxHp.
        Phone.call("gainExp", 0);
        assertEquals(1, Phone.getInt("level"));
        Phone.set("hp", 1);
        Phone.call("gainExp", 1);
        assertEquals(2, Phone.getInt("level"));
        assertEquals(0, Phone.getInt("exp"));
        assertEquals(25, Phone.getInt("statPoints"));
        assertEquals(1, Phone.getInt("skillPoints"));
        assertEquals(Phone.callInt("maxHp"), Phone.getInt("hp"));
        // At level 8 with exp 136 one call keeps the level and a second raises it, so a level
        // comes only once the need is passed, not when it is met.
        Phone.set("level", 8);
        Phone.set("exp", 136);
        Phone.call("gainExp", 1);
        assertEquals("146 is not past 146", 8, Phone.getInt("level"));
        Phone.call("gainExp", 1);
        assertEquals(9, Phone.getInt("level"));
    }

    @Test
    public void lootGivesQuestMaterialsFirstWithinTheWeightLimit() throws Exception
    {
        // With rolls of 0 at questStage 0, a type-2 kill gives the quest material itemCounts[2];
        // at 30 of it the message says done and the count stays.
        Phone.rolls(0);
        Phone.call("dropLoot", 2);
        assertEquals(1, Phone.at("itemCounts", 2));
        assertEquals("得到 星沙!", Phone.message());
        Phone.set("itemCounts", 2, 30);
        Phone.call("dropLoot", 2);
        assertEquals("完成!", Phone.message());
        assertEquals(30, Phone.at("itemCounts", 2));
        // questStage 1 gives itemCounts[3], and once that holds 30 the drop moves on to
        // itemCounts[4].
        Phone.set("questStage", 1);
        Phone.call("dropLoot", 2);
        assertEquals(1, Phone.at("itemCounts", 3));
        Phone.set("itemCounts", 3, 30);
        Phone.call("dropLoot", 2);
        assertEquals(1, Phone.at("itemCounts", 4));
        // With rolls of 99 this kill adds nothing.
        Phone.rolls(99);
        Phone.call("dropLoot", 2);
        assertEquals("one time in ten a random drop, here none", 1, Phone.at("itemCounts", 4));
        // At questStage 3 the gem itemCounts[6] comes from a type-7 kill but not from a type-2
        // one.
        Phone.set("questStage", 3);
        Phone.rolls(0);
        Phone.call("dropLoot", 2);
        assertEquals("no gems below monster level 15", 0, Phone.at("itemCounts", 6));
        Phone.call("dropLoot", 7);
        assertEquals(1, Phone.at("itemCounts", 6));
        // At questStage 4 only type 10 raises killCount, so one kill of type 9 and one of type 10
        // count 1.
        Phone.set("questStage", 4);
        Phone.call("dropLoot", 9);
        Phone.call("dropLoot", 10);
        assertEquals("only type 10 counts", 1, Phone.getInt("killCount"));
        Phone.set("questStage", 0);
        Phone.set("itemCounts", 2, 0);
        // Strength -13 leaves the carry limit too small for the drop, so it is refused.
        Phone.set("strength", -13);
        Phone.call("dropLoot", 2);
        assertEquals("too heavy to carry", 0, Phone.at("itemCounts", 2));
    }

    /**
     * Selects the shop, its first page and a row, then presses '5' by its character code to trade
     * that row.
     */
    static void shopKey(int shop, int row) throws Exception
    {
        Phone.set("cursorIndex", shop);
        Phone.set("pageStart", 0);
        Phone.set("rowCursor", row);
        Phone.call("onShopKey", (int)'5');
    }

    @Test
    public void shopsNeedCoinsRoomAndStockAndKeepWhatIsEquipped() throws Exception
    {
        // Shop 2 sells to the merchant: 999 coins fall short of the 1000 for row 2 (item 7), and
        // at strength -10 the 100-weight item 9 on row 4 is over the limit.
        Phone.set("money", 999);
        shopKey(2, 2);
        assertEquals("木剑 costs 1000", 0, Phone.at("itemCounts", 7));
        Phone.set("money", 100000);
        Phone.set("strength", -10);
        shopKey(2, 4);
        assertEquals("钢剑 weighs 100, over the limit", 0, Phone.at("itemCounts", 9));
        // Shop 1 buys from the merchant, and row 7 is item 7, which is not held yet, so the money
        // stays.
        Phone.set("strength", 1);
        shopKey(1, 7);
        assertEquals("nothing held to sell", 100000, Phone.getInt("money"));
        // Slots hold the item index + 1.
        Phone.set("itemCounts", 7, 1);
        Phone.set("itemCounts", 12, 1);
        Phone.set("equippedItems", 0, 8);
        Phone.set("equippedItems", 1, 13);
        // Slot values 8 and 13 mark items 7 and 12 as worn; selling row 0 leaves both, while
        // selling the only item 7 on row 7 empties slot 0.
        shopKey(1, 0);
        assertEquals("the 木剑 stays on", 8, Phone.at("equippedItems", 0));
        assertEquals("the 钢盔 stays on", 13, Phone.at("equippedItems", 1));
        shopKey(1, 7);
        assertEquals("sold, so taken off", 0, Phone.at("equippedItems", 0));
    }

    @Test
    public void theSaveRecordComesBackWhole() throws Exception
    {
        // saveGame writes each of these fields, and loadGame reads them back after newGame has
        // reset them.
        String[] fields = {"money", "level", "exp", "hp", "sp", "statPoints", "skillPoints", "strength", "defense",
            "intelligence", "vitality", "evasion", "luck", "questStage", "questStep", "killCount"};
        int[] values = {50000, 12, 99, 70, 30, 4, 3, 9, 8, 7, 6, 5, 4, 2, 1, 17};
        for(int i = 0; i < fields.length; i++)
            Phone.set(fields[i], values[i]);
        Phone.set("skillLevels", 2, 3);
        Phone.set("itemCounts", 11, 2);
        Phone.set("quickSkillSlots", 0, 3);
        Phone.set("equippedItems", 1, 12);
        Phone.call("saveGame");
        Phone.call("newGame");
        Phone.call("loadGame");
        for(int i = 0; i < fields.length; i++)
            assertEquals(fields[i], values[i], Phone.getInt(fields[i]));
        assertEquals(3, Phone.at("skillLevels", 2));
        // A skill at -1, unlearned as on a new merchant, also survives the record.
        assertEquals(-1, Phone.at("skillLevels", 0));
        assertEquals(2, Phone.at("itemCounts", 11));
        assertEquals(3, Phone.at("quickSkillSlots", 0));
        assertEquals(12, Phone.at("equippedItems", 1));
        // Loading recomputes carriedWeight from the counts: 3 of item 0 at 20, 1 of item 1 at 30
        // and 2 of item 11 at 50 make 190.
        assertEquals("weight follows the counts", 3 * 20 + 30 + 2 * 50, Phone.getInt("carriedWeight"));
    }

    @Test
    public void statusTabsSpendOnlyWhatIsThereOnWhatIsOwned() throws Exception
    {
        // With no stat point key 8 changes nothing; with one point, scroll 3 plus cursor 2 picks
        // row 5, evasion.
        Phone.set("statPoints", 0);
        Phone.call("onStatTabKey", 8);
        assertEquals("no stat point", 1, Phone.getInt("strength"));
        Phone.set("statPoints", 1);
        Phone.set("statScroll", 3);
        Phone.set("statCursor", 2);
        Phone.call("onStatTabKey", 8);
        assertEquals("row 5 is evasion", 2, Phone.getInt("evasion"));
        Phone.set("skillPoints", 5);
        Phone.set("skillScroll", 0);
        Phone.set("skillCursor", 0);
        // A skill at -1 takes neither a point from key 8 nor a quick slot from key 42, the code of
        // '*'; a skill at 0, like skill 1 below, can be raised.
        Phone.call("onSkillKey", 8);
        Phone.call("onSkillKey", 42);
        assertEquals("not learned", -1, Phone.at("skillLevels", 0));
        assertEquals(0, Phone.at("quickSkillSlots", 0));
        // Key 8 cannot take a skill past level 10.
        Phone.set("skillLevels", 0, 10);
        Phone.call("onSkillKey", 8);
        assertEquals("level 10 is the last", 10, Phone.at("skillLevels", 0));
        Phone.set("skillLevels", 1, 0);
        Phone.set("skillCursor", 1);
        Phone.call("onSkillKey", 42);
        assertEquals("负重提升 is no quick skill", 0, Phone.at("quickSkillSlots", 0));
        // Raising skill 1 from 0 to 1 costs one of the five skill points.
        Phone.call("onSkillKey", 8);
        assertEquals(1, Phone.at("skillLevels", 1));
        assertEquals(4, Phone.getInt("skillPoints"));
        Phone.set("equipScroll", 0);
        Phone.set("equipCursor", 0);
        // Equipping and drinking need the item held: with no 木剑 and no potion, slot 0 and HP stay
        // as they were.
        Phone.call("onEquipKey", 8);
        assertEquals("no 木剑 held", 0, Phone.at("equippedItems", 0));
        Phone.set("itemCounts", 0, 0);
        Phone.set("hp", 10);
        Phone.set("itemScroll", 0);
        Phone.set("itemCursor", 0);
        Phone.call("onItemKey", 8);
        assertEquals("no potion held", 10, Phone.getInt("hp"));
    }

    @Test
    public void monstersFarAboveTheLevelStayAway() throws Exception
    {
        // A roll of 3 picks monster type 3, which is refused at level 1 as too far above the
        // merchant; at level 10 it fills slot 0.
        Phone.rolls(3);
        Phone.call("spawnMonsters");
        assertEquals("type 3 is level 15", -1, Phone.at("monsterState", 0));
        Phone.set("level", 10);
        Phone.call("spawnMonsters");
        assertEquals(0, Phone.at("monsterState", 0));
        assertEquals(3, Phone.at("monsterType", 0));
    }
}
