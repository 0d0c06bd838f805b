/*
 * Walks the title in the order a player meets it: the splashes, the menu prompt, then the six menu
 * entries from new game down to exit. All tests share one MIDlet and run in name order, because a1
 * needs the splashes of a fresh start, a2 needs no save yet, c writes one and g ends the MIDlet.
 * Each menu test reaches its entry through toTitleMenu, starting from the title prompt.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the start and the title menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.start();
    }

    /**
     * Shows the title prompt, opens the menu with a key ('3'), and moves the cursor down entry
     * times with '8'.
     */
    static void toTitleMenu(int entry) throws Exception
    {
        Phone.title();
        Phone.key('3');
        for(int i = 0; i < entry; i++)
            Phone.key('8');
    }

    static String[][] menuTexts() throws Exception
    {
        return (String[][])Phone.get("menuTexts");
    }

    @Test
    public void a1_startRunsTheSplashesIntoTheTitle() throws Exception
    {
        // A fresh canvas holds the full 4608-byte map; the splash checks must come before any
        // other key, which is why this test sorts first.
        assertEquals(4608, ((byte[])Phone.get("mapData")).length);
        assertEquals(7, Phone.at("mapData", 0));
        // The first splash ends by itself, and a key during the second skips it at once.
        Phone.await("the first splash to end on its own", () -> Phone.getInt("subState") == 1);
        Phone.key('3');
        assertEquals("a key ends a splash at once", 2, Phone.getInt("subState"));
        Phone.await("scene", 1);
        assertEquals(0, Phone.getInt("subState"));
        // 400 is Player.STARTED: the title music plays.
        assertEquals("the title music", 400, Phone.player().getState());
        Phone.key('7');
        assertEquals("any key opens the menu", 1, Phone.getInt("subState"));
        // The menu shows the first text set, the very same array.
        assertSame(menuTexts()[0], Phone.get("currentItems"));
    }

    @Test
    public void a2_loadWithNoSaveMakesANewMerchant() throws Exception
    {
        // With no save stored, loading makes a new merchant at level 1 with 500 coins and enters
        // town.
        toTitleMenu(1);
        Phone.key('5');
        assertEquals(2, Phone.getInt("scene"));
        assertEquals(1, Phone.getInt("level"));
        assertEquals(500, Phone.getInt("money"));
    }

    @Test
    public void b_newGameWarnsThenMakesAMerchantInTown() throws Exception
    {
        // Money 7 marks the old merchant: '5' on new game asks to overwrite (menuMode 1), '2'
        // declines and keeps it, then '5' and '1' accept.
        Phone.set("money", 7);
        toTitleMenu(0);
        Phone.key('5');
        assertEquals("the overwrite warning", 1, Phone.getInt("menuMode"));
        Phone.key('2');
        assertEquals(0, Phone.getInt("menuMode"));
        assertEquals(1, Phone.getInt("scene"));
        assertEquals(7, Phone.getInt("money"));
        Phone.keys("51");
        assertEquals(2, Phone.getInt("scene"));
        // A new merchant has 24 stat points, every stat and the level at 1, 500 coins, 3 of item 0
        // and 1 of item 1.
        assertEquals(24, Phone.getInt("statPoints"));
        for(String stat : new String[] {"strength", "vitality", "intelligence", "evasion", "defense", "luck", "level"})
            assertEquals(stat, 1, Phone.getInt(stat));
        assertEquals(500, Phone.getInt("money"));
        assertEquals(3, Phone.at("itemCounts", 0));
        assertEquals(1, Phone.at("itemCounts", 1));
    }

    @Test
    public void c_loadGameBringsBackTheSavedMerchant() throws Exception
    {
        // The save is written directly, and money 1 is set afterwards, so loading must bring 4321
        // back.
        Phone.set("money", 4321);
        Phone.call("saveGame");
        Phone.set("money", 1);
        toTitleMenu(1);
        Phone.key('5');
        assertEquals(2, Phone.getInt("scene"));
        assertEquals(4321, Phone.getInt("money"));
    }

    @Test
    public void d_helpShowsTheHelpTextUntilZero() throws Exception
    {
        toTitleMenu(2);
        Phone.key('5');
        // Help is menuMode 3 with the fifth text set; '5' keeps it open, and '0' returns to the
        // menu.
        assertEquals(3, Phone.getInt("menuMode"));
        assertSame(menuTexts()[4], Phone.get("currentItems"));
        Phone.key('5');
        assertEquals(3, Phone.getInt("menuMode"));
        Phone.key('0');
        assertEquals(0, Phone.getInt("menuMode"));
        assertSame(menuTexts()[0], Phone.get("currentItems"));
    }

    static int framesIn(int millis) throws Exception
    {
        int start = Phone.getInt("tick");
        Thread.sleep(millis);
        return Phone.getInt("tick") - start;
    }

    @Test
    public void e_settingsSwitchSoundAndSpeed() throws Exception
    {
        // Settings is menuMode 4; '5' on its first row turns sound off, stops the music and
        // relabels the row.
        toTitleMenu(3);
        Phone.key('5');
        assertEquals(4, Phone.getInt("menuMode"));
        assertNotNull(Phone.player());
        Phone.key('5');
        assertFalse((Boolean)Phone.get("soundOn"));
        assertNull("the music stops", Phone.player());
        assertEquals("声音-关", menuTexts()[1][0]);
        // Frames are counted over 600 ms at each speed: slow may draw at most 6, and fast must
        // draw more than three times as many.
        int fast = framesIn(600);
        Phone.keys("85");
        assertFalse((Boolean)Phone.get("fastSpeed"));
        assertEquals("速度-慢", menuTexts()[1][1]);
        int slow = framesIn(600);
        assertTrue(fast + " fast frames, " + slow + " slow", slow <= 6 && fast > 3 * slow);
        // '5' turns sound back on, '8' '5' restores fast speed, and two rows further down is
        // cancel.
        Phone.keys("585");
        assertEquals("声音-开", menuTexts()[1][0]);
        assertEquals("速度-快", menuTexts()[1][1]);
        Phone.keys("885");
        assertEquals("cancel", 0, Phone.getInt("menuMode"));
    }

    @Test
    public void f_aboutShowsTheCreditsUntilAnyKey() throws Exception
    {
        // About is menuMode 5, showing the third text set; any key, here '9', closes it.
        toTitleMenu(4);
        Phone.key('5');
        assertEquals(5, Phone.getInt("menuMode"));
        assertSame(menuTexts()[2], Phone.get("currentItems"));
        Phone.key('9');
        assertEquals(0, Phone.getInt("menuMode"));
    }

    @Test
    public void g_exitStopsTheMusicAndEndsTheMidlet() throws Exception
    {
        // Entering town starts its music, so exit has a player to stop.
        Phone.call("enterTown");
        toTitleMenu(5);
        assertNotNull(Phone.player());
        // The phone takes no more events from an ended MIDlet, so this key is not waited for.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('5');
        // The MIDlet has ended once MIDletBridge no longer reports it as current; by then
        // SoundManager holds no player.
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNull(Phone.player());
    }
}
