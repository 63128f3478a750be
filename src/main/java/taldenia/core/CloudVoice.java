package taldenia.core;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

import taldenia.ExtraConfig;
import taldenia.McClient;
import taldenia.net.ClientNet;
import taldenia.net.HostSettings;
import taldenia.net.TtsAudio;
import taldenia.net.VjeNet;

/**
 * Client-side text-to-speech for Verity. When enabled, whatever Verity says is fetched
 * from a cloud speech endpoint and played.
 *
 * <p>Requests take two wire formats, selected by {@link ExtraConfig#ttsFishAudio}: OpenAI
 * compatible (WAV response) and Fish Audio (raw PCM response). Both are POSTed to
 * {@link ExtraConfig#effectiveTtsEndpoint()}. Audio is played as it downloads and, in Host
 * Mode, mirrored in slices over {@link VjeNet}. Each slice carries a line id, an index,
 * and a last-slice flag, and is deflated for the wire.
 */
public final class CloudVoice {

    private static final int FISH_SAMPLE_RATE = 44100;

    /** Bumped for every new line, so cancelling one line can never abort the next. */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Shared by every line this client sends, whether mirrored or private, so a receiver can tell
     * consecutive lines apart; 0 marks a line that is not sent at all.
     */
    private static final AtomicInteger LINE_ID = new AtomicInteger();

    /**
     * The line currently playing, so a new line can cut it off, and the shared stream being
     * played on a non-host, so a newer shared line can replace it.
     */
    private static volatile SourceDataLine activeLine;
    private static volatile SharedStream sharedStream;

    private CloudVoice() {}

    /**
     * Speaks a whisper-prefixed line as a connection test.
     *
     * <p>Returns whether the test was attempted: it needs the override on, an endpoint,
     * and Fish Audio turned on. A failure in the request itself is printed to the log
     * rather than reported to the caller.
     */
    public static boolean testWhisper(String line) {
        ExtraConfig cfg = ExtraConfig.get();
        /* The whisper test only runs against a Fish Audio backend. */
        if (!cfg.ttsOverrideEnabled || !cfg.ttsFishAudio) {
            return false;
        }
        String endpoint = cfg.effectiveTtsEndpoint();
        if (endpoint.isEmpty()) {
            return false;
        }

        long generation = stopActiveLine();
        String text = "[whisper] " + line;
        CompletableFuture.runAsync(() -> {
            try {
                // The generation was taken before the task was queued; if a newer line has started
                // since, this test never fetches.
                if (generation != GENERATION.get()) {
                    return;
                }
                HttpResponse<InputStream> response = fetchAudio(text, cfg, endpoint);
                if (response == null) {
                    return;
                }
                // A null entity and tap means nobody is marked as talking and nothing is mirrored;
                // -1 is never sent since there is no tap.
                play(response.body(), fishAudioFormat(), null, generation, null, -1);
            } catch (Throwable t) {
                System.err.println("[Verity JE Extra] /whisper test failed: " + ExtraConfig.redactSecrets(String.valueOf(t)));
            }
        });
        return true;
    }

    /**
     * Speaks one line of Verity's. Returns false when the cloud voice is not set up (the
     * override is off or no endpoint is configured), otherwise true; the request and
     * playback run on a background thread.
     *
     * <p>On a non-host Host Mode member the line is not spoken here at all: it arrives over
     * the wire from the host through {@link #acceptShared}.
     */
    public static boolean takeOver(String text, Player player, VerityEntity entity) {
        HostSettings host = ClientNet.hostSettings();
        boolean hostMember = host != null && host.hostMode && host.sharesAudio;
        // Only the world host speaks for a sharing group; every other member returns true at once
        // so no fallback voice speaks over the host's mirrored line.
        boolean worldHost = hostMember && McClient.isWorldHost();
        if (hostMember && !worldHost) {
            return true; /* the host speaks this line and shares it */
        }
        ExtraConfig cfg = ExtraConfig.get();
        /* Fall back unless the override is on and an endpoint is configured. */
        if (!cfg.ttsOverrideEnabled) {
            return false;
        }
        String endpoint = cfg.effectiveTtsEndpoint();
        if (endpoint.isEmpty()) {
            return false;
        }

        /* Host Mode: speak and broadcast only if this client hosts the world; a connected
         * client never speaks, just waits for the host's mirrored audio in acceptShared. */
        boolean shared = worldHost;
        /* The slice channel is keyed by Verity's network entity id. -1 means it could not be
         * read, so don't share. */
        int sharedNetId = shared ? McClient.entityNetworkId(entity) : -1;
        if (shared && sharedNetId < 0) {
            shared = false;
            System.out.println("[Verity JE Extra] Host Mode: not sharing this line, could not read Verity's own entity id.");
        } else if (shared) {
            System.out.println("[Verity JE Extra] Host Mode: sharing this line as entity id " + sharedNetId + ".");
        }
        // Copied into a final so the background task sees the value as it stood once the entity
        // id check was done.
        final boolean share = shared;

        /* A new line cuts off any line currently playing. */
        long generation = stopActiveLine();
        CompletableFuture.runAsync(() -> {
            try {
                speak(text, entity, cfg, endpoint, generation, share, sharedNetId);
            } catch (Throwable t) {
                if (entity != null) {
                    // The talking flag may already be set if playback began before the failure, so
                    // it is cleared here too.
                    entity.clientIsTalking = false;
                }
                /* The error text may carry the key: log it redacted. */
                System.err.println("[Verity JE Extra] Cloud voice: request failed: " + ExtraConfig.redactSecrets(String.valueOf(t)));
            }
        });
        return true;
    }

    /**
     * A non-host Host Mode member received one slice of the host's audio; keep it for the
     * line being streamed, replacing any earlier one, and play it as chunks arrive so the
     * line starts as soon as the first slice lands. {@code last} closes the stream.
     */
    public static void acceptShared(int lineId, byte[] pcm, int rate, int bits, int channels, boolean last, Object speaker) {
        SharedStream stream = CloudVoice.sharedStream;
        // A slice from a different line ends the current stream; its thread then stops on the next
        // poll because sharedStream no longer points to it.
        if (stream == null || stream.lineId != lineId) {
            if (stream != null) {
                stream.finish();
            }
            AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, bits, channels,
                    Math.max(1, channels * (bits / 8)), rate, false);
            /* The shared voice takes the output over the same way a local one does. */
            stopActiveLine();
            // Published before start() so the new thread's first identity check finds itself
            // current.
            stream = sharedStream = new SharedStream(lineId, format, speaker);
            stream.start();
        }
        // Empty slices are dropped by offer, so an empty final slice only closes the stream.
        stream.offer(pcm);
        if (last) {
            stream.finish();
        }
    }

    /**
     * Plays one line streamed from the host: chunks are queued as they arrive and a
     * background thread feeds them to the speakers, so playback starts after the first
     * slice rather than once the whole line has been sent. The speaker is marked as
     * talking for the line's duration.
     */
    private static final class SharedStream {
        /**
         * Timing runs from the last chunk written, so a slow but steady host never trips it.
         */
        private static final long STALL_TIMEOUT_MS = 15_000L;
        private final int lineId;
        private final AudioFormat format;
        private final Object speaker;
        private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        /**
         * Written by the network thread and read by the player thread, so it must be volatile.
         */
        private volatile boolean ended;

        SharedStream(int lineId, AudioFormat format, Object speaker) {
            this.lineId = lineId;
            this.format = format;
            this.speaker = speaker;
        }

        void offer(byte[] pcm) {
            if (pcm != null && pcm.length > 0) {
                queue.offer(pcm);
            }
        }

        void finish() {
            ended = true;
        }

        void start() {
            Thread t = new Thread(this::run, "taldenia-shared-voice");
            t.setDaemon(true);
            t.start();
        }

        private void run() {
            SourceDataLine line = null;
            MuffleFilter filter = CloudVoice.newMuffleFilter(format);
            try {
                line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
                line.open(format, 32768);
                line.start();
                activeLine = line;
                /* Hold the talking state until the queue drains and is ended; a missing
                 * end (host gone, connection dropped) is caught by the stall timeout. */
                McClient.setTalking(speaker, true);
                long lastData = System.currentTimeMillis();
                while (true) {
                    // A short poll lets the loop recheck the end flag, the stall timer and
                    // replacement about five times a second.
                    byte[] chunk = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (chunk != null) {
                        if (filter != null && CloudVoice.shouldMuffleNow()) {
                            filter.apply(chunk, chunk.length, format.isBigEndian());
                        }
                        line.write(chunk, 0, chunk.length);
                        lastData = System.currentTimeMillis();
                    } else {
                        // The end flag alone is not enough: slices may still be queued after
                        // finish().
                        if (ended && queue.isEmpty()) {
                            break;
                        }
                        if (System.currentTimeMillis() - lastData > STALL_TIMEOUT_MS) {
                            System.err.println("[Verity JE Extra] Host Mode: shared audio stopped arriving.");
                            break;
                        }
                    }
                    // Checked after each chunk as well, so a replaced stream stops within one
                    // poll.
                    if (CloudVoice.sharedStream != this) {
                        break;
                    }
                }
                // Also reached after a stall or a replacement, where it plays out whatever was
                // already written.
                line.drain();
            } catch (Throwable t) {
                System.err.println("[Verity JE Extra] Host Mode: could not play shared audio: " + t);
            } finally {
                if (line != null) {
                    line.close();
                    // Only cleared if still ours; a newer line may already have taken the output.
                    if (CloudVoice.activeLine == line) {
                        CloudVoice.activeLine = null;
                    }
                }
                McClient.setTalking(speaker, false);
                // Cleared only when no newer stream has taken over, so a later line is never
                // dropped.
                if (CloudVoice.sharedStream == this) {
                    CloudVoice.sharedStream = null;
                }
            }
        }
    }

    /** Builds a per-stream filter if this line's format is muffleable, else none. */
    private static MuffleFilter newMuffleFilter(AudioFormat format) {
        MuffleFilter filter = new MuffleFilter(format);
        return filter.supports(format) ? filter : null;
    }

    /**
     * Whether the muffle should be applied right now: read live per chunk, so a change
     * while the line plays takes effect from the next chunk.
     */
    private static boolean shouldMuffleNow() {
        return BoxedVerity.shouldMuffle(McClient.localPlayer());
    }

    /**
     * Silences whatever is sounding, whether a local cloud line or a member's shared one, and
     * returns the new generation that whoever takes the output over plays under.
     */
    private static long stopActiveLine() {
        // Bumped before the line is stopped, so the old line's write loop sees a stale generation
        // and stops reading instead of feeding the stopped line.
        long generation = GENERATION.incrementAndGet();
        // Read once into a local because another thread may replace or clear the field between the
        // check and the calls.
        SourceDataLine line = activeLine;
        if (line == null) {
            return generation;
        }
        try {
            line.stop();
            // Flush discards what is buffered so the line goes silent at once instead of finishing
            // its buffer.
            line.flush();
        } catch (RuntimeException ignored) {
            /* The line can close under us between the read and the call. Nothing to do. */
        }
        return generation;
    }

    private static void speak(String text, VerityEntity entity, ExtraConfig cfg, String endpoint, long generation, boolean share, int sharedNetId) throws Exception {
        // A newer line started while this task waited in the pool; skip the request.
        if (generation != GENERATION.get()) {
            return;
        }
        HttpResponse<InputStream> response = fetchAudio(text, cfg, endpoint);
        if (response == null) {
            return;
        }
        /* Capture the audio as we play it so the host can mirror this line to members. */
        ByteArrayOutputStream tap = share ? new ByteArrayOutputStream() : null;
        if (cfg.ttsFishAudio) {
            /* Fish Audio answers with headerless 16-bit PCM at the requested rate. */
            play(response.body(), fishAudioFormat(), entity, generation, tap, sharedNetId);
            return;
        }
        // The buffer gives the WAV reader the mark and reset support it needs to read the header.
        try (BufferedInputStream source = new BufferedInputStream(response.body());
             AudioInputStream audio = AudioSystem.getAudioInputStream(source)) {
            play(audio, audio.getFormat(), entity, generation, tap, sharedNetId);
        }
    }

    /**
     * Synthesises one line and streams it, without playing it here, only to the given
     * member. Returns false when the cloud voice is not set up or Verity's entity id
     * cannot be read.
     */
    public static boolean speakForMember(String text, VerityEntity entity, ServerPlayer member) {
        ExtraConfig cfg = ExtraConfig.get();
        if (!cfg.ttsOverrideEnabled) {
            return false;
        }
        String endpoint = cfg.effectiveTtsEndpoint();
        if (endpoint.isEmpty()) {
            return false;
        }
        // A negative id means the entity id could not be read, and slices would have no channel.
        int netId = McClient.entityNetworkId(entity);
        if (netId < 0) {
            return false;
        }
        CompletableFuture.runAsync(() -> {
            try {
                speakPrivately(text, cfg, endpoint, netId, member);
            } catch (Throwable t) {
                System.err.println("[Verity JE Extra] Boxed chat: private cloud voice request failed: "
                        + ExtraConfig.redactSecrets(String.valueOf(t)));
            }
        });
        return true;
    }

    private static void speakPrivately(String text, ExtraConfig cfg, String endpoint, int netId,
                                       ServerPlayer member) throws Exception {
        HttpResponse<InputStream> response = fetchAudio(text, cfg, endpoint);
        if (response == null) {
            return;
        }
        if (cfg.ttsFishAudio) {
            streamPrivately(response.body(), fishAudioFormat(), netId, member);
        } else {
            try (BufferedInputStream source = new BufferedInputStream(response.body());
                 AudioInputStream audio = AudioSystem.getAudioInputStream(source)) {
                streamPrivately(audio, audio.getFormat(), netId, member);
            }
        }
    }

    /**
     * The raw audio stream of a synthesis request, opened and checked: the response on a
     * 200, null otherwise. The caller owns the body and must close it.
     */
    private static HttpResponse<InputStream> fetchAudio(String text, ExtraConfig cfg, String endpoint) throws Exception {
        JsonObject body = new JsonObject();
        HttpRequest.Builder request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                /* Ask for HTTP/1.1 rather than the client's HTTP/2 default. */
                .version(HttpClient.Version.HTTP_1_1)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + cfg.trimmedTtsApiKey());
        if (cfg.ttsFishAudio) {
            /* Fish Audio's body: "text" rather than "input", the voice as an optional
             * "reference_id", and raw PCM at a fixed sample rate. */
            body.addProperty("text", text);
            String voice = cfg.trimmedTtsVoice();
            if (!voice.isEmpty()) {
                body.addProperty("reference_id", voice);
            }
            body.addProperty("format", "pcm");
            body.addProperty("sample_rate", FISH_SAMPLE_RATE);
        } else {
            body.addProperty("model", cfg.trimmedTtsModelName());
            body.addProperty("input", text);
            body.addProperty("voice", cfg.trimmedTtsVoice());
            body.addProperty("response_format", "wav");
        }
        request.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // A fresh client per request, with only the connect phase given a limit; a stalled body
        // read has none.
        HttpResponse<InputStream> response = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build()
                .send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The error body is read whole and decoded with the platform charset; it is only used
            // for the log.
            String reason = new String(response.body().readAllBytes());
            /* Redact before the server's reply reaches the log, in case it echoes the key. */
            System.err.println("[Verity JE Extra] Cloud voice: HTTP " + response.statusCode()
                    + ": " + ExtraConfig.redactSecrets(reason));
            return null;
        }
        return response;
    }

    /** Fish Audio's raw output: mono, 16-bit, little-endian, at the rate we asked for. */
    private static AudioFormat fishAudioFormat() {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, FISH_SAMPLE_RATE, 16, 1, 2, FISH_SAMPLE_RATE, false);
    }

    /** Sends the audio to one member in frame-aligned slices, without playing it here. */
    private static void streamPrivately(InputStream source, AudioFormat format, int netId,
                                        ServerPlayer member) throws Exception {
        int frame = Math.max(1, format.getFrameSize());
        // Incremented even for private lines, so member and shared lines never share an id.
        int lineId = LINE_ID.incrementAndGet();
        int index = 0;
        // The largest multiple of the frame size up to 1024 bytes, and never under one frame; a
        // 6-byte frame gives 1020.
        int sliceBytes = Math.max(frame, TtsAudio.CHUNK_BYTES - TtsAudio.CHUNK_BYTES % frame);
        ByteArrayOutputStream slice = new ByteArrayOutputStream();
        long total = 0;
        try (InputStream playback = source) {
            byte[] buf = new byte[4096];
            // Room for one read plus a partial frame carried over from the last one.
            byte[] pending = new byte[buf.length + frame];
            int leftover = 0;
            int read;
            while ((read = playback.read(buf)) != -1) {
                System.arraycopy(buf, 0, pending, leftover, read);
                int fill = leftover + read;
                // Only whole frames go on; for example 4101 bytes with 4-byte frames sends 4100
                // and carries 1.
                int whole = fill - fill % frame;
                if (whole > 0) {
                    slice.write(pending, 0, whole);
                    byte[] all = slice.toByteArray();
                    int offset = 0;
                    while (all.length - offset >= sliceBytes) {
                        sendSlice(Arrays.copyOfRange(all, offset, offset + sliceBytes), format, netId, lineId, index++, false, member);
                        offset += sliceBytes;
                    }
                    if (offset > 0) {
                        // The unsent tail under one slice in size is kept for the next read or the
                        // final slice.
                        slice.reset();
                        slice.write(all, offset, all.length - offset);
                    }
                    total += whole;
                }
                leftover = fill - whole;
                if (leftover > 0) {
                    System.arraycopy(pending, whole, pending, 0, leftover);
                }
            }
        }
        if (total == 0) {
            System.err.println("[Verity JE Extra] Boxed chat: endpoint returned no audio.");
        }
        // Always sent, even empty, so the member's stream is closed.
        sendSlice(slice.toByteArray(), format, netId, lineId, index, true, member);
    }

    /** @param tap when non-null, every PCM byte played is also recorded to it for mirroring. */
    private static void play(InputStream source, AudioFormat format, VerityEntity entity,
                             long generation, ByteArrayOutputStream tap, int netId) throws Exception {
        /* Play as the bytes arrive rather than buffering the whole line. We work on raw PCM
         * bytes throughout, so the line writes and the mirrored slices share one unit
         * (frame alignment) and one accumulator. */
        int frame = Math.max(1, format.getFrameSize());
        int lineId = tap != null ? LINE_ID.incrementAndGet() : 0;
        int index = 0;
        /* The boxed muffle, applied in place to each chunk before it is written. Built per
         * line off this stream's own format, so a non-16-bit line simply plays clear. */
        MuffleFilter muffle = newMuffleFilter(format);
        /* slice size as a whole number of frames, so no sample straddles a slice */
        int sliceBytes = Math.max(frame, TtsAudio.CHUNK_BYTES - (TtsAudio.CHUNK_BYTES % frame));
        try (InputStream playback = source) {
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            line.open(format, 32768);
            line.start();
            activeLine = line;
            if (entity != null) {
                entity.clientIsTalking = true;
            }
            try {
                byte[] buf = new byte[4096];
                /* Carry any partial trailing frame between reads so every write is whole frames. */
                byte[] carry = new byte[buf.length + frame];
                int carried = 0;
                long total = 0;
                int read;
                // A newer line stops reading here, after stopActiveLine has already flushed this
                // one.
                while ((read = playback.read(buf)) != -1 && generation == GENERATION.get()) {
                    System.arraycopy(buf, 0, carry, carried, read);
                    int length = carried + read;
                    int whole = length - (length % frame);
                    if (whole > 0) {
                        if (tap != null) {
                            // Bytes go to the tap before the muffle changes the buffer in place,
                            // so members get the clean audio.
                            tap.write(carry, 0, whole);
                            /* Mirror every full slice as soon as it fills, not only at line
                             * end, so members hear the line without waiting for all of it.
                             * Flush in sliceBytes chunks and carry the remainder for the
                             * next time. */
                            byte[] tapped = tap.toByteArray();
                            int offset = 0;
                            while (tapped.length - offset >= sliceBytes) {
                                sendSlice(Arrays.copyOfRange(tapped, offset, offset + sliceBytes), format, netId, lineId, index++, false, null);
                                offset += sliceBytes;
                            }
                            if (offset > 0) {
                                tap.reset();
                                tap.write(tapped, offset, tapped.length - offset);
                            }
                        }
                        /* Muffle the chunk in place right before it hits the speakers, so
                         * the mirrored tap above stays the clean take. The filter keeps its
                         * state across chunks so there is no discontinuity at the seams. */
                        if (muffle != null && CloudVoice.shouldMuffleNow()) {
                            muffle.apply(carry, whole, format.isBigEndian());
                        }
                        line.write(carry, 0, whole);
                        total += whole;
                    }
                    carried = length - whole;
                    if (carried > 0) {
                        System.arraycopy(carry, whole, carry, 0, carried);
                    }
                }
                /* A cut-off line must not sit in the line buffer and keep talking after
                 * it was told to stop. */
                if (generation == GENERATION.get()) {
                    line.drain();
                }
                // Counts only bytes played, so a line cut off before any audio arrived is also
                // reported.
                if (total == 0) {
                    System.err.println("[Verity JE Extra] Cloud voice: endpoint returned no audio.");
                }
            } finally {
                line.close();
                if (activeLine == line) {
                    activeLine = null;
                }
                if (entity != null) {
                    entity.clientIsTalking = false;
                }
            }
        }
        /* Flush the tap's tail as the final slice (last = true). */
        if (tap != null) {
            // Sent even when the line was cut off, so members' streams get their closing slice.
            sendSlice(tap.toByteArray(), format, netId, lineId, index, true, null);
        }
    }

    /**
     * Ships one slice of the line. {@code member} is null for a slice going to the server
     * (Host Mode sharing); otherwise the slice goes privately to that one member.
     */
    private static void sendSlice(byte[] pcmSlice, AudioFormat format, int netId, int lineId, int index, boolean last,
                                  ServerPlayer member) {
        /* An empty slice is only sent when it closes the line. */
        if (pcmSlice.length == 0 && !last) {
            return;
        }
        byte[] data = deflate(pcmSlice);
        // The private flag tells the receiver which way the slice came.
        TtsAudio packet = new TtsAudio(netId, lineId, index, last, member != null, (int) format.getSampleRate(),
                format.getSampleSizeInBits(), format.getChannels(), data);
        if (member != null) {
            System.out.println("[Verity JE Extra] Boxed chat: sending private slice " + index + " of line " + lineId + ", " + data.length + " compressed bytes.");
            VjeNet.toPlayer(member, packet);
        } else {
            System.out.println("[Verity JE Extra] Host Mode: sending slice " + index + " of line " + lineId + ", " + data.length + " compressed bytes.");
            VjeNet.toServer(packet);
        }
    }

    /** Compresses one slice for the wire. */
    private static byte[] deflate(byte[] input) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(input);
        deflater.finish();
        // Initial size is only a guess; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2);
        byte[] buf = new byte[16384];
        while (!deflater.finished()) {
            // Deflate fills at most the buffer per call, so the loop runs until all input is
            // compressed.
            out.write(buf, 0, deflater.deflate(buf));
        }
        // Frees the deflater's native memory at once rather than waiting for collection.
        deflater.end();
        return out.toByteArray();
    }
}
