import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

// Each test starts the sketch as main starts it, in a temporary sketch folder whose data/ links to
// the project's art and soundtrack, and drives it through Processing's own event path.
public class PersifleurTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    persifleur sketch;
    final ConcurrentLinkedQueue<Runnable> afterDraw = new ConcurrentLinkedQueue<Runnable>();

    // Starts the sketch with the given settings lines changed ("index=value"); null: no settings file.
    void start(String... changes) throws Exception {
        File data = folder.newFolder("data");
        for (File file : new File("data").getAbsoluteFile().listFiles()) {
            if (!file.getName().equals("settings")) {
                Files.createSymbolicLink(new File(data, file.getName()).toPath(), file.toPath());
            }
        }
        if (changes != null) {
            List<String> lines = Files.readAllLines(new File("data/settings/settings.txt").toPath());
            for (String change : changes) {
                String[] indexValue = change.split("=", 2);
                lines.set(Integer.parseInt(indexValue[0]), indexValue[1]);
            }
            Files.write(folder.newFolder("data", "settings").toPath().resolve("settings.txt"), lines);
        }
        sketch = new persifleur();
        sketch.registerMethod("draw", this);
        PApplet.runSketch(new String[]{"--present", "--bgcolor=#666666", "--stop-color=#cccccc",
                "--sketch-path=" + folder.getRoot(), "persifleur"}, sketch);
        waitFor(() -> sketch.frameCount > 2);
    }

    @After
    public void stop() {
        if (sketch != null) {
            sketch.dispose();
            sketch.frame.dispose();
        }
    }

    // Called by the sketch after each draw() and its events: runs what the test queued before.
    public void draw() {
        for (int queued = afterDraw.size(); queued > 0; queued--) {
            afterDraw.poll().run();
        }
    }

    // Runs the task on the sketch's thread between two draws, and returns its result.
    <T> T between(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        afterDraw.add(future);
        return future.get(20, SECONDS);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!between(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    void cue(int frame) throws Exception {
        between(() -> {
            sketch.player.cue(frame * 40);
            return null;
        });
        waitFor(() -> sketch.playerPositionFrame >= frame);
    }

    void mouse(int action, int button, int x, int y) throws Exception {
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
        between(() -> null);
    }

    // Job 1
    @Test
    public void startsFullScreenOnTheMenu() throws Exception {
        start();
        assertEquals(sketch.frame.getGraphicsConfiguration().getBounds().getSize(), sketch.frame.getSize());
        assertEquals(1024, sketch.width);
        assertEquals(576, sketch.height);
        assertNotNull(sketch.font);
        assertEquals(sketch.menu.get(0, 0), (int) between(() -> sketch.get(512, 288)));
    }

    // Job 2
    @Test
    public void firstLeftClickPlaysTheFilmAtTheEasedPointer() throws Exception {
        start();
        mouse(MouseEvent.PRESS, PApplet.LEFT, 300, 200);
        mouse(MouseEvent.RELEASE, PApplet.LEFT, 300, 200);
        Thread.sleep(1000);
        int frame = between(() -> sketch.playerPositionFrame);
        assertTrue("frame " + frame, frame >= 10 && frame <= 40);
        Thread.sleep(1000);
        int later = between(() -> sketch.playerPositionFrame);
        assertTrue("frame " + later, later > frame + 10);
        assertTrue(between(() -> sketch.frame.getTitle().contains("Timecode : " + sketch.playerPositionFrame + ",")));
        int film = sketch.sequence[later].get(0, 0);
        assertEquals(film, (int) between(() -> sketch.get(300, 200)));
        assertNotEquals(film, (int) between(() -> sketch.get(512, 400)));

        cue(4430);
        assertEquals(film, (int) between(() -> sketch.get(512, 288)));
        assertNotEquals(film, (int) between(() -> sketch.get(300, 200)));
    }

    // Job 10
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
        assertTrue(drawnIn(0, 0, 400, 300) > 0);
        mouse(MouseEvent.PRESS, PApplet.LEFT, 800, 450);
        mouse(MouseEvent.RELEASE, PApplet.LEFT, 800, 450);
        waitFor(() -> sketch.playerPositionFrame < 10);
        assertEquals(0, drawnIn(0, 0, 400, 300));
        assertTrue(between(() -> {
            for (Object point : sketch.pointList) {
                if (((PVector) point).dist(new PVector(820, 470)) > 150) {
                    return false;
                }
            }
            return true;
        }));
        assertNotEquals(sketch.menu.get(0, 0), (int) between(() -> sketch.get(512, 288)));
        Thread.sleep(600);
        assertTrue(between(() -> sketch.playerPositionFrame > 10));
    }

    // Sum of the drawing's alpha in a rectangle
    int drawnIn(int left, int top, int right, int bottom) throws Exception {
        return between(() -> {
            int drawn = 0;
            for (int x = left; x < right; x++) {
                for (int y = top; y < bottom; y++) {
                    drawn += sketch.pgraphics.get(x, y) >>> 24;
                }
            }
            return drawn;
        });
    }
}
