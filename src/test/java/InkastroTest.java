/*
 * Drives the Inkastro MIDlet under headless MicroEmulator and checks its screens, board rules,
 * scoring, stack, timer and pause behaviour. start() boots the emulator once for the whole class,
 * so every test shares one midlet and one Display. Each game test first calls play(), which stops
 * the running canvas loop, returns to the settings form, sets the three gauges and presses Go. It
 * then usually calls board() to lay out a known grid. Private fields are read and written by
 * reflection through get() and set(), and keyPressed() is called directly on the canvas.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The jobs of the game, played on the MIDlet as MicroEmulator runs it (headless). Cells are
 * colour + 8 * number, 7 being a base block; grid[x][y].
 */
public class InkastroTest {
    static final byte BASE = 7;
    /**
     * Shared by all tests. Because the game is restarted rather than re-created, anything a test
     * leaves behind stays here until the next play().
     */
    static Inkastro midlet;
    static Display display;
    static Displayable firstScreen;
    /**
     * Captured in start() before any test moves a gauge, so startShowsSettingsForm sees the
     * untouched values whatever order JUnit picks. Gauge i stores its value at index 2i and its
     * maximum at 2i+1.
     */
    static int[] firstGauges = new int[6];
    MyCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The "system" class loader is chosen so the midlet's classes are the same ones these
        // casts to Inkastro and MyCanvas refer to.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Inkastro"});
        midlet = (Inkastro) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The MIDlet shows its form on its own schedule, so the test polls until the form appears
        // instead of reading the screen right away.
        waitFor(() -> display.getCurrent() instanceof Form);
        firstScreen = display.getCurrent();
        for (int i = 0; i < 3; i++) {
            Gauge g = (Gauge) ((Form) firstScreen).get(i);
            firstGauges[2 * i] = g.getValue();
            firstGauges[2 * i + 1] = g.getMaxValue();
        }
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Polls every 10 ms for up to 5 seconds and fails with "timed out" instead of hanging.
     * Exceptions thrown by the check propagate and fail the test.
     */
    static void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * getDeclaredField searches only the runtime class of o, not its superclasses. Primitive
     * fields come back boxed, which is why callers cast to Long, Integer or Byte.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Looks up the Command held in the named midlet field and delivers it as if the user chose it
     * on that screen.
     */
    static void command(String name, Displayable on) throws Exception {
        midlet.commandAction((Command) get(midlet, name), on);
    }

    /**
     * For example, piece(2, 3) is 2 + 8 * 3 = 26.
     */
    static byte piece(int colour, int number) { return (byte) (colour + 8 * number); }

    /** Back on the settings form, as after a game, then Play with these gauge values. */
    void play(int size, int stack, int time) throws Exception {
        canvas = (MyCanvas) get(midlet, "canvas");
        // Waiting until "now" stops advancing ensures the old loop thread is idle before endfunc()
        // and the new game begin.
        canvas.destroy();
        waitFor(this::loopStopped);
        midlet.endfunc();
        Form form = (Form) get(midlet, "form");
        waitFor(() -> display.getCurrent() == form);
        ((Gauge) get(midlet, "g_size")).setValue(size);
        ((Gauge) get(midlet, "g_stack")).setValue(stack);
        ((Gauge) get(midlet, "g_time")).setValue(time);
        // A new game replaces rand, so seeing a different object shows the game has actually
        // started, not merely that the canvas is on screen.
        Object rand = get(canvas, "rand");
        command("goCommand", form);
        waitFor(() -> display.getCurrent() == canvas && get(canvas, "rand") != rand);
        Thread.sleep(20);
    }

    /** An empty board but for a base block at (0,0), the cursor at (x,y) and this next piece. */
    byte[][] board(int x, int y, byte next) throws Exception {
        // The array is the canvas's own grid, so every edit here and in the tests changes the live
        // board.
        byte[][] g = grid();
        for (byte[] col : g) Arrays.fill(col, (byte) 0);
        g[0][0] = BASE;
        set(canvas, "c_x", x);
        set(canvas, "c_y", y);
        set(canvas, "nextpiece", next);
        return g;
    }

    byte[][] grid() throws Exception { return (byte[][]) get(canvas, "grid"); }
    byte[] stack() throws Exception { return (byte[]) get(canvas, "piecestack"); }
    long score() throws Exception { return (Long) get(canvas, "punteggio"); }
    int state() throws Exception { return (Integer) get(canvas, "state"); }
    /**
     * Milliseconds spent on the current move.
     */
    long used() throws Exception { return (Long) get(canvas, "now") - (Long) get(canvas, "lastmove"); }

    /** The screen right of the time bar, as MicroEmulator last drew it. */
    static int[] screen() {
        // Copies a 156 x 220 block that starts 20 pixels from the left edge, with a scan length of
        // 156.
        int[] rgb = new int[156 * 220];
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        ((J2SEMutableImage) d.getDisplayImage()).getRGB(rgb, 0, 156, 20, 0, 156, 220);
        return rgb;
    }

    /**
     * Takes two readings of "now" 100 ms apart; equal readings mean the game loop is no longer
     * ticking.
     */
    boolean loopStopped() throws Exception {
        Object now = get(canvas, "now");
        Thread.sleep(100);
        return now.equals(get(canvas, "now"));
    }

    int count(byte v) throws Exception {
        int n = 0;
        // On the 4 x 4 board, 16 - count(0) gives the number of filled cells.
        for (byte[] col : grid()) for (byte b : col) if (b == v) n++;
        return n;
    }

    @Test
    public void startShowsSettingsForm() {
        assertTrue(firstScreen instanceof Form);
        assertEquals(3, ((Form) firstScreen).size());
        assertArrayEquals(new int[] {4, 5, 3, 6, 3, 10}, firstGauges);
    }

    void showsTextAndBack(String command, String screen) throws Exception {
        Form form = (Form) get(midlet, "form"), text = (Form) get(midlet, screen);
        command(command, form);
        waitFor(() -> display.getCurrent() == text);
        // A length over 100 shows the text was really loaded, not left empty.
        assertTrue(((StringItem) text.get(0)).getText().length() > 100);
        command("backCommand", text);
        waitFor(() -> display.getCurrent() == form);
    }

    @Test
    public void instructionsAndBack() throws Exception { showsTextAndBack("infoCommand", "info"); }

    @Test
    public void creditsAndBack() throws Exception { showsTextAndBack("creditsCommand", "credits"); }

    @Test
    public void playTakesTheGauges() throws Exception {
        // A size gauge of 1 gives a 5 x 5 grid; the tests below use 0, which gives 4 x 4.
        play(1, 2, 0);
        assertEquals(5, grid().length);
        assertEquals(5, grid()[0].length);
        assertEquals(2, stack().length);
        byte next = (Byte) get(canvas, "nextpiece");
        assertTrue(next % 8 >= 1 && next % 8 <= 6 && next / 8 <= 9);
        assertEquals(0L, score());
    }

    @Test
    public void cursorWrapsAndSkipsLockedLines() throws Exception {
        play(0, 3, 0);
        byte[][] g = board(0, 0, piece(1, 1));
        // Starting from column 0 on a 4-wide board, this key lands on column 3, so the cursor
        // wraps.
        canvas.keyPressed(-3);
        assertEquals(3, get(canvas, "c_x"));
        canvas.keyPressed(-1);
        assertEquals(3, get(canvas, "c_y"));
        // This fills column x = 0 with base blocks. Moving from column 3 then lands on 1, skipping
        // the locked column.
        Arrays.fill(g[0], BASE);
        canvas.keyPressed(-4);
        assertEquals(1, get(canvas, "c_x"));
    }

    @Test
    public void placeScoresNeighbours() throws Exception {
        play(0, 3, 0);
        byte[][] g = board(1, 1, piece(2, 3));
        // Same colour as the piece going to (1,1), just to its right. The test expects 50 for this
        // placement.
        g[2][1] = piece(2, 5);
        canvas.keyPressed(-5);
        assertEquals(piece(2, 3), g[1][1]);
        assertEquals(20 + 30, score());
        set(canvas, "c_y", 0);
        set(canvas, "nextpiece", piece(4, 3));
        // The new cell (1,0) touches piece(2,3) below it (same number 3) and the base at (0,0).
        // The score rises from 50 to 100.
        canvas.keyPressed(-6);
        assertEquals(piece(4, 3), g[1][0]);
        assertEquals(100, score());
    }

    @Test
    public void placeRefusedLeavesBoard() throws Exception {
        play(0, 3, 0);
        byte[][] g = board(2, 2, piece(1, 1));
        // Three placements that must all fail: an isolated cell, the occupied base cell, and a
        // cell whose non-base neighbour differs from piece(1,1) in both colour and number.
        // Afterwards only the base and the planted cell are filled, the next piece is unchanged
        // and the score is still 0.
        canvas.keyPressed(-5); // touches nothing
        set(canvas, "c_x", 0);
        set(canvas, "c_y", 0);
        canvas.keyPressed(-5); // filled cell
        g[1][1] = piece(2, 2);
        set(canvas, "c_x", 1);
        set(canvas, "c_y", 0);
        canvas.keyPressed(-5); // next to another colour and number
        assertEquals(2, 16 - count((byte) 0));
        assertEquals(BASE, g[0][0]);
        assertEquals(piece(1, 1), get(canvas, "nextpiece"));
        assertEquals(0L, score());
    }

    @Test
    public void stackParksAndRecalls() throws Exception {
        play(0, 2, 0);
        byte[][] g = board(1, 0, piece(3, 4));
        // Parks the next piece in slot 0. Key 49 then places slot 0 at the cursor, beside the base
        // and the same-coloured piece(3,9), and empties the slot.
        canvas.keyPressed(-7);
        assertEquals(piece(3, 4), stack()[0]);
        g[2][0] = piece(3, 9);
        canvas.keyPressed(49);
        assertEquals(piece(3, 4), g[1][0]);
        assertEquals(0, stack()[0]);
        assertEquals(5 + 30, score());
    }

    @Test
    public void stackKeysOnEmptyOrDisabledSlots() throws Exception {
        play(0, 2, 0);
        byte[][] g = board(1, 0, piece(3, 4));
        // Slot 0 is empty here, and the other two keys are expected to do nothing either: the
        // board, score and playing state 1 all stay unchanged.
        canvas.keyPressed(49);
        canvas.keyPressed(51);
        canvas.keyPressed(54);
        assertEquals(0, g[1][0]);
        assertEquals(0L, score());
        assertEquals(1, state());
    }

    @Test
    public void parkingWithNoStackEndsGame() throws Exception {
        play(0, 0, 0);
        // With a stack of size 0 there is nowhere to park, and the game moves to state 2.
        canvas.keyPressed(-7);
        assertEquals(2, state());
    }

    @Test
    public void fullLineTurnsToBaseAndLastCellWins() throws Exception {
        play(0, 3, 0);
        byte[][] g = board(3, 0, piece(1, 3));
        g[1][0] = piece(1, 1);
        g[2][0] = piece(1, 2);
        // Placing at x = 3 completes row 0 (base, 1, 2, 3). The whole row turns to base and scores
        // 50.
        canvas.keyPressed(-5);
        for (int x = 0; x < 4; x++) assertEquals(BASE, g[x][0]);
        assertEquals(50, score());
        for (byte[] col : g) Arrays.fill(col, BASE);
        g[3][3] = 0;
        set(canvas, "c_y", 3);
        // The cursor is still at x = 3, so this fills the only empty cell. The game is won and the
        // score gains 20 + 100.
        canvas.keyPressed(-5);
        assertTrue((Boolean) get(canvas, "vittoria"));
        assertEquals(2, state());
        assertEquals(50 + 20 + 100, score());
    }

    @Test
    public void timeoutParksThenEnds() throws Exception {
        play(0, 1, 1);
        // With a time gauge of 1 and one stack slot, the first timeout parks the piece while play
        // goes on. The next timeout, with the slot full, ends the game.
        waitFor(() -> stack()[0] != 0);
        assertEquals(1, state());
        waitFor(() -> state() == 2);
    }

    @Test
    public void keyAfterEndBringsBackForm() throws Exception {
        play(0, 0, 0);
        canvas.keyPressed(-7);
        waitFor(() -> (Long) get(canvas, "endstart") != 0);
        // Waits more than a second after endstart is set before pressing a key, which then brings
        // back the form.
        Thread.sleep(1100);
        canvas.keyPressed(-5);
        waitFor(() -> display.getCurrent() == get(midlet, "form"));
    }

    @Test
    public void pauseKeepsTimeUsed() throws Exception {
        play(0, 3, 10);
        Thread.sleep(1000);
        midlet.pauseApp();
        Thread.sleep(1000);
        midlet.startApp();
        Thread.sleep(300);
        assertFalse((Boolean) get(canvas, "paused"));
        // Two seconds pass, but the second spent paused must not count, so the time used stays
        // near 1.2 to 1.6 seconds.
        assertTrue(used() > 1200 && used() < 1600);
        int[] board = screen();
        // Showing another screen also pauses the game. On return, the time used must still exclude
        // the hidden second, and the pixels must match the board captured earlier.
        display.setCurrent((Form) get(midlet, "info"));
        waitFor(() -> (Boolean) get(canvas, "paused"));
        Thread.sleep(1000);
        display.setCurrent(canvas);
        waitFor(() -> !(Boolean) get(canvas, "paused"));
        assertTrue(used() > 1200 && used() < 1700);
        Thread.sleep(200);
        assertArrayEquals(board, screen());
    }

    @Test
    public void destroyStopsTheLoop() throws Exception {
        play(0, 3, 0);
        midlet.destroyApp(false);
        waitFor(this::loopStopped);
    }

    @Test
    public void missingImageShowsErrorAndPlayStartsNothing() throws Exception {
        // Hides stack.png from the build output. The finally block puts it back even if
        // construction throws, so later runs still find it.
        File img = new File("target/classes/images/stack.png"), moved = new File(img + ".x");
        assertTrue(img.renameTo(moved));
        Inkastro[] broken = new Inkastro[1];
        try {
            Thread t = new Thread(() -> broken[0] = new Inkastro());
            t.start();
            t.join();
        } finally {
            moved.renameTo(img);
        }
        Display d = Display.getDisplay(broken[0]);
        waitFor(() -> d.getCurrent() instanceof Alert);
        assertEquals("Error loading data", ((Alert) d.getCurrent()).getString());
        MyCanvas c = (MyCanvas) get(broken[0], "canvas");
        // After the load failure, Go must not set up a grid or switch to the canvas.
        broken[0].commandAction((Command) get(broken[0], "goCommand"), (Form) get(broken[0], "form"));
        Thread.sleep(200);
        assertNull(get(c, "grid"));
        assertNotSame(c, d.getCurrent());
    }
}
