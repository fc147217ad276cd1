package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import Container.GameMIDlet;

/**
 * MicroEmulator for the tests, set up as org.microemu.app.Headless sets it up: the headless device
 * with record stores in memory, and GameMIDlet started on it when a test asks for the game. Keys
 * are pressed on the Board as the phone sends them.
 */
final class Emulator {
    static Common common;
    static GameMIDlet midlet;
    static Board board;

    static synchronized void device() {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        final DisplayComponent component = new NoUiDisplayComponent();
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        common = new Common(context);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
            "Container.GameMIDlet"})), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
            true, false), J2SEDevice.class);
    }

    /** Starts the game once, skips the splash with a key and waits for the title menu. */
    static synchronized Board game() throws InterruptedException {
        if (board == null) {
            start();
        }
        return board;
    }

    /** The title menu: the game started, or started again when it is elsewhere. */
    static Board title() throws InterruptedException {
        if (board == null) {
            start();
        } else if (scene() != 0) {
            restart();
        }
        return board;
    }

    /** Ends the game as its Exit does and starts it again, with the same record stores. */
    static Board restart() throws InterruptedException {
        midlet.exitApp();
        start();
        return board;
    }

    static void start() throws InterruptedException {
        device();
        common.initMIDlet(true);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        while (midlet.board == null) {
            Thread.sleep(20);
        }
        board = midlet.board;
        waitFor("the splash", new Condition() {
            public boolean holds() {
                return board.gameState == 1;
            }
        });
        key(Canvas.FIRE);
        waitFor("the title menu", new Condition() {
            public boolean holds() {
                return scene() == 0 && board.menuScreen.ready;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits up to twenty seconds for the game thread to reach a condition, read between two frames
     * so that what one frame changes (a level left, loaded and its loader shown) is seen whole.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            betweenFrames();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Waits for the game thread to stop, and the music with it, and then for the MIDlet to end; the
     * next game() or title() starts the game again.
     */
    static void ended() throws InterruptedException {
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return board.gameState == 100 && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        board = null;
    }

    /** The scene of the screen on top, or -1 when the board itself is shown. */
    static int scene() {
        int size = board.screenStack.size();
        return size == 0 ? -1 : ((Script) board.screenStack.elementAt(size - 1)).sceneId;
    }

    static Script top() {
        return (Script) board.screenStack.lastElement();
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, Canvas.LEFT ...). */
    static void key(int gameAction) throws InterruptedException {
        keyCode(board.getKeyCode(gameAction));
    }

    /**
     * Presses and releases a key code, two frames each, and waits for any images the key made the
     * game load: -6 and -7 are the soft keys, 48 to 57 the digits, 42 '*'.
     */
    static void keyCode(int code) throws InterruptedException {
        betweenFrames();
        board.keyPressed(code);
        Thread.sleep(130);
        board.keyReleased(code);
        Thread.sleep(130);
        settle();
    }

    /**
     * Waits for the game thread's sleep between two frames: a key pressed while a frame runs,
     * after the screen has read the keys, is cleared with the frame's flags, as on a phone.
     */
    static void betweenFrames() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread game = board.gameThread;
            if (game == null || game.getState() == Thread.State.TIMED_WAITING
                && board.nextTime - System.currentTimeMillis() > 10) {
                return;
            }
            Thread.sleep(1);
        }
    }

    static void keys(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(gameAction);
        }
    }

    /** From the title menu: a new game, in the first town with its music. */
    static void newGame() throws InterruptedException {
        key(Canvas.FIRE);
        field();
    }

    /**
     * From a fresh start with the tutorial tips off: the key sequences switched on when asked, then
     * a new game.
     */
    static Board newGameWithoutTips(boolean sequences) throws InterruptedException {
        Board board = title();
        board.audioSettings[3] = 0;
        if (sequences) {
            masterSequence();
        }
        newGame();
        return board;
    }

    /** Waits until a level is entered: the field shown, with its music started. */
    static void field() throws InterruptedException {
        waitFor("the field", new Condition() {
            public boolean holds() {
                return board.gameState == 5 && board.screenStack.size() == 0 && board.currentMusic == 1;
            }
        });
    }

    /** Opens the in-game menu from the field with the left soft key and picks a row. */
    static void menuRow(int row) throws InterruptedException {
        keyCode(-6);
        inGameMenu();
        keys(Canvas.DOWN, row);
        key(Canvas.FIRE);
        settle();
    }

    static void inGameMenu() throws InterruptedException {
        waitFor("the in-game menu", new Condition() {
            public boolean holds() {
                return scene() == 5;
            }
        });
    }

    /** Waits while the image loader runs over the screen that is opening. */
    static void settle() throws InterruptedException {
        waitFor("the loader to finish", new Condition() {
            public boolean holds() {
                return scene() != 8 && (scene() == -1 || top().ready || scene() == 7);
            }
        });
    }

    /** Types a key sequence of digits (and '#'), as the cheat sequences are typed. */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            keyCode(keys.charAt(i));
        }
    }

    /** The title's rows slide for seven frames, and keys wait for the slide to end. */
    static void titleKey(int gameAction) throws InterruptedException {
        key(gameAction);
        slid();
    }

    static void slid() throws InterruptedException {
        waitFor("the title's slide", new Condition() {
            public boolean holds() {
                return top().menuSlide == 0;
            }
        });
    }

    /**
     * From the title menu: switches on sequence 0, the one the other sequences need, at the end of
     * the About text, and comes back to the title's first row. The setting is kept, so a restarted
     * game has it on already.
     */
    static void masterSequence() throws InterruptedException {
        if (board.comboDone[0] != 0) {
            return;
        }
        titleKey(Canvas.RIGHT);
        titleKey(Canvas.RIGHT);
        titleKey(Canvas.RIGHT);
        key(Canvas.FIRE);
        keys(Canvas.DOWN, 8);
        type("44466677778");
        keyCode(-7);
        titleKey(Canvas.LEFT);
        titleKey(Canvas.LEFT);
        titleKey(Canvas.LEFT);
        if (board.comboDone[0] == 0) {
            throw new AssertionError("sequence 0 did not switch on");
        }
    }

    /** Closes the one-time tip that a screen opens on its first visit, if one is shown. */
    static void skipTip() throws InterruptedException {
        if (scene() == 7) {
            key(Canvas.FIRE);
            settle();
        }
    }
}
