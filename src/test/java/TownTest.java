/*
 * Tests that play the town through Phone: they call game methods by name, press keypad digits, set
 * and read fields, and check the shown message. Key digits act as moves: '4' and '6' step the town
 * cursor, '8' steps down a list, '5' selects and '0' leaves. The class-wide boot must run
 * Phone.start before any test. Each test opens with newGame, town or title and sets the fields it
 * depends on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 to 7: the town, its shops and manager, and the quests. */
public class TownTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.start();
    }

    static String[][] texts(String name) throws Exception
    {
        // Reads a named game field as a table of strings, so the string tables can be compared
        // with the shown message.
        return (String[][])Phone.get(name);
    }

    @Test
    public void townTalkFollowsTheQuestThenTheCursorWraps() throws Exception
    {
        Phone.call("newGame");
        Phone.call("enterTown");
        assertEquals(2, Phone.getInt("scene"));
        assertEquals(texts("storyTexts")[0][0], Phone.message());
        // Three presses step the first story from entry 0 to entry 3; the fourth press ends the
        // talk, and the quest moves to step 1.
        Phone.keys("555");
        assertEquals(texts("storyTexts")[0][3], Phone.message());
        Phone.key('5');
        assertEquals(1, Phone.getInt("subState"));
        assertEquals(1, Phone.getInt("questStep"));
        Phone.call("enterTown");
        assertEquals("the reminder", ((String[])Phone.get("storyPrompts"))[0], Phone.message());
        Phone.closeTalk();
        // Giving item 2 a count of 30 meets the first quest's need, so the next visit shows the
        // reward.
        Phone.set("itemCounts", 2, 30);
        Phone.call("enterTown");
        assertEquals("the reward", texts("storyReplies")[0][0], Phone.message());
        Phone.closeTalk();
        // Level stays under the first gate of 8, so no new quest talk opens and the town's own
        // message shows.
        Phone.call("enterTown");
        assertEquals("a level gate holds", "城镇中心", Phone.message());
        Phone.key('5');
        assertEquals(1, Phone.getInt("subState"));
        assertEquals(0, Phone.getInt("cursorIndex"));
        // From entry 0, '4' wraps to entry 3 and '6' wraps back to 0, so the town menu has four
        // entries.
        Phone.key('4');
        assertEquals(3, Phone.getInt("cursorIndex"));
        Phone.key('6');
        assertEquals(0, Phone.getInt("cursorIndex"));
    }

    @Test
    public void pawnshopSellsForHalfPricePlusTheBonus() throws Exception
    {
        Phone.town();
        Phone.keys("65");
        assertEquals(1, Phone.getInt("townState"));
        Phone.set("itemCounts", 2, 2);
        Phone.keys("885");
        // Town money starts at 500, which is what loading the save made on entering town restores;
        // selling one of item 2 adds 2.
        assertEquals(502, Phone.getInt("money"));
        assertEquals(1, Phone.at("itemCounts", 2));
        assertEquals(3 * 20 + 30 + 4, Phone.getInt("carriedWeight"));
        Phone.set("skillLevels", 3, 1);
        Phone.set("itemCounts", 6, 1);
        // Four downward presses move past the visible rows, so the list scrolls to start at row 2.
        Phone.keys("8888");
        assertEquals("the list scrolls", 2, Phone.getInt("pageStart"));
        Phone.key('5');
        // Item 6 sells for 50, and skill 3 adds 7% of 50, which is 3.5 truncated to 3: 502 + 50 +
        // 3 = 555.
        assertEquals("信誉第一 adds 7% of 50", 555, Phone.getInt("money"));
        Phone.key('0');
        assertEquals(0, Phone.getInt("townState"));
    }

    @Test
    public void vendorSellsWhatTheCoinsPayFor() throws Exception
    {
        Phone.town();
        Phone.keys("665");
        assertEquals(2, Phone.getInt("townState"));
        Phone.key('5');
        // One purchase takes 500 down to 460 and gives four of item 0.
        assertEquals(460, Phone.getInt("money"));
        assertEquals(4, Phone.at("itemCounts", 0));
        assertEquals(110, Phone.getInt("carriedWeight"));
        Phone.keys("885");
        // 460 coins can't cover 1000, so the count stays 0; with exactly 1000 the purchase leaves
        // 0 money.
        assertEquals("木剑 costs 1000", 0, Phone.at("itemCounts", 7));
        Phone.set("money", 1000);
        Phone.key('5');
        assertEquals(1, Phone.at("itemCounts", 7));
        assertEquals(0, Phone.getInt("money"));
        assertEquals(140, Phone.getInt("carriedWeight"));
        Phone.key('0');
        assertEquals(0, Phone.getInt("townState"));
    }

    @Test
    public void managerSavesLoadsStoresOptionsAndExits() throws Exception
    {
        Phone.town();
        Phone.keys("45");
        assertEquals(3, Phone.getInt("townState"));
        Phone.key('5');
        assertEquals("the saved banner", "游戏保存", Phone.message());
        Phone.key('5');
        assertEquals(3, Phone.getInt("townState"));
        Phone.set("money", 1);
        Phone.keys("852");
        // Pressing '2' at the load prompt declines it: the money set to 1 stays and the town menu
        // returns.
        assertEquals("'2' backs out", 1, Phone.getInt("money"));
        assertEquals(0, Phone.getInt("townState"));
        Phone.keys("45851");
        assertEquals("'1' loads", 500, Phone.getInt("money"));
        Phone.closeTalk();
        Phone.keys("45");
        assertEquals("the manager opens on its list again", 0, Phone.getInt("optionCursor"));
        Phone.keys("885");
        assertFalse((Boolean)Phone.get("soundOn"));
        Phone.set("soundOn", true);
        // Reloading options after forcing the flag back on shows that the toggled value was
        // written to storage.
        Phone.call("loadOptions");
        assertFalse("sound is stored", (Boolean)Phone.get("soundOn"));
        Phone.keys("85");
        assertFalse((Boolean)Phone.get("fastSpeed"));
        Phone.set("fastSpeed", true);
        Phone.call("loadOptions");
        assertFalse("speed is stored", (Boolean)Phone.get("fastSpeed"));
        Phone.keys("5");
        Phone.key('0');
        assertEquals(0, Phone.getInt("townState"));
        // The fifth manager entry leaves the town for scene 1.
        Phone.keys("4588885");
        assertEquals(1, Phone.getInt("scene"));
        assertEquals(0, Phone.getInt("subState"));
    }

    @Test
    public void questsTakeMaterialsTeachSkillsOpenAtLevelsAndEnd() throws Exception
    {
        // Pairs of item index and count needed for quest stages 0 to 3; gates are the levels each
        // next stage waits for.
        int[][] needs = {{2, 30}, {3, 30, 4, 20}, {3, 10, 4, 20, 5, 30}, {6, 30}};
        int[] gates = {8, 17, 24, 31};
        // A new game from the title menu, which the ending returns to.
        Phone.title();
        Phone.keys("351");
        for(int stage = 0; stage < 4; stage++)
        {
            if(stage > 0)
                Phone.call("enterTown");
            Phone.closeTalk();
            for(int i = 0; i < needs[stage].length; i += 2)
                Phone.set("itemCounts", needs[stage][i], needs[stage][i + 1] + 1);
            Phone.call("enterTown");
            Phone.closeTalk();
            assertEquals(3, Phone.getInt("questStep"));
            for(int i = 0; i < needs[stage].length; i += 2)
                assertEquals("materials taken", 1, Phone.at("itemCounts", needs[stage][i]));
            assertEquals("skill learned", 0, Phone.at("skillLevels", stage));
            // One level below the gate keeps the stage unchanged; reaching the gate lets the next
            // visit advance it.
            Phone.set("level", gates[stage] - 1);
            Phone.call("enterTown");
            Phone.closeTalk();
            assertEquals(stage, Phone.getInt("questStage"));
            Phone.set("level", gates[stage]);
        }
        Phone.call("enterTown");
        assertEquals(4, Phone.getInt("questStage"));
        Phone.closeTalk();
        // After stage 4, 30 kills trigger the closing story, which runs the credits and then
        // returns to scene 1.
        Phone.set("killCount", 30);
        Phone.call("enterTown");
        Phone.closeTalk();
        assertEquals("the closing story", 4, Phone.getInt("scene"));
        Phone.await("游戏结束！", () -> Phone.getInt("creditsState") == 1);
        Phone.await("scene", 1);
    }
}
