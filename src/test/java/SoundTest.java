/*
 * Follows the music through town, the field gate, a level-up and a hidden screen, then turns sound
 * off in the title settings and checks that no player is made. Each check reads the player
 * SoundManager holds after the game has handled the call.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 13: the music and sounds, and the sound setting. */
public class SoundTest
{
    /**
     * Reads the emulator player's loop count: -1 loops forever and 1 plays once.
     */
    static int loops(Player p) throws Exception
    {
        return ((Number)Phone.field(p, "iLoopCount").get(p)).intValue();
    }

    @Test
    public void fieldMusicLoopsSoundsStopAndNothingPlaysWithSoundOff() throws Exception
    {
        Phone.start();
        Phone.town();
        Player town = Phone.player();
        assertEquals("the town music", Player.STARTED, town.getState());
        Phone.key('5');
        Player field = Phone.player();
        assertNotSame(town, field);
        assertEquals("the field music", Player.STARTED, field.getState());
        assertEquals("loops", -1, loops(field));
        Phone.call("gainExp", 1);
        assertEquals("the level-up sound plays once", 1, loops(Phone.player()));
        // hideNotify stops the sound, leaving SoundManager with no player.
        Phone.call("hideNotify");
        assertNull("hidden, the game is still", Phone.player());
        Phone.title();
        Phone.keys("588855");
        assertFalse((Boolean)Phone.get("soundOn"));
        Phone.town();
        Phone.key('5');
        Phone.call("gainExp", 1);
        assertNull("sound off: nothing plays", Phone.player());
    }
}
