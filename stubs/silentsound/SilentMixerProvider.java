// Stand-in for a sound output device, which these machines lack. Its mixer hands out a
// SourceDataLine for PCM formats that takes the bytes at the format's real-time rate and discards
// them, so that Minim's playback position advances at the speed of the soundtrack. Registered in
// META-INF/services; members that Minim and AudioSystem don't call stay trivial.
package silentsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent output", "stubs", "Discards sound in real time", "1") { };
    static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !INFO.equals(info)) {
            throw new IllegalArgumentException("Unknown mixer: " + info);
        }
        return MIXER;
    }

    // Lines, with the trivial members of Line that both the mixer and its lines have
    static class TrivialLine {
        public Line.Info getLineInfo() { return new Line.Info(SourceDataLine.class); }
        public void open() { }
        public void close() { }
        /**
         * The mixer always reports open, and its open() and close() do nothing, whereas a
         * javax.sound Mixer stays closed until open() is called.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("No control " + control); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    static class SilentMixer extends TrivialLine implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[]{new Line.Info(SourceDataLine.class)}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public boolean isLineSupported(Line.Info info) {
            if (info.getLineClass() != SourceDataLine.class) {
                return false;
            }
            if (info instanceof DataLine.Info) {
                for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                    if (!isPcm(format)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Not supported: " + info);
            }
            return new SilentLine();
        }

        static boolean isPcm(AudioFormat format) {
            return format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                    || format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
        }
    }

    // Acts as a line with a buffer of bufferSize bytes played at the format's rate: write()
    // returns once what it queued fits in the buffer, and the bytes are thrown away.
    static class SilentLine extends TrivialLine implements SourceDataLine {
        AudioFormat format;
        int bufferSize;
        boolean open;
        boolean running;
        long playedUntil = System.nanoTime();   // when the queued bytes will have been played

        public void open(AudioFormat format, int bufferSize) {
            if (!SilentMixer.isPcm(format)) {
                throw new IllegalArgumentException("Not PCM: " + format);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
            flush();
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
        }

        public void open() {
            open(new AudioFormat(44100, 16, 2, true, false));
        }

        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Positions stay 0 however much is written, whereas a SourceDataLine counts the frames it
         * has rendered since it was opened.
         */
        public int getFramePosition() { return 0; }
        public long getLongFramePosition() { return 0; }
        public long getMicrosecondPosition() { return 0; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        long nanos(long bytes) {
            return (long) (bytes / format.getFrameSize() * 1e9 / format.getFrameRate());
        }

        public synchronized int available() {
            long queued = Math.max(0, playedUntil - System.nanoTime());
            long queuedBytes = (long) (queued * format.getFrameRate() / 1e9) * format.getFrameSize();
            return (int) Math.max(0, bufferSize - queuedBytes);
        }

        public int write(byte[] bytes, int offset, int length) {
            long wakeUp;
            synchronized (this) {
                // Time is booked whether or not the line is open or started, and a length that is
                // not a whole number of frames is accepted, whereas SourceDataLine.write throws
                // IllegalArgumentException for such a length.
                playedUntil = Math.max(playedUntil, System.nanoTime()) + nanos(length);
                wakeUp = playedUntil - nanos(bufferSize);
            }
            sleepUntil(wakeUp);
            return length;
        }

        public void drain() {
            sleepUntil(playedUntil);
        }

        public synchronized void flush() {
            playedUntil = System.nanoTime();
        }

        static void sleepUntil(long nanoTime) {
            long wait = nanoTime - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
