/*
 * Drives a new merchant through the field by pressed keys and awaited frames, and checks walking,
 * screen crossing, strikes, monster blows, resting, the quick skill and the status menu's tabs.
 * Each test starts from Phone.field, so the merchant stands in the field with no monster about.
 * Where an amount must be exact, Phone.rolls fixes every random roll first. All tests share the
 * one booted MIDlet and its canvas.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 to 11: walking, combat, the quick skill and the status menu in the field. */
public class FieldTest
{
    /**
     * Boots the headless phone; Phone.start returns at once when another test class already did.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.start();
    }

    @Test
    public void walkingStopsAtObjectsCrossesScreensAndLeadsBackToTown() throws Exception
    {
        Phone.field();
        assertEquals(3, Phone.getInt("scene"));
        assertEquals(0, Phone.getInt("mapX"));
        assertEquals(1, Phone.getInt("mapY"));
        // '6' starts a walk to the right, and three frames carry the merchant off its start
        // column.
        Phone.key('6');
        Phone.frames(3);
        assertTrue(Phone.getInt("playerX") > 1);
        // Pressing the walking direction again stops the walk, so later frames leave playerX
        // unchanged.
        Phone.key('6');
        assertEquals("the same key stops", 0, Phone.getInt("playerState"));
        int x = Phone.getInt("playerX");
        Phone.frames(3);
        assertEquals(x, Phone.getInt("playerX"));
        // An object that blocks, two cells to the right of the merchant's row 5.
        int cell = 384 + x / 16 + 2 + 5 * 48 + 2304;
        // For an x below 16 the index is 384 + 0 + 2 + 240 + 2304 = 2930; RulesTest places objects
        // at the same 2304 offset on mapData.
        Phone.set("mapData", cell, 3);
        Phone.key('6');
        Phone.frames(12);
        // Cells are 16 pixels wide, so this is the blocked cell's left side in pixels, and the
        // walk must halt within the 4 pixels before it.
        int edge = (x / 16 + 2) * 16;
        assertTrue("the object stops the merchant", Phone.getInt("playerX") < edge && Phone.getInt("playerX") >= edge - 4);
        Phone.set("mapData", cell, 0);
        // Every roll returns 0 before the crossing, and the check on monster slot 0 after it
        // depends on that.
        Phone.rolls(0);
        // The walk to the right is still on, so from x 124 the merchant runs onto mapX 1 and
        // re-enters near the left side.
        Phone.set("playerX", 124);
        Phone.await("mapX", 1);
        assertTrue(Phone.getInt("playerX") < 16);
        assertEquals("new monsters", 0, Phone.at("monsterState", 0));
        // '4' turns the walk to the left; placing the merchant at x 8 of the first screen lets it
        // leave by the left edge into town, scene 2.
        Phone.key('4');
        Phone.set("mapX", 0);
        Phone.set("playerX", 8);
        Phone.await("scene", 2);
    }

    @Test
    public void strikesHurtAndKillMonstersThatHitBackAndRestHeals() throws Exception
    {
        Phone.field();
        // Rolls of 99 give a plain hit with no dodge and no crit, 20 damage at strength 10, the
        // same hit RulesTest traces against defense.
        Phone.rolls(99);
        Phone.set("strength", 10);
        // The monster stands on the merchant, within reach of the strike that '5' starts as
        // playerState 4.
        Phone.monster(2, Phone.getInt("playerX"), Phone.getInt("playerY"), 50);
        Phone.key('5');
        assertEquals(4, Phone.getInt("playerState"));
        Phone.await("playerState", 0);
        assertEquals("18 to 22 at no defense", 30, Phone.at("monsterHp", 0));
        // With 10 HP left the next 20-point strike kills: money goes from 500 to 512, level 1 to
        // 2, stat points from 24 to 25, and the loot lands in itemCounts[2].
        Phone.set("monsterHp", 0, 10);
        Phone.key('5');
        Phone.await("playerState", 0);
        assertEquals(-1, Phone.at("monsterState", 0));
        assertEquals("level 4 gives 12 coins", 512, Phone.getInt("money"));
        assertEquals(2, Phone.getInt("level"));
        assertEquals(25, Phone.getInt("statPoints"));
        assertEquals(1, Phone.getInt("skillPoints"));
        assertEquals("the quest material first", 1, Phone.at("itemCounts", 2));
        Phone.closeMessage();
        // A monster away from the merchant walks.
        Phone.monster(2, 60, 30, 50);
        // Still with rolls of 99, the monster away from the merchant walks downward, so its y
        // grows past 30.
        Phone.frames(3);
        assertEquals(1, Phone.at("monsterState", 0));
        assertTrue(Phone.at("monsterY", 0) > 30);
        // Rest heals.
        Phone.noMonsters();
        // With no monster about, the idle merchant regains HP over 40 frames.
        Phone.set("hp", 5);
        Phone.frames(40);
        assertTrue(Phone.getInt("hp") > 5);
        // A monster's blow at 1 HP: the merchant wakes in town.
        Phone.rolls(50);
        Phone.set("hp", 1);
        Phone.set("sp", 0);
        Phone.set("exp", 25);
        Phone.monster(2, Phone.getInt("playerX"), Phone.getInt("playerY"), 50);
        Phone.await("scene", 2);
        assertEquals(Phone.callInt("maxHp") / 2, Phone.getInt("hp"));
        assertEquals(Phone.callInt("maxSp") / 2, Phone.getInt("sp"));
        assertEquals(23, Phone.getInt("exp"));
    }

    @Test
    public void quickSkillCastsForItsSpOrSaysThereIsTooLittle() throws Exception
    {
        Phone.field();
        // Quick slots hold the skill index + 1: here 1 is skill 0, and below 3 is skill 2.
        Phone.rolls(99);
        Phone.set("skillLevels", 0, 1);
        Phone.set("quickSkillSlots", 0, 1);
        Phone.set("sp", 20);
        Phone.monster(4, Phone.getInt("playerX") + 30, Phone.getInt("playerY"), 100);
        // '*' casts the slot-0 skill as playerState 5, spending 12 SP (20 down to 8), and the
        // monster 30 pixels away loses 5 of its 100 HP.
        Phone.key('*');
        assertEquals(5, Phone.getInt("playerState"));
        assertEquals(8, Phone.getInt("sp"));
        Phone.await("playerState", 0);
        assertEquals("恐吓怒吼 level 1 deals 5", 95, Phone.at("monsterHp", 0));
        Phone.set("skillLevels", 2, 1);
        Phone.set("quickSkillSlots", 0, 3);
        // 9 SP still pay for skill 2, which runs as playerState 6 and kills the 100-HP monster.
        Phone.set("sp", 9);
        Phone.key('*');
        assertEquals(6, Phone.getInt("playerState"));
        Phone.await("playerState", 0);
        assertEquals("旋风背包 level 1 deals 110", -1, Phone.at("monsterState", 0));
        Phone.closeMessage();
        // The next cast finds too little SP, so a message box (subState 2) shows noMagicText
        // instead.
        Phone.key('*');
        assertEquals(2, Phone.getInt("subState"));
        assertEquals(Phone.get("noMagicText"), Phone.message());
    }

    @Test
    public void statusMenuSpendsPointsEquipsDrinksAndSaves() throws Exception
    {
        Phone.field();
        // '0' opens and closes the status menu (subState 1 and 0); key code -6 opens it as well.
        Phone.key('0');
        assertEquals(1, Phone.getInt("subState"));
        Phone.key('0');
        assertEquals(0, Phone.getInt("subState"));
        Phone.key(-6);
        assertEquals(1, Phone.getInt("subState"));
        // Stats
        Phone.key('5');
        // '5' spends a stat point on the first row, taking strength from 1 to 2 and avgDamage to
        // 3; then '8' and '5' spend on the next row, giving maxHp 43.
        assertEquals(2, Phone.getInt("strength"));
        assertEquals(23, Phone.getInt("statPoints"));
        assertEquals(3, Phone.callInt("avgDamage"));
        Phone.keys("85");
        assertEquals(43, Phone.callInt("maxHp"));
        // Skills
        Phone.set("skillLevels", 0, 0);
        Phone.set("skillPoints", 1);
        // Each '6' steps to the next tab (skills, then equipment, items and system), and '5' acts
        // on the row under the cursor.
        Phone.keys("65");
        assertEquals(1, Phone.at("skillLevels", 0));
        assertEquals(0, Phone.getInt("skillPoints"));
        Phone.key('*');
        assertEquals(1, Phone.at("quickSkillSlots", 0));
        // Equipment
        Phone.set("itemCounts", 7, 1);
        Phone.set("itemCounts", 10, 1);
        Phone.keys("65");
        assertEquals(8, Phone.at("equippedItems", 0));
        assertEquals("木剑 adds 5", 8, Phone.callInt("minDamage"));
        Phone.key('5');
        assertEquals(0, Phone.at("equippedItems", 0));
        Phone.keys("8885");
        assertEquals(11, Phone.at("equippedItems", 1));
        assertEquals("布衣 adds 10", 11, Phone.callInt("defense"));
        // Items
        Phone.set("vitality", 20);
        Phone.set("hp", 10);
        Phone.keys("65");
        assertEquals("生命药剂 heals 45", 55, Phone.getInt("hp"));
        assertEquals(2, Phone.at("itemCounts", 0));
        // At HP 120 the next potion stops at 125, the maximum that vitality 20 gives.
        Phone.set("hp", 120);
        Phone.key('5');
        assertEquals("up to the maximum", 125, Phone.getInt("hp"));
        Phone.set("intelligence", 100);
        Phone.set("sp", 0);
        Phone.keys("85");
        assertEquals("魔法药剂 gives 40", 40, Phone.getInt("sp"));
        // System
        Phone.keys("65");
        assertEquals("游戏保存", Phone.message());
        Phone.closeMessage();
        assertEquals(1, Phone.getInt("subState"));
        Phone.keys("85");
        assertFalse((Boolean)Phone.get("soundOn"));
        Phone.keys("85");
        assertFalse((Boolean)Phone.get("fastSpeed"));
        Phone.set("fastSpeed", true);
        Phone.keys("85");
        assertEquals(1, Phone.getInt("scene"));
    }
}
