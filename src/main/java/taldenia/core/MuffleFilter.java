package taldenia.core;

import javax.sound.sampled.AudioFormat;

/**
 * Muffles a PCM voice stream so it sounds as if spoken from inside a box: a one-pole
 * low-pass filter that strips the high frequencies, plus a level reduction.
 *
 * <p>One instance carries its filter state across calls, so a stream filtered chunk by
 * chunk stays click-free at chunk boundaries. It is built per line by
 * {@link CloudVoice#play} and per shared stream on a non-host member.
 */
final class MuffleFilter {
    /** Smoothing factor: lower darkens more (keeps fewer highs). */
    private static final double ALPHA = 0.12;
    /** Overall level after filtering: under unity so the muffled tone reads as distant. */
    private static final double VOLUME = 0.55;

    private final int channels;
    /**
     * One filter memory per channel so interleaved channels never blend into one another.
     */
    private final double[] state;

    MuffleFilter(AudioFormat format) {
        this.channels = Math.max(1, format.getChannels());
        this.state = new double[this.channels];
    }

    /** True if this format carries the muffle (16-bit signed PCM); others pass through. */
    boolean supports(AudioFormat format) {
        return format.getSampleSizeInBits() == 16
                && format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
    }

    /**
     * Filters the first {@code len} bytes of {@code pcm} in place. Byte order is passed in
     * so the filter never has to rebuild the format. Only whole 16-bit frames are touched;
     * a trailing partial frame is skipped.
     */
    void apply(byte[] pcm, int len, boolean bigEndian) {
        // Assumes 16-bit samples; callers check supports() first.
        final int bytesPerFrame = 2 * channels;
        for (int offset = 0; offset + bytesPerFrame <= len; offset += bytesPerFrame) {
            for (int ch = 0; ch < channels; ch++) {
                int i = offset + ch * 2;
                // Rebuilt from two bytes and cast to short so the sign comes out right, for
                // example 0xFF 0xFF gives -1.
                short sample = bigEndian
                        ? (short) (((pcm[i] & 0xFF) << 8) | (pcm[i + 1] & 0xFF))
                        : (short) (((pcm[i + 1] & 0xFF) << 8) | (pcm[i] & 0xFF));
                /* one-pole low-pass: the output glides toward the input, cutting highs */
                double filtered = state[ch] + ALPHA * (sample - state[ch]);
                state[ch] = filtered;
                // Clamped to 16 bits after scaling; with a gain under one and a smoothed input it
                // stays in range, but the clamp keeps the cast from wrapping.
                int out = (int) Math.round(filtered * VOLUME);
                if (out > Short.MAX_VALUE) {
                    out = Short.MAX_VALUE;
                } else if (out < Short.MIN_VALUE) {
                    out = Short.MIN_VALUE;
                }
                if (bigEndian) {
                    // Written back in the same byte order as it was read so the format is
                    // unchanged.
                    pcm[i] = (byte) (out >> 8);
                    pcm[i + 1] = (byte) out;
                } else {
                    pcm[i] = (byte) out;
                    pcm[i + 1] = (byte) (out >> 8);
                }
            }
        }
    }
}
