import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Runs GameMidlet in MicroEmulator (Headless) in the test JVM and drives it through GameScreen's own
// keyPressed/keyReleased; reads its state by reflection.
final class Game {
    /**
     * DataGen stores these as code + 50, so UP (-1) becomes 49.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static Class<?> screen;
    static MIDlet midlet;

    static {
        try {
            // the record stores of one test class, kept across its restarts (MicroEmulator --rms file)
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("quizparty").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void start() throws Exception {
        start("--propertiesjad", "QuizParty.jad");
    }

    /**
     * Polls for up to 20 s for a MIDlet other than the one running before, so a restart never
     * returns the old instance, then waits for its first paint.
     */
    static void start(final String... options) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--appclasspath",
                        "target/classes"));
                args.addAll(Arrays.asList(options));
                args.add("GameMidlet");
                Headless.main(args.toArray(new String[0]));
            }
        });
        // Daemon, so a host that never returns cannot keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                // Loaded through the MIDlet's own class loader so that reflection reaches the
                // statics of the running game, not another copy of GameScreen.
                screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
                if (get("instance") != null && Boolean.TRUE.equals(get("paintDone"))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GameMidlet did not start");
    }

    // From the first start to the main menu: "Enable sound?" answered, the splash skipped
    static void toMainMenu(boolean sound) throws Exception {
        waitFor("the sound question", "confirmActive", true);
        // SOFT1 answers yes and SOFT2 no; FIRE then skips the splash.
        key(sound ? SOFT1 : SOFT2);
        key(FIRE);
        waitFor("the main menu", "screenStack", 0);
    }

    // Ends the MIDlet through the game's own exit path, if it is still running
    static void stop() throws Exception {
        // Does nothing when a test has already ended the game through its menus.
        if (MIDletBridge.getCurrentMIDlet() == midlet && get("gameThread") != null) {
            call("destroyMidlet");
        }
    }

    static boolean ended() throws Exception {
        return get("gameThread") == null && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Called on the test thread directly. The pauses give the game time to see the press, the
     * release and their effect before the next key or read.
     */
    static void key(int code) throws Exception {
        Object instance = get("instance");
        Method pressed = screen.getMethod("keyPressed", int.class);
        Method released = screen.getMethod("keyReleased", int.class);
        pressed.invoke(instance, code);
        Thread.sleep(100);
        released.invoke(instance, code);
        Thread.sleep(350);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    // Menu path to a new game: Play, mode (0-3: Short, Normal, Long, Survival), players (2-4), Start
    static void newGame(int mode, int players) throws Exception {
        key(FIRE);
        // When screen 7 (continue / new game) comes up, DOWN and FIRE choose a new game.
        if (menu() == 7) {
            keys(DOWN, FIRE);
        }
        for (int i = 0; i < mode; i++) {
            key(DOWN);
        }
        key(FIRE);
        for (int i = 2; i < players; i++) {
            key(DOWN);
        }
        // Survival takes one fire fewer here.
        if (mode < 3) {
            key(FIRE);
        }
        key(UP);
        key(FIRE);
        waitFor("the game", "inGame", true);
    }

    // Fires through the turn's screens up to its answers (state 7)
    static void toTheAnswers() throws Exception {
        while (getInt("gameState") != 7) {
            key(FIRE);
        }
    }

    // In state 7: moves the answer cursor to the right answer, or to a wrong one, and fires
    static void answer(boolean right) throws Exception {
        // (right + 1) % 4 is always one of the other three answers.
        int target = right ? getInt("rightAnswer") : (getInt("rightAnswer") + 1) % 4;
        while (getInt("answerCursor") < target) {
            key(DOWN);
        }
        while (getInt("answerCursor") > target) {
            key(UP);
        }
        key(FIRE);
    }

    // Plays on until the game ends: in state 7 the player whose turn it is answers right or wrong, else fire
    static void playToTheEnd(boolean[] rightByPlayer) throws Exception {
        // The 400-step cap stops a stuck game from hanging the test; the caller's asserts then
        // fail.
        for (int step = 0; step < 400 && Boolean.TRUE.equals(get("inGame")); step++) {
            if (getInt("gameState") == 7) {
                answer(rightByPlayer[getInt("activePlayer")]);
            } else {
                key(FIRE);
            }
        }
    }

    static int score(int player) throws Exception {
        return (Integer) member(((Object[]) get("players"))[player], "score");
    }

    static Field field(String name) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        // Every field read here is static, hence null as the target.
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    // The screen id on top of the menu stack, -1 outside the menus
    static int menu() throws Exception {
        int depth = getInt("screenDepth");
        return depth < 0 ? -1 : ((int[]) get("screenStack"))[depth];
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : screen.getDeclaredMethods()) {
            // Matches by name and argument count only, and the first such method wins. invoke
            // unboxes boxed arguments.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(get("instance"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte[] record(String name) throws Exception {
        return (byte[]) call("readRecord", name);
    }

    static Object member(Object item, String name) throws Exception {
        Field f = item.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    static void waitFor(String what, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // For screenStack this compares the top screen id, not the array. value must be the
            // same boxed type as the field, since an Integer never equals a Short.
            Object now = name.equals("screenStack") ? (Object) menu() : get(name);
            if (value.equals(now)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    // What paint last drew on the phone's screen (MicroEmulator's Headless display), as 176x220 ARGB pixels
    static int[] paint() throws Exception {
        // A private field of the emulator's display, read by reflection. 176x220 is the emulated
        // screen size.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) context
                .get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
        int[] pixels = new int[176 * 220];
        display.getDisplayImage().getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    // Whether paint draws at least min pixels of a glyph colour in a band of rows within a few seconds
    static boolean shows(int rgb, int top, int bottom, int min) throws Exception {
        for (int tries = 0; tries < 30; tries++) {
            if (count(paint(), rgb, top, bottom) >= min) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    // Pixels of one glyph colour (DataGen: white 0xFFFFFF, yellow 0xFFD800, orange 0xFF9020) in a band of rows
    static int count(int[] pixels, int rgb, int top, int bottom) {
        int n = 0;
        // Counts rows top to bottom - 1 and ignores alpha. Only exact colour matches count, so
        // antialiased edges do not.
        for (int i = top * 176; i < bottom * 176; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}
