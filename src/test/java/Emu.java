import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode, as the JAD and the device descriptor
 * describe it. The emulator loads the game through its own class loader, so the test reaches
 * the game's classes and statics by name through that loader.
 */
final class Emu {
    /**
     * Key codes as the emulator sends them: soft keys and arrows are negative, and digits are sent
     * as their characters.
     */
    static final int SOFT1 = -1, SOFT2 = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static MIDlet midlet;
    static Object screen;

    /**
     * Starts the MIDlet; fresh removes the record store first, otherwise it is the one that the
     * last run left (kept in files under the test's user.home, as the start script keeps it).
     */
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            // The record store lives under user.home/.microemulator; removing it makes the run a
            // first run.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/default/game.xml", "LuminesMIDlet",
                "--propertiesjad", "src/jad/game.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 5 s (100 × 50 ms) for the MIDlet to set a Displayable; screen stays null if
        // it never does.
        for (int i = 0; i < 100 && (screen = Display.getDisplay(midlet).getCurrent()) == null; i++) {
            Thread.sleep(50);
        }
    }

    /** A first start, through the name entry and the avatar, to the main menu. */
    static void startAtMenu() throws Exception {
        start(true);
        waitFor("screen", 13, 3000);
        key(SOFT2);
        waitFor("screen", 14, 2000);
        key(FIRE);
        waitFor("screen", 2, 2000);
        Thread.sleep(300);
    }

    /**
     * Depth first: a directory is emptied before its own delete, since File.delete fails on a
     * non-empty directory.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    static Class<?> cls(String name) throws Exception {
        // The class comes from the MIDlet's loader; the same name loaded from the test's classpath
        // would be a separate class with separate statics.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of GameScreen. */
    static Object get(String name) throws Exception {
        return field(cls("GameScreen"), name).get(null);
    }

    static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(cls("GameScreen"), name).set(null, value);
    }

    /** Calls a method of the object, or a static of GameScreen when target is null. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target == null ? cls("GameScreen") : target.getClass();
        // The first method with the name and argument count is taken, so overloads of equal arity
        // are not told apart.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object make(String className, Object... args) throws Exception {
        Class<?> c = cls(className);
        // With arguments, only a constructor taking one int is looked up.
        return args.length == 0 ? c.newInstance() : c.getConstructor(int.class).newInstance(args);
    }

    /** Presses and releases a key through the emulator's event queue, over a few frames. */
    static void key(int code) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(code);
        // The pauses after the press and after the release let the game's loop see them apart.
        Thread.sleep(120);
        d.keyReleased(code);
        Thread.sleep(120);
    }

    /** Main menu › play modes (page 2) › the item, pressed with fire. */
    static void openMode(int item) throws Exception {
        key(DOWN);
        key(FIRE);
        assertEquals(2, waitFor("menuPage", 2, 2000));
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Types the 1-3-6-0 code. */
    static void enterCode() throws Exception {
        for (int k : new int[] {'1', '3', '6', '0'}) {
            key(k);
        }
    }

    /**
     * Gives the falling piece one colour (a field set for speed) and drops it, once it has left
     * the spawn row (down does nothing before): a 2x2 square of one colour.
     */
    static void dropOneColourSquare() throws Exception {
        Object piece = get("playerPiece");
        Object[] cells = (Object[]) field(piece.getClass(), "segments").get(piece);
        for (int i = 0; i < 4; i++) {
            field(cells[i].getClass(), "type").setInt(cells[i], 0);
        }
        // Row -2 is the spawn row. Down is sent only once the piece has left it, as down does
        // nothing before.
        while (field(piece.getClass(), "row").getInt(piece) == -2) {
            Thread.sleep(20);
        }
        key(DOWN);
    }

    /** Waits up to ms for the named int static to reach the value; returns the last value. */
    static int waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms and returns the last value instead of failing, so callers assert it or
        // ignore it.
        while (i(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return i(name);
    }
}
