package taldenia.net;

import io.netty.buffer.ByteBuf;

/**
 * One slice of a shared-voiceover sound, sent from the host to every other client.
 *
 * <p>A speech line may be split into several of these. They share a {@link #lineId} and
 * carry an {@link #index} plus a {@link #last} flag.</p>
 */
public final class TtsAudio {

    /** Slice size; the encoded data of one slice may be up to twice this. */
    public static final int CHUNK_BYTES = 1024;

    /** {@code Entity.getId()} on the host — the NPC this line belongs to. */
    public final int entityId;
    /** Identifies which line a slice belongs to, so interleaved clips do not get mixed up. */
    public final int lineId;
    /** Position of this slice within the line. */
    public final int index;
    /** {@code true} on the final slice of a line. */
    public final boolean last;
    /**
     * {@code true} when this line was addressed to a single player. Such a line is still
     * passed on when its NPC is not loaded on the receiving client.
     */
    public final boolean targeted;
    /** PCM format needed to play the line. */
    public final int sampleRate;
    public final int sampleBits;
    public final int channels;
    /**
     * Compressed PCM, at most 2 * CHUNK_BYTES = 2048 bytes on the wire; the array is kept as
     * given.
     */
    public final byte[] data;

    public TtsAudio(int entityId, int lineId, int index, boolean last, boolean targeted,
                    int sampleRate, int sampleBits, int channels, byte[] data) {
        this.entityId = entityId;
        this.lineId = lineId;
        this.index = index;
        this.last = last;
        this.targeted = targeted;
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.channels = channels;
        this.data = data;
    }

    /**
     * Write order is the wire layout and must match decode field for field.
     */
    public static void encode(TtsAudio m, ByteBuf buf) {
        buf.writeInt(m.entityId);
        buf.writeInt(m.lineId);
        buf.writeInt(m.index);
        buf.writeBoolean(m.last);
        buf.writeBoolean(m.targeted);
        buf.writeInt(m.sampleRate);
        buf.writeInt(m.sampleBits);
        buf.writeInt(m.channels);
        // Data over 2048 bytes is sent as an empty array, not split.
        Buf.writeBytes(buf, m.data, 2 * CHUNK_BYTES);
    }

    public static TtsAudio decode(ByteBuf buf) {
        int entityId = buf.readInt();
        int lineId = buf.readInt();
        int index = buf.readInt();
        boolean last = buf.readBoolean();
        boolean targeted = buf.readBoolean();
        int sampleRate = buf.readInt();
        int sampleBits = buf.readInt();
        int channels = buf.readInt();
        // A length over 2048 or past the buffer yields empty data, which inflates to empty PCM on
        // the client.
        byte[] data = Buf.readBytes(buf, 2 * CHUNK_BYTES);
        return new TtsAudio(entityId, lineId, index, last, targeted,
                sampleRate, sampleBits, channels, data);
    }
}
