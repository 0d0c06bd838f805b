/*
 * Checks that the saved merchant and the sound option live on in the record stores. Saving and
 * switching sound off in town creates both stores. A canvas built afresh reads the option at once,
 * but keeps zero money until loadGame reads the merchant back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: the saved merchant and the options outlast the program. */
public class KeepingTest
{
    @Test
    public void aNewStartReadsTheStoredOptionsAndMerchant() throws Exception
    {
        Phone.start();
        Phone.town();
        Phone.set("money", 777);
        Phone.set("level", 5);
        Phone.keys("455");
        Phone.keys("5885");
        assertFalse((Boolean)Phone.get("soundOn"));
        assertTrue(Arrays.asList((String[])Phone.onEventThread(RecordStore::listRecordStores))
                .containsAll(Arrays.asList("RagMerchant", "RagMOption")));
        // A new start builds a new canvas, which reads the stores afresh.
        Phone.canvas = Phone.onEventThread(() -> {
            // The canvas is built on the event thread, where the game runs, and it replaces
            // Phone.canvas so that the reads below go to it.
            Constructor c = Phone.canvas.getClass().getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        });
        assertFalse("the options are read at start", (Boolean)Phone.get("soundOn"));
        assertEquals(0, Phone.getInt("money"));
        Phone.call("loadGame");
        assertEquals(777, Phone.getInt("money"));
        assertEquals(5, Phone.getInt("level"));
    }
}
