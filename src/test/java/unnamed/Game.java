package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar (or a .jad beside it) in MicroEmulator, as its host loads it, and
 * reaches the running GameScreen by reflection: its classes live in the emulator's MIDlet class
 * loader, so the tests cannot use them as types.
 */
public final class Game {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private final Object midlet;
    private final Object screen;

    private Game(Object midlet, Object screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    public static final File JAR = new File(System.getProperty("midlet.jar"));

    private static final File HOME = new File(JAR.getParentFile(), "rms-home");

    /**
     * Starts the jar, or the given .jad. Record stores live in files beside the jar, kept across
     * starts until wipe().
     */
    public static Game start(String jad) throws Exception {
        System.setProperty("user.home", HOME.getAbsolutePath());
        Headless.main(new String[] { "--rms", "file", jad == null ? JAR.getPath() : jad });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object screen = midlet.getClass().getClassLoader().loadClass("unnamed.GameMidlet").getMethod("getScreen").invoke(null);
        Game game = new Game(midlet, screen);
        // Boot ends in the menus, on the first page that waits for the user.
        game.waitFor("menus", new Condition() {
            public boolean holds(Game g) throws Exception {
                return g.screen() == 5 && g.intCall("getTransitionState") == 6
                        && callOn(g.call("getCurrentPage", new Object[0]), "getPages", new Object[0]) != null;
            }
        });
        return game;
    }

    public static void wipe() {
        File[] files = HOME.listFiles();
        deleteAll(files);
    }

    private static void deleteAll(File[] files) {
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                deleteAll(files[i].listFiles());
                files[i].delete();
            }
        }
    }

    /**
     * Ends the MIDlet as the host does on exit, which also saves the record stores.
     */
    public void stop() throws Exception {
        callOn(midlet, "destroyApp", new Object[] { Boolean.TRUE });
        Thread.sleep(300);
    }

    public interface Condition {
        boolean holds(Game game) throws Exception;
    }

    public void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds(this)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + screen() + ", page " + page());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Presses and releases a key as a user does, long enough for a few frames to see it.
     */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 250);
        Thread.sleep(250);
    }

    public void hold(int keyCode, int millis) throws Exception {
        call("keyPressed", new Object[] { new Integer(keyCode) });
        Thread.sleep(millis);
        call("keyReleased", new Object[] { new Integer(keyCode) });
    }

    /**
     * Types a '#' code on the keypad.
     */
    public void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            call("keyPressed", new Object[] { new Integer(keys.charAt(i)) });
            call("keyReleased", new Object[] { new Integer(keys.charAt(i)) });
        }
        Thread.sleep(400);
    }

    /**
     * From the first pages (language, sound prompt) or the licensor to the main menu: English,
     * sound as given, any key on the attract screens.
     */
    public void toMainMenu(boolean sound) throws Exception {
        if (page() == 0) {
            press(FIRE);
            waitForPage(1);
        }
        if (page() == 1) {
            press(sound ? LEFT_SOFT : RIGHT_SOFT);
        }
        waitForPage(4);
        press(FIRE);
        waitForPage(3);
        press(FIRE);
        waitForPage(5);
    }

    /** From the main menu without a save: New game, the name typed, Continue, until play. */
    public void newGame(String name) throws Exception {
        press(FIRE);
        waitForPage(20);
        type(name);
        press(LEFT_SOFT);
        waitForScreen(9);
    }

    /** Paints the screen, or one of its parts, into an off-screen image and gives its pixels. */
    public int[] paint(String method) throws Exception {
        return paint(method, new Object[0]);
    }

    /** As paint(method), for a method that takes these arguments after the Graphics. */
    public int[] paint(String method, Object[] after) throws Exception {
        Image image = Image.createImage(176, 208);
        Object[] args = new Object[after.length + 1];
        args[0] = image.getGraphics();
        System.arraycopy(after, 0, args, 1, after.length);
        call(method, args);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /** The top-level state of GameScreen: 5 menus, 8 results, 9 play, 10 level load. */
    public int screen() throws Exception {
        return intCall("getItemCount");
    }

    /**
     * The menu page shown (the screen ids of MainMenuCanvas.buildScreen), read under the screen's
     * lock: navigateTo sets the id before it builds the page.
     */
    public int page() throws Exception {
        synchronized (screen) {
            return intCall("getMenuId");
        }
    }

    public void waitForPage(final int page) throws Exception {
        waitFor("page " + page, new Condition() {
            public boolean holds(Game g) throws Exception {
                return g.screen() == 5 && g.page() == page && g.intCall("getTransitionState") == 6;
            }
        });
    }

    public void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds(Game g) throws Exception {
                return g.screen() == screen;
            }
        });
    }

    /** The text of every item on the current page, lines joined by spaces, items by " / ". */
    public String pageText() throws Exception {
        char[][][] items = (char[][][]) callOn(call("getCurrentPage", new Object[0]), "getPages", new Object[0]);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].length; j++) {
                text.append(j == 0 ? (i == 0 ? "" : " / ") : " ").append(items[i][j]);
            }
        }
        return text.toString();
    }

    /** A field of the running GameScreen, private ones included. */
    public Object field(String name) throws Exception {
        for (Class type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(screen);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A class of the game, in the emulator's MIDlet class loader. */
    public Class loadClass(String name) throws Exception {
        return screen.getClass().getClassLoader().loadClass(name);
    }

    public int intCall(String method) throws Exception {
        return ((Integer) call(method, new Object[0])).intValue();
    }

    public Object call(String method, Object[] args) throws Exception {
        return callOn(screen, method, args);
    }

    public static Object callOn(Object target, String method, Object[] args) throws Exception {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
