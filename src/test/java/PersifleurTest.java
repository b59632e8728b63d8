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

    // Called by the sketch after each draw() and its events: runs what the test queued.
    public void draw() {
        for (Runnable task; (task = afterDraw.poll()) != null; ) {
            task.run();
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
}
