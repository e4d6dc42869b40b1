package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet on MicroEmulator's MIDP implementation, loaded by the
 * emulator's MIDlet class loader as on the phone, and plays it with the phone's keys. The
 * game's classes live in that loader, so their state is read by name.
 */
final class Phone {

    /**
     * The codes are negative, so they never clash with digit keys, which are passed as characters
     * ('1' is 49).
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int CLEAR = -8;

    /** Frame time of the loop, with room to spare. */
    private static final int FRAME = 60;

    /**
     * Null until start(); until then frameTime() falls back to plain frame times.
     */
    private static ClassLoader loader;

    private Phone() {
    }

    /**
     * Starts the MIDlet on an empty record store kept in memory (a first run, whatever earlier
     * runs saved) and waits for the first front-end screen (4 language or 5 sound).
     */
    static void start() {
        // A memory record store is empty on every run, so each start is a first run.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", System.getProperty("game.classes", "target/classes"), "com.ea.game.MainMIDlet"});
        // Game classes must be reached through this loader. Copies loaded from the test's class
        // path would be separate classes with their own statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Waits up to 30 s for the front end (state 1).
        waitFor("currentState", 1, 30000);
        frames(5);
    }

    /** From the first screen to the main menu: language, sound on, title. */
    static void toMainMenu() {
        // The language list (4) comes up only on a first start. FIRE keeps the highlighted
        // language.
        if (get("currentScreen") == 4) {
            press(FIRE);
        }
        press(FIRE);
        waitFor("currentScreen", 6, 10000);
        frames(60);
        press(FIRE);
        waitFor("currentScreen", 7, 5000);
    }

    /**
     * From the main menu through character creation (district 0, traits 0, 2, 4, 6, 8, the name
     * "A") into the world.
     */
    static void newGame() {
        press(FIRE);
        waitFor("currentScreen", 10, 5000);
        press(SOFT_RIGHT);
        press(FIRE);
        press(SOFT_RIGHT);
        // Five traits at rows 0, 2, 4, 6 and 8: FIRE picks one, then two DOWNs move to the next.
        for (int i = 0; i < 5; i++) {
            press(FIRE);
            press(DOWN, 2);
        }
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("currentScreen", 18, 5000);
        press(FIRE);
        waitFor("currentState", 0, 10000);
    }

    /** Starts the MIDlet and plays a new game into the world, past its opening card. */
    static void toWorld() {
        start();
        toMainMenu();
        newGame();
        // This FIRE closes the opening card.
        press(FIRE);
    }

    /** Presses and releases a key through the display, as the phone's keypad does. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The key is held for three frames so the game's loop sees it down before release.
        frames(3);
        display.keyReleased(key);
        frames(3);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Waits n frames. In the world (state 0) and the front end (state 1) each is a frame of the
     * game's own loop, which sets the time of its last frame, so a loop that stalls is waited for
     * (up to two seconds more); elsewhere each is a frame time.
     */
    static void frames(int n) {
        // One deadline covers all n frames plus two seconds; 3 frames give 2180 ms. Once it has
        // passed, the remaining frames return at once.
        long end = System.currentTimeMillis() + n * FRAME + 2000;
        for (int i = 0; i < n; i++) {
            Object last = frameTime();
            if (last == null) {
                sleep(FRAME);
                continue;
            }
            // Waits until the loop publishes a new frame time.
            while (last.equals(frameTime()) && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    /** The time of the last frame of the world or the front end; null in other states. */
    private static Object frameTime() {
        // Before start() there is no loader to read through, so -2 selects plain frame times.
        int state = loader == null ? -2 : get("currentState");
        return state == 0 ? get("MatchController", "lastTime") : state == 1 ? get("AnimationUtil", "lastActionTime") : null;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static Class type(String name) {
        try {
            return loader.loadClass("unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name);
        }
    }

    /** A static field of a game class, private ones included. */
    static Object get(String type, String name) {
        return read(type(type), null, name);
    }

    /** A field of a game object. */
    static Object get(Object object, String name) {
        return read(object.getClass(), object, name);
    }

    /** An AnimationUtil static int. */
    static int get(String name) {
        return ((Number) get("AnimationUtil", name)).intValue();
    }

    private static Object read(Class type, Object object, String name) {
        // Walks up the superclasses so inherited fields are found. The most derived declaration
        // wins.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(name);
            }
        }
        throw new IllegalStateException(name);
    }

    /** Calls a method of a game object (or a static one when object is a class name). */
    static Object call(Object object, String name, Object[] args) {
        // A String stands for a class name, so a method of a String object cannot be called this
        // way.
        Class type = object instanceof String ? type((String) object) : object.getClass();
        Object target = object instanceof String ? null : object;
        for (Class c = type; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Methods are matched by name and argument count only. Among overloads with the
                // same count, the first one getDeclaredMethods lists is called.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    // Through a method handle: after 15 reflective calls of one method the JDK
                    // generates an accessor class, which the MIDlet class loader cannot define.
                    try {
                        methods[i].setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(methods[i]);
                        // invokeWithArguments unboxes Integer arguments for int parameters.
                        return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    } catch (Throwable e) {
                        throw new IllegalStateException(name + ": " + e);
                    }
                }
            }
        }
        throw new IllegalStateException(name);
    }

    /** Waits until AnimationUtil's int field has the value; fails after the timeout. */
    static void waitFor(String name, int value, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Returns at once if the value is already there.
        while (get(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + get(name) + ", expected " + value);
            }
            frames(1);
        }
    }

    /**
     * As start(), with the attributes the phone reads from the game's JAD (getAppProperty), e.g.
     * "MIDlet-Version: 1.2.3\n".
     */
    static void start(String jad) {
        try {
            // Headless takes the JAD as a file, so the attributes are written to a temporary one.
            java.io.File file = java.io.File.createTempFile("game", ".jad");
            file.deleteOnExit();
            java.io.Writer out = new java.io.FileWriter(file);
            out.write(jad);
            out.close();
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", file.getPath(), "--appclasspath", System.getProperty("game.classes", "target/classes"), "com.ea.game.MainMIDlet"});
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.toString());
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("currentState", 1, 30000);
        frames(5);
    }

    /**
     * Moves the selection of a list (an AnimationUtil field such as mainMenu or menuTable, or
     * "Class.field") down to the entry id and selects it with FIRE.
     */
    static void choose(String list, int id) {
        int dot = list.indexOf('.');
        // Without a dot, substring(0) is the whole name, read from AnimationUtil. rows is the
        // game's own array, so rows[2] follows the selection as it moves.
        short[] rows = (short[]) get(dot < 0 ? "AnimationUtil" : list.substring(0, dot), list.substring(dot + 1));
        for (int i = 0; i < 20; i++) {
            // Cards that come up over an interaction menu take the keys first.
            if (list.equals("Game.activeMenu")) {
                closeCards();
            }
            int row = rows[2];
            if (rows[5 + row] == id) {
                press(FIRE);
                return;
            }
            press(DOWN);
            // Waits up to 50 frames for the selection to leave the row before checking again.
            for (int f = 0; f < 50 && rows[2] == row; f++) {
                frames(1);
            }
        }
        throw new AssertionError(list + " has no entry " + id);
    }

    /** Record index of the game's record store (0 settings, 1 game); null if never written. */
    static byte[] record(int index) {
        return (byte[]) call("Renderer", "readRecord", new Object[] {new Integer(index)});
    }

    /** The first entity of an object type in the world (MatchController.findEntityByType). */
    static Object entity(int type) {
        return call("MatchController", "findEntityByType", new Object[] {new Integer(type)});
    }

    /** Direction keys by eighths of a turn from +x (screen): 6, 9, 8, 7, 4, 1, 2, 3. */
    private static final int[] TOWARDS = {RIGHT, '9', DOWN, '7', LEFT, '1', UP, '3'};

    /**
     * Moves the world cursor onto an entity with the direction keys: each press snaps to the
     * nearest entity in that direction or pans the view towards it (cards, which hold the
     * cursor, are closed).
     */
    static void pointAt(Object entity) {
        int[] p = new int[10];
        for (int i = 0; i < 40; i++) {
            closeCards();
            // The selection must be the same object, not just an equal one, and the cursor must
            // have arrived.
            if (get("AnimationUtil", "selectedEntity") == entity && ((Boolean) get("AnimationUtil", "arrived")).booleanValue()) {
                return;
            }
            call(entity, "getScreenPos", new Object[] {p});
            double dx = p[0] - get("cameraX");
            double dy = p[1] - get("cameraY");
            press(TOWARDS[((int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4)) + 8) % 8]);
        }
        throw new AssertionError("the cursor does not reach " + entity);
    }

    /** Closes the world's cards (notices; offers are declined) with CLEAR. */
    static void closeCards() {
        while (((Number) get("MatchController", "noteCount")).intValue() > 0) {
            press(CLEAR);
        }
    }

    /**
     * Picks "travel" (text 199) on the world object of a type and waits until the location
     * (MatchController.location: a lot, or a map 39..42) has been built; again when another
     * character's talk has ended the order on the way.
     */
    static void travel(int type, int location) {
        // Makes at most three tries; a trip cut short is ordered again.
        for (int tries = 0; world("location") != location; tries++) {
            if (tries == 3) {
                throw new AssertionError("no trip to " + location);
            }
            waitIdle(15000);
            pointAt(entity(type));
            press(FIRE);
            choose("Game.activeMenu", 199);
            // Runs up to 400 rounds of two frames. It leaves early when no trip is pending,
            // nothing is queued and the leader is in state 1, meaning the order ended without
            // arriving.
            for (int i = 0; i < 400 && (world("location") != location || world("travelTo") != -1); i++) {
                Object u = get("MatchController", "leader");
                if (world("travelTo") == -1 && world("queueCount") == 0 && ((Number) get(u, "state")).intValue() == 1) {
                    break;
                }
                closeCards();
                frames(2);
            }
        }
        frames(5);
        // A companion brought from the town map arrives with its interaction menu open.
        if (world("menuDepth") > 0) {
            press(CLEAR);
        }
    }

    /** A MatchController static int. */
    static int world(String name) {
        return ((Number) get("MatchController", name)).intValue();
    }

    /** Waits until the player has done every order (closing cards, which pause the world). */
    static void waitIdle(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            closeCards();
            Object u = get("MatchController", "leader");
            // Idle means a leader exists, is in state 1, has an empty queue and holds an idle
            // command.
            if (u != null && ((Number) get(u, "state")).intValue() == 1 && ((Number) get("MatchController", "queueCount")).intValue() == 0
                    && ((Boolean) call(u, "isIdleCommand", new Object[0])).booleanValue()) {
                return;
            }
            frames(2);
        }
        Object u = get("MatchController", "leader");
        throw new AssertionError("the player is still busy: state " + get(u, "state") + ", order " + get(u, "command") + ", queued " + world("queueCount"));
    }

    /** Sets a field of a game object, or a static one when owner is a class name. */
    static void set(Object owner, String name, Object value) {
        Class type = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // A class name means the static field is set.
                f.set(owner instanceof String ? null : owner, value);
                return;
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(name);
            }
        }
        throw new IllegalStateException(name);
    }

    /**
     * Holds a key down for n frames, then lets it go: one frame is a tap (the world's cursor
     * snaps), longer holds pan the view.
     */
    static void hold(int key, int n) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(n);
        display.keyReleased(key);
        frames(3);
    }
}
