/*
 * Tests MuffleFilter on 16-bit PCM filtered in place. A square wave alternating between +12000 and
 * -12000 must come out quieter and smoother in either byte order. 8-bit and unsigned formats must
 * be reported as unsupported.
 */
package taldenia.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class MuffleFilterTest {
    /** A harsh square wave that flips every sample, muffled in the given byte order. */
    private static short[] muffle(boolean bigEndian) {
        AudioFormat format = new AudioFormat(22050, 16, 1, true, bigEndian);
        short[] in = new short[400];
        byte[] pcm = new byte[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) (i % 2 == 0 ? 12000 : -12000);
            // Writes each sample in the requested byte order, with the high byte first for
            // big-endian and second for little-endian.
            pcm[2 * i + (bigEndian ? 0 : 1)] = (byte) (in[i] >> 8);
            pcm[2 * i + (bigEndian ? 1 : 0)] = (byte) in[i];
        }
        MuffleFilter filter = new MuffleFilter(format);
        assertTrue(filter.supports(format));
        // Filters pcm in place, given the byte count and the byte order.
        filter.apply(pcm, pcm.length, bigEndian);
        short[] out = new short[in.length];
        for (int i = 0; i < out.length; i++) {
            int hi = pcm[2 * i + (bigEndian ? 0 : 1)];
            // The low byte is masked to stop sign extension, while the high byte keeps the sign.
            int lo = pcm[2 * i + (bigEndian ? 1 : 0)] & 0xFF;
            out[i] = (short) ((hi << 8) | lo);
        }
        return out;
    }

    @Test
    void sixteenBitOutputIsQuieterAndSmootherInBothByteOrders() {
        for (boolean bigEndian : new boolean[]{false, true}) {
            short[] out = muffle(bigEndian);
            int peak = 0;
            int largestStep = 0;
            // Starting at 1 lets each step compare with the previous sample, so the first sample
            // is left out of the peak.
            for (int i = 1; i < out.length; i++) {
                peak = Math.max(peak, Math.abs(out[i]));
                largestStep = Math.max(largestStep, Math.abs(out[i] - out[i - 1]));
            }
            // The input peaks at 12000 with steps of 24000; the output must stay under half that
            // peak and a quarter of that step, yet must not be silent.
            assertTrue(peak > 0 && peak < 12000 / 2, "peak " + peak);
            assertTrue(largestStep < 24000 / 4, "step " + largestStep);
        }
    }

    @Test
    void otherFormatsAreNotSupported() {
        AudioFormat eightBit = new AudioFormat(22050, 8, 1, true, false);
        AudioFormat unsigned = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 22050, 16, 1, 2, 22050, false);
        assertFalse(new MuffleFilter(eightBit).supports(eightBit));
        assertFalse(new MuffleFilter(unsigned).supports(unsigned));
    }
}
