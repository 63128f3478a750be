// Stand-in for the sound device: a javax.sound.sampled mixer whose SourceDataLine keeps what is
// written, plays it out in real time (drain waits for it, flush cuts off what is not yet heard),
// and on close writes it to a WAV file under speaker/ in the game folder and prints one line:
// format, seconds, peak level, file.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class Speaker extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Speaker", "game stand-in", "plays into WAV files", "1") { };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return new Device();
    }

    /** The mixer, and each line it hands out. */
    static final class Device implements Mixer, SourceDataLine {
        private final ByteArrayOutputStream played = new ByteArrayOutputStream();
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long startedNanos;

        private double bytesPerSecond() {
            return format.getFrameRate() * format.getFrameSize();
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, 32768);
        }

        public void open() {
            open(new AudioFormat(44100, 16, 1, true, false));
        }

        /**
         * Never blocks and keeps every byte it is given, whereas a real SourceDataLine blocks once
         * its buffer of bufferSize bytes is full.
         */
        public synchronized int write(byte[] bytes, int offset, int length) {
            played.write(bytes, offset, length);
            return length;
        }

        /**
         * Waits only until the time the written bytes take to play, counted from the last start(),
         * has passed, or until stop(); a real line waits until its buffer has been played out.
         */
        public void drain() {
            long end = startedNanos + (long) (played.size() / bytesPerSecond() * 1e9);
            while (running && System.nanoTime() < end) {
                try {
                    Thread.sleep(Math.max(1, (end - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Drops what has not been heard yet. */
        public synchronized void flush() {
            int frame = format.getFrameSize();
            long heard = (long) ((System.nanoTime() - startedNanos) / 1e9 * bytesPerSecond());
            int keep = (int) Math.min(played.size(), heard - heard % frame);
            byte[] all = played.toByteArray();
            played.reset();
            played.write(all, 0, keep);
        }

        public void start() {
            running = true;
            startedNanos = System.nanoTime();
        }

        public void stop() {
            running = false;
        }

        public synchronized void close() {
            if (!open) {
                return;
            }
            open = false;
            running = false;
            byte[] pcm = played.toByteArray();
            try {
                Path dir = Files.createDirectories(Paths.get("speaker"));
                File file = Files.createTempFile(dir, "line-", ".wav").toFile();
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize()),
                        AudioFileFormat.Type.WAVE, file);
                System.out.println(String.format("[Speaker] played %d-bit %.0f Hz %d channel(s), %.2f s, peak %.2f, %s",
                        format.getSampleSizeInBits(), format.getSampleRate(), format.getChannels(),
                        pcm.length / bytesPerSecond(), peak(pcm), Paths.get("").toAbsolutePath().relativize(file.toPath().toAbsolutePath())));
            } catch (IOException e) {
                System.out.println("[Speaker] could not write the line: " + e);
            }
        }

        /** The loudest 16-bit sample, as a share of full scale. */
        private double peak(byte[] pcm) {
            int peak = 0;
            for (int i = 0; format.getSampleSizeInBits() == 16 && i + 1 < pcm.length; i += 2) {
                int sample = format.isBigEndian() ? (pcm[i] << 8) | (pcm[i + 1] & 0xFF) : (pcm[i + 1] << 8) | (pcm[i] & 0xFF);
                peak = Math.max(peak, Math.abs(sample));
            }
            return peak / 32768.0;
        }

        public boolean isOpen() {
            return open;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always the whole buffer size, so callers never hold back; a real line reports the free
         * space left in its buffer.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        /**
         * Counts every frame written, heard or not, while a real line's position counts the frames
         * played so far.
         */
        public long getLongFramePosition() {
            return played.size() / Math.max(1, format.getFrameSize());
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() / format.getFrameRate() * 1e6);
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are ever sent, unlike a
         * real line.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{new Line.Info(SourceDataLine.class)};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        /**
         * Any request, whatever its Info, gets a new line, and lines handed out are not tracked,
         * so getSourceLines stays empty where a real mixer lists its open lines.
         */
        public Line getLine(Line.Info info) {
            return new Device();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }
}
