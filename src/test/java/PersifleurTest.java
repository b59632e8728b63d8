/*
 * Runs the persifleur sketch in a real window and checks its pixels, fields and player position
 * after feeding it mouse and key events. The test thread reaches the sketch only through
 * between(), which queues a FutureTask in afterDraw. The draw() hook registered in start() runs
 * that task on the sketch's thread after a frame, and the test blocks on the result. As a result,
 * frames(), waitFor(), cue() and the pixel counts all move in whole frames, and every test must
 * call start() first. settings() can rewrite the settings file while the sketch runs.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Each test starts the sketch as main starts it, in a temporary sketch folder whose data/ links to
// the project's art and soundtrack, and drives it through Processing's own event path.
public class PersifleurTest {

    /**
     * A fresh folder for each test, deleted afterwards, which becomes the sketch path, so anything
     * the sketch saves, such as the screenshot checked below, lands here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    persifleur sketch;
    /**
     * Filled from the test thread and drained on the sketch's thread, hence a concurrent queue.
     */
    final ConcurrentLinkedQueue<Runnable> afterDraw = new ConcurrentLinkedQueue<Runnable>();

    // Starts the sketch with the given settings lines changed ("index=value"); null: no settings file.
    void start(String... changes) throws Exception {
        // Entries are linked rather than copied, so the sketch loads the real assets while its
        // settings folder belongs to the test alone.
        File data = folder.newFolder("data");
        for (File file : new File("data").getAbsoluteFile().listFiles()) {
            if (!file.getName().equals("settings")) {
                Files.createSymbolicLink(new File(data, file.getName()).toPath(), file.toPath());
            }
        }
        // start() with no arguments gets an empty array and still writes the project's settings
        // unchanged; only start((String[]) null) leaves the file out.
        if (changes != null) {
            settings(changes);
        }
        sketch = new persifleur();
        // Registered before runSketch, so the hook already runs on the first frames that waitFor
        // below depends on.
        sketch.registerMethod("draw", this);
        PApplet.runSketch(new String[]{"--present", "--bgcolor=#666666", "--stop-color=#cccccc",
                "--sketch-path=" + folder.getRoot(), "persifleur"}, sketch);
        // Polled through between(), so this also proves the draw hook is running.
        waitFor(() -> sketch.frameCount > 2);
    }

    // Writes the sketch's settings file: the project's, with these lines changed.
    void settings(String... changes) throws Exception {
        List<String> lines = Files.readAllLines(new File("data/settings/settings.txt").toPath());
        for (String change : changes) {
            String[] indexValue = change.split("=", 2);
            lines.set(Integer.parseInt(indexValue[0]), indexValue[1]);
        }
        File file = new File(folder.getRoot(), "data/settings/settings.txt");
        file.getParentFile().mkdirs();
        // written whole, then moved in place: the sketch rereads the file on every draw
        Files.move(Files.write(folder.newFile().toPath(), lines), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @After
    public void stop() {
        // The sketch is null when a test failed before start() created it; the window is disposed
        // as well as the sketch.
        if (sketch != null) {
            sketch.dispose();
            sketch.frame.dispose();
        }
    }

    // Called by the sketch after each draw() and its events: runs what the test queued before.
    public void draw() {
        // The count is taken once, so a task queued during this loop waits for the next draw; poll
        // never gives null, because only this thread removes tasks.
        for (int queued = afterDraw.size(); queued > 0; queued--) {
            afterDraw.poll().run();
        }
    }

    // Runs the task on the sketch's thread between two draws, and returns its result.
    <T> T between(Callable<T> task) throws Exception {
        // get rethrows what the task threw, wrapped in an ExecutionException, and times out after
        // 20 seconds if the sketch stops drawing.
        FutureTask<T> future = new FutureTask<T>(task);
        afterDraw.add(future);
        return future.get(20, SECONDS);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked once per frame, and the time limit is tested only after a false
        // result.
        while (!between(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    void cue(int frame) throws Exception {
        between(() -> {
            // The player is cued at 40 units per frame, so frame 880 becomes 35200.
            sketch.player.cue(frame * 40);
            return null;
        });
        waitFor(() -> sketch.playerPositionFrame >= frame);
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            between(() -> null);
        }
    }

    void mouse(int action, int button, int x, int y) throws Exception {
        // The event is built with no native event, no modifiers and a click count of 1; the frame
        // that follows lets the sketch handle it before the test goes on.
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
        frames(1);
    }

    void click(int x, int y) throws Exception {
        mouse(MouseEvent.PRESS, PApplet.LEFT, x, y);
        mouse(MouseEvent.RELEASE, PApplet.LEFT, x, y);
    }

    int screen(int x, int y) throws Exception {
        return between(() -> sketch.get(x, y));
    }

    // How many pixels of the drawing in the rectangle have an alpha that passes the test
    int drawing(int left, int top, int right, int bottom, IntPredicate alpha) throws Exception {
        return between(() -> {
            int count = 0;
            for (int x = left; x < right; x++) {
                for (int y = top; y < bottom; y++) {
                    // The unsigned shift gives the alpha as 0 to 255: 0x80ff0000 >>> 24 is 128,
                    // where >> would give -128.
                    count += alpha.test(sketch.pgraphics.get(x, y) >>> 24) ? 1 : 0;
                }
            }
            return count;
        });
    }

    static final IntPredicate DRAWN = alpha -> alpha > 0;
    // The film blended into the drawing leaves it (nearly) opaque; lines are faint
    static final IntPredicate FILM = alpha -> alpha > 250;

    // With the size from lines 9 and 10
    @Test
    public void startsFullScreenOnTheMenu() throws Exception {
        start("9=800", "10=450");
        // The window fills the screen while the sketch keeps its settings size and is centred, at
        // (560, 315) on a 1920 by 1080 screen.
        assertEquals(sketch.frame.getGraphicsConfiguration().getBounds().getSize(), sketch.frame.getSize());
        assertEquals(800, sketch.width);
        assertEquals(450, sketch.height);
        assertEquals(new Point((sketch.frame.getWidth() - 800) / 2, (sketch.frame.getHeight() - 450) / 2), sketch.getLocation());
        assertNotNull(sketch.font);
        assertEquals(sketch.menu.get(0, 0), screen(400, 225));
    }

    // With the easing from line 19
    @Test
    public void firstLeftClickPlaysTheFilmAtTheEasedPointer() throws Exception {
        start("19=0.5");
        click(300, 200);
        Thread.sleep(1000);
        int frame = between(() -> sketch.playerPositionFrame);
        // The range allows for the delay between the click and the start of playback.
        assertTrue("frame " + frame, frame >= 10 && frame <= 40);
        Thread.sleep(1000);
        int later = between(() -> sketch.playerPositionFrame);
        assertTrue("frame " + later, later > frame + 10);
        assertTrue(between(() -> sketch.frame.getTitle().contains("Timecode : " + sketch.playerPositionFrame + ",")));
        assertEquals(0.5f, sketch.easing, 0);
        // The current film image is drawn at the pointer, so it covers (300, 200) but not (512,
        // 400).
        int film = sketch.sequence[later].get(0, 0);
        assertEquals(film, screen(300, 200));
        assertNotEquals(film, screen(512, 400));

        cue(4430);
        assertEquals(film, screen(512, 288));
        assertNotEquals(film, screen(300, 200));
    }

    @Test
    public void holdingTheButtonInksTheFilmOnlyInTheInkParts() throws Exception {
        start();
        mouse(MouseEvent.PRESS, PApplet.LEFT, 300, 200);
        frames(15);
        assertTrue(drawing(290, 190, 310, 210, FILM) > 0);
        mouse(MouseEvent.RELEASE, PApplet.LEFT, 300, 200);
        waitFor(() -> sketch.playerPositionFrame > 12);
        click(800, 400);
        frames(15);

        cue(1150);
        frames(4);
        // A held button must add no film pixels at frame 1150.
        assertEquals(0, drawing(700, 360, 900, 440, FILM));
        mouse(MouseEvent.PRESS, PApplet.LEFT, 800, 400);
        frames(15);
        assertEquals(0, drawing(700, 360, 900, 440, FILM));
    }

    // With the alpha and weight from lines 25 and 28, and the stamp switched by line 16
    @Test
    public void wordTimecodesJoinPointerPointsAndStampTheFilm() throws Exception {
        start("16=false", "25=100", "28=4");
        click(100, 100);
        cue(880);
        frames(4);
        int points = sketch.pointList.size();
        int drawn = drawing(0, 0, 1024, 576, DRAWN);
        int film = drawing(0, 0, 1024, 576, FILM);
        movePointerUntil(928);
        assertEquals(points, between(() -> sketch.pointList.size()).intValue());
        assertEquals(drawn, drawing(0, 0, 1024, 576, DRAWN));
        movePointerUntil(933);
        assertTrue(between(() -> sketch.pointList.size()) > points);
        assertTrue(drawing(0, 0, 1024, 576, DRAWN) > drawn);
        assertEquals(film, drawing(0, 0, 1024, 576, FILM));
        assertEquals(100, sketch.lineAlpha, 0);
        assertEquals(4, sketch.pgraphics.strokeWeight, 0);

        settings("16=true");
        movePointerUntil(963);
        assertTrue(drawing(0, 0, 1024, 576, FILM) > film);
    }

    void movePointerUntil(int frame) throws Exception {
        // One move per frame, stepping x by 5 from 300 and wrapping every 40 moves, so move 40 is
        // back at 300.
        for (int i = 0; between(() -> sketch.playerPositionFrame < frame); i++) {
            mouse(MouseEvent.MOVE, 0, 300 + i % 40 * 5, 300);
        }
    }

    // With the eraser radius from line 13
    @Test
    public void rightButtonAndShiftEraseTheDrawingWithinTheRadius() throws Exception {
        start("13=30");
        mouse(MouseEvent.PRESS, PApplet.LEFT, 300, 200);
        frames(15);
        mouse(MouseEvent.RELEASE, PApplet.LEFT, 300, 200);
        waitFor(() -> sketch.playerPositionFrame > 12);
        mouse(MouseEvent.PRESS, PApplet.RIGHT, 250, 200);
        frames(2);
        mouse(MouseEvent.RELEASE, PApplet.RIGHT, 250, 200);
        // Erasing at (250, 200) with radius 30 clears (275, 200), 25 pixels away, and spares the
        // film at (285, 200), 35 pixels away.
        assertEquals(0, drawing(275, 200, 276, 201, DRAWN));
        assertEquals(1, drawing(285, 200, 286, 201, FILM));

        mouse(MouseEvent.MOVE, 0, 360, 200);
        // No key release follows, so shift stays held for the rest of the test.
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) PApplet.CODED, PApplet.SHIFT));
        frames(3);
        assertEquals(0, drawing(385, 200, 386, 201, DRAWN));
        assertEquals(1, drawing(395, 200, 396, 201, FILM));
    }

    // With the settings reread while the film runs
    @Test
    public void line6ChoosesThePaperAnimationOrPlainWhite() throws Exception {
        start();
        click(100, 100);
        frames(2);
        // The paper images are indexed by frame modulo 41, so frame 100 uses index 18.
        assertTrue(between(() -> sketch.backgroundPapierAnim[sketch.playerPositionFrame % 41] != null));
        assertEquals(sketch.backgroundPapierAnim[0].get(0, 0), screen(900, 500));

        settings("6=false");
        frames(2);
        between(() -> {
            Arrays.fill(sketch.backgroundPapierAnim, null);
            return null;
        });
        frames(3);
        assertTrue(between(() -> Arrays.stream(sketch.backgroundPapierAnim).allMatch(image -> image == null)));
        assertEquals(0xffffffff, screen(900, 500));
    }

    // With the count from line 22
    @Test
    public void blackCirclesTrailThePointerInThreeWindows() throws Exception {
        start("22=20");
        click(600, 300);
        for (int frame : new int[]{710, 2420, 3440}) {
            cue(frame);
            frames(3);
            // A point 11 pixels up and left of the click must be black in each window.
            assertEquals(0xff000000, screen(589, 289));
        }
        assertEquals(20, sketch.numStoring);
        cue(3800);
        frames(3);
        assertNotEquals(0xff000000, screen(589, 289));
    }

    // With the settings reread while the film runs
    @Test
    public void framerateNoteAndPointerFollowLines31And34() throws Exception {
        start("31=true", "34=false");
        click(200, 200);
        frames(3);
        // The non-white pixels in this lower-right area are the frame-rate note.
        assertTrue(between(() -> nonWhite(850, 550, 1017, 569)) > 0);
        assertEquals(Cursor.CUSTOM_CURSOR, sketch.getCursor().getType());

        settings("31=false", "34=true");
        frames(3);
        assertEquals(0, (int) between(() -> nonWhite(850, 550, 1017, 569)));
        assertEquals(Cursor.DEFAULT_CURSOR, sketch.getCursor().getType());
    }

    /**
     * This reads the sketch's pixels directly, so it is called only inside between().
     */
    int nonWhite(int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                count += sketch.get(x, y) != 0xffffffff ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void savesAScreenshotFadesAndNamesItAtTheEnd() throws Exception {
        start();
        click(200, 200);
        for (int i = 0; i < 10 && sketch.screenshotName == null; i++) {
            cue(4424);
            frames(2);
        }
        assertTrue(sketch.screenshotName.matches("Persifleur_Screenshot_\\d{4}-\\d\\d-\\d\\d_\\d\\dh\\d\\d\\.tif"));
        assertTrue(new File(folder.getRoot(), sketch.screenshotName).isFile());

        cue(5099);
        boolean faded = false;
        while (between(() -> sketch.playerPositionFrame < 5104)) {
            // A blue channel above 0x80 at the centre shows the fade.
            faded |= (screen(512, 288) & 0xff) > 0x80;
        }
        assertTrue(faded);
        waitFor(() -> sketch.playerPositionFrame > 5104);
        assertTrue(between(() -> nonWhite(7, 520, 400, 569)) > 0);
    }

    // Without the settings file every value takes the default that the code names
    @Test
    public void withoutTheSettingsFileEveryValueTakesItsDefault() throws Exception {
        // The cast makes the varargs array itself null rather than an array holding one null.
        start((String[]) null);
        assertEquals(1024, sketch.width);
        assertEquals(576, sketch.height);
        click(300, 200);
        waitFor(() -> sketch.playerPositionFrame > 2);
        frames(2);
        assertEquals(0.3f, sketch.easing, 0);
        assertEquals(45, sketch.numStoring);
        assertEquals(10, sketch.lineAlpha, 0);
        assertEquals(1.5f, sketch.pgraphics.strokeWeight, 0);
        assertFalse(sketch.showFramerate);
        assertEquals(Cursor.DEFAULT_CURSOR, sketch.getCursor().getType());
        assertTrue(between(() -> sketch.backgroundPapierAnim[sketch.playerPositionFrame % 41] != null));
    }

    // The ranges are strict: frame 190, the bound between the first ink and click parts, is in neither
    @Test
    public void aFrameOnABoundIsInNeitherTheInkNorTheClickParts() throws Exception {
        start();
        mouse(MouseEvent.PRESS, PApplet.LEFT, 300, 200);
        cue(150);
        frames(4);
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 60 && !(seen[0] && seen[1] && seen[2]); i++) {
            // Alternating x between 300 and 400 moves the pointer 100 pixels on every try.
            mouse(MouseEvent.DRAG, PApplet.LEFT, 300 + i % 2 * 100, 200);
            // 7599, 7620 and 7641 are 189.98, 190.5 and 191.03 frames of 40, aimed at frames 189
            // to 191; tries that land elsewhere are ignored below.
            int position = 7599 + i % 3 * 21;
            int points = between(() -> {
                // Cueing and counting happen in one task, so the count precedes the draw at the
                // new position.
                sketch.player.cue(position);
                return sketch.pointList.size();
            });
            int[] drawn = between(() -> new int[]{sketch.playerPositionFrame, sketch.traitEncreActif ? 1 : 0, sketch.pointList.size()});
            if (drawn[0] >= 189 && drawn[0] <= 191) {
                seen[drawn[0] - 189] = true;
                assertEquals("ink at frame " + drawn[0], drawn[0] == 189, drawn[1] == 1);
                assertEquals("points at frame " + drawn[0], drawn[0] == 191, drawn[2] > points);
            }
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void releaseAfterTheEndPlaysTheFilmAgainOnABlankDrawing() throws Exception {
        start();
        mouse(MouseEvent.PRESS, PApplet.LEFT, 200, 150);
        cue(250);
        for (int x = 200; x < 300; x += 10) {
            mouse(MouseEvent.DRAG, PApplet.LEFT, x, 150);
        }
        mouse(MouseEvent.RELEASE, PApplet.LEFT, 300, 150);
        mouse(MouseEvent.MOVE, 0, 800, 450);
        cue(5111);
        assertTrue(drawing(0, 0, 400, 300, DRAWN) > 0);
        // After frame 5111 the click restarts the film with the ink cleared and every new point
        // within 150 pixels of (820, 470).
        click(800, 450);
        waitFor(() -> sketch.playerPositionFrame < 10);
        assertEquals(0, drawing(0, 0, 400, 300, DRAWN));
        assertTrue(between(() -> {
            for (Object point : sketch.pointList) {
                if (((PVector) point).dist(new PVector(820, 470)) > 150) {
                    return false;
                }
            }
            return true;
        }));
        assertNotEquals(sketch.menu.get(0, 0), screen(512, 288));
        Thread.sleep(600);
        assertTrue(between(() -> sketch.playerPositionFrame > 10));
    }
}
