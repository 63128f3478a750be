package taldenia.net;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Short helpers for reading and writing length-prefixed text and byte arrays. */
final class Buf {

    /** A defensive cap so a corrupt length cannot make us allocate something absurd. */
    private static final int MAX_STRING_BYTES = 4096;

    private Buf() {}

    /** Writes a length-prefixed UTF-8 string. A {@code null} reads back as an empty string. */
    static void writeString(ByteBuf buf, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // An oversized string is sent as empty rather than cut, so the writer never emits a length
        // the reader's cap would refuse.
        if (bytes.length > MAX_STRING_BYTES) bytes = new byte[0];
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    /** Reads a length-prefixed UTF-8 string written by {@link #writeString}. */
    static String readString(ByteBuf buf) {
        int length = buf.readInt();
        // A negative length, one over the cap, or one past the readable bytes yields "" without
        // allocating.
        if (length < 0 || length > MAX_STRING_BYTES || length > buf.readableBytes()) return "";
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Writes a length-prefixed byte array (at most {@code max} bytes). */
    static void writeBytes(ByteBuf buf, byte[] data, int max) {
        // Null or over-long data goes out as a zero-length array, never split.
        byte[] safe = (data == null || data.length > max) ? new byte[0] : data;
        buf.writeInt(safe.length);
        buf.writeBytes(safe);
    }

    /** Reads a length-prefixed byte array written by {@link #writeBytes}. */
    static byte[] readBytes(ByteBuf buf, int max) {
        int length = buf.readInt();
        // The same three length checks as readString; a rejected length yields an empty array.
        if (length < 0 || length > max || length > buf.readableBytes()) return new byte[0];
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }
}
