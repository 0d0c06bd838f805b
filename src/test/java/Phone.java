import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * The tests' way in: the real MIDlet in MicroEmulator's headless phone, one a test JVM. The game
 * runs on the phone's event thread, so every read, write and call runs on that thread too.
 */
final class Phone
{
    static MIDlet midlet;
    static Object canvas;
    static Thread eventThread;

    static void start() throws Exception
    {
        if(midlet != null)
            return;
        Headless.main(new String[] {"--appclasspath", "target/classes", "RagMerchant"});
        midlet = MIDletBridge.getCurrentMIDlet();
        eventThread = (Thread)onEventThread(Thread::currentThread);
        canvas = onEventThread(() -> field(midlet, "canvas").get(midlet));
    }

    /** Presses a key as the phone's keypad does, and waits until the game has handled it. */
    static void key(int code) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        onEventThread(() -> null);
    }

    static void keys(String keys) throws Exception
    {
        for(int i = 0; i < keys.length(); i++)
            key(keys.charAt(i));
    }

    /** Waits up to ten seconds for a condition, and fails the test without it. */
    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        for(long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(2))
            if(System.currentTimeMillis() > end)
                throw new AssertionError("waited in vain for " + what);
    }

    static void await(String field, int value) throws Exception
    {
        await(field + " " + value, () -> getInt(field) == value);
    }

    /** Lets the frame loop draw n frames. */
    static void frames(int n) throws Exception
    {
        int start = getInt("tick");
        await(n + " frames", () -> getInt("tick") - start >= n);
    }

    /** Waits until a message box has opened and its 500 ms have passed, then closes it. */
    static void closeMessage() throws Exception
    {
        await("messageDelay", 0);
        Thread.sleep(550);
        key('5');
    }

    /** Closes the lines of a talk or a banner with 5, one by one. */
    static void closeTalk() throws Exception
    {
        for(int i = 0; i < 20 && getInt("subState") == 0; i++)
            key('5');
        assertEquals("the talk ends", 1, getInt("subState"));
    }

    static Object get(String name) throws Exception
    {
        return onEventThread(() -> field(canvas, name).get(canvas));
    }

    static int getInt(String name) throws Exception
    {
        return number(get(name));
    }

    /** A number, or a boolean as 1 or 0. */
    static int number(Object v)
    {
        return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
    }

    static int at(String array, int i) throws Exception
    {
        return ((Number)onEventThread(() -> Array.get(get(array), i))).intValue();
    }

    /** Sets a field or, with an index, an array element; numbers are cast to the field's type. */
    static void set(String name, Object value) throws Exception
    {
        onEventThread(() -> {
            Field f = field(canvas, name);
            f.set(canvas, value instanceof Integer ? cast(f.getType(), (Integer)value) : value);
            return null;
        });
    }

    static void set(String array, int i, int value) throws Exception
    {
        onEventThread(() -> {
            Object a = get(array);
            Array.set(a, i, cast(a.getClass().getComponentType(), value));
            return null;
        });
    }

    static Object cast(Class type, int v)
    {
        if(type == byte.class)
            return Byte.valueOf((byte)v);
        if(type == short.class)
            return Short.valueOf((short)v);
        return Integer.valueOf(v);
    }

    /** Calls one of the canvas's own methods by name. */
    static Object call(String name, Object... args) throws Exception
    {
        return onEventThread(() -> {
            for(Method m : canvas.getClass().getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            throw new NoSuchMethodException(name);
        });
    }

    static int callInt(String name, Object... args) throws Exception
    {
        return number(call(name, args));
    }

    /** The title's blinking prompt, as the exit to the title leaves it. */
    static void title() throws Exception
    {
        onEventThread(() -> {
            set("subState", 0);
            set("scene", 1);
            set("menuMode", 0);
            return null;
        });
    }

    /** A new merchant in town with the quest opening closed: the town cursor shows. */
    static void town() throws Exception
    {
        call("newGame");
        call("enterTown");
        closeTalk();
    }

    /** A new merchant walks out of the gate into the field, with no monster about. */
    static void field() throws Exception
    {
        town();
        key('5');
        closeMessage();
        noMonsters();
    }

    /** The message box's text, its lines joined. */
    static String message() throws Exception
    {
        return String.join("", (String[])get("messageLines"));
    }

    static void noMonsters() throws Exception
    {
        for(int i = 0; i < 3; i++)
            set("monsterState", i, -1);
    }

    /** Puts a monster of a type in slot 0 at a spot. */
    static void monster(int type, int x, int y, int hp) throws Exception
    {
        onEventThread(() -> {
            set("monsterType", 0, type);
            set("monsterState", 0, 0);
            set("monsterFrame", 0, 0);
            set("monsterX", 0, x);
            set("monsterY", 0, y);
            set("monsterHp", 0, hp);
            Array.set(get("monsterImage"), 0, Array.get(get("sprites"), 19 + type));
            return null;
        });
    }

    /** Makes every random roll of the game return the value given. */
    static void rolls(int value) throws Exception
    {
        set("random", new Random() {
            public int nextInt() { return value; }
        });
    }

    /** The player that SoundManager plays, or null; read after a key, as the game has left it. */
    static Player player() throws Exception
    {
        Class c = canvas.getClass().getClassLoader().loadClass("SoundManager");
        Object manager = c.getMethod("getInstance").invoke(null);
        return (Player)field(manager, "player").get(manager);
    }

    static Field field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object onEventThread(Callable c) throws Exception
    {
        if(Thread.currentThread() == eventThread)
            return c.call();
        FutureTask task = new FutureTask(c);
        Display.getDisplay(midlet).callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
