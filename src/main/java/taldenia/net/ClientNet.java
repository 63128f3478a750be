package taldenia.net;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import taldenia.McClient;
import taldenia.core.CloudVoice;

/**
 * Client-side handlers for the mod's packets.
 */
public final class ClientNet {

    /** The settings received from the world; {@code null} until received or after a reset. */
    private static volatile HostSettings settings;

    private ClientNet() {}

    /** The configuration adopted from the world, or {@code null} when none has been received. */
    public static HostSettings hostSettings() {
        return settings;
    }

    /** Drops any cached server settings. */
    public static void reset() {
        settings = null;
    }

    /** Stores the settings received from the server. */
    public static void onHostSettings(HostSettings received) {
        System.out.println("[Verity JE Extra] Host Mode: received the world's settings (hostMode="
                + received.hostMode + ", sharesAudio=" + received.sharesAudio + ").");
        // Volatile, so a value set on the main thread is seen by readers on other threads.
        // received must not be null.
        settings = received;
    }

    /** Plays a slice of audio the host generated, on the NPC it was made for. */
    public static void onAudio(TtsAudio packet) {
        // The host plays its own audio, so never double-play it.
        if (McClient.isWorldHost()) return;
        // Play it on the NPC for this line. A targeted line is passed on even when that NPC
        // is not loaded on this client; an untargeted one is dropped.
        Object entity = McClient.entityById(packet.entityId);
        if (entity == null && !packet.targeted) {
            System.out.println("[Verity JE Extra] Host Mode: dropped audio for entity id "
                    + packet.entityId + " (line " + packet.lineId + ", slice " + packet.index
                    + ") because it is not loaded on this client.");
            return;
        }
        // Empty or unreadable data becomes zero-length PCM, but the slice is still passed on so
        // its last flag can close the line.
        byte[] pcm = inflate(packet.data);
        CloudVoice.acceptShared(packet.lineId, pcm, packet.sampleRate, packet.sampleBits,
                packet.channels, packet.last, entity);
    }

    /** Inflates the compressed PCM the host sent. */
    private static byte[] inflate(byte[] compressed) {
        if (compressed == null || compressed.length == 0) return new byte[0];
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        // Starting capacity is a guess that grows as needed, e.g. a 2048-byte slice starts at 6144
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 3);
        byte[] buf = new byte[16384];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // inflate returns 0 when the stream is truncated or wants a preset dictionary;
                // finished() then stays false, so without this break the loop would spin forever.
                // The bytes inflated so far are kept.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            System.err.println("[Verity JE Extra] Host Mode: could not read shared audio: " + e);
            return new byte[0];
        } finally {
            // Frees the inflater's native zlib memory; in finally so it runs on error too.
            inflater.end();
        }
        return out.toByteArray();
    }
}
