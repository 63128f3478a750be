/*
 * Tests the cloud voice path end to end. AiAPI.playTTS is redirected to the configured speech
 * endpoint, and the returned audio plays while the VerityEntity's clientIsTalking flag is set.
 * Each take is written as a WAV under the speaker folder, and a log line naming it is printed.
 * Endpoints listens on port 18431 and expects the key sk-right. Standard output and error both go
 * to OUT, which the tests poll for log lines and which openAiLayout clears while resetting the
 * shared config before each test.
 */
package taldenia.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpServer;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Endpoints;
import standin.Game;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;

import taldenia.ExtraConfig;

class CloudVoiceTest {
    static HttpServer endpoints;
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        // A fixed port, because openAiLayout writes it into the endpoint URL.
        endpoints = Endpoints.start(18431, "sk-right");
        PrintStream both = new PrintStream(OUT, true);
        System.setOut(both);
        System.setErr(both);
    }

    @AfterAll
    static void stop() {
        endpoints.stop(0);
    }

    @BeforeEach
    void openAiLayout() {
        ExtraConfig config = ExtraConfig.get();
        config.ttsOverrideEnabled = true;
        config.ttsFishAudio = false;
        config.ttsEndpointUrl = "http://127.0.0.1:18431/v1/audio/speech";
        config.ttsApiKey = "sk-right";
        config.boxedChatEnabled = false;
        OUT.reset();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 s; if the condition never held, the assertion shows
        // everything captured so far.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean(), OUT::toString);
    }

    static List<File> takes() throws Exception {
        // Creating the folder first keeps Files.list from failing before the first take exists.
        Files.createDirectories(Paths.get("speaker"));
        try (Stream<Path> files = Files.list(Paths.get("speaker"))) {
            return files.map(Path::toFile).toList();
        }
    }

    /** Verity says a line through the woven playTTS; the take the speaker wrote. */
    static AudioInputStream speak(String line) throws Exception {
        List<File> before = takes();
        VerityEntity verity = new VerityEntity(77, MC.level);
        AiAPI.playTTS(line, MC.player, verity);
        // Waiting for talking to start and then stop covers the whole take; the .wav log line
        // marks that the file has been written.
        await(() -> verity.clientIsTalking);
        await(() -> !verity.clientIsTalking);
        await(() -> OUT.toString().contains(".wav"));
        List<File> after = new java.util.ArrayList<>(takes());
        // Only the new file is this take; the assertion fails if none or several appeared.
        after.removeAll(before);
        assertEquals(1, after.size());
        return AudioSystem.getAudioInputStream(after.get(0));
    }

    static int peak(AudioInputStream take) throws Exception {
        byte[] pcm = take.readAllBytes();
        int peak = 0;
        // Reads 16-bit little-endian samples, with the high byte signed and the low byte masked to
        // 0..255. For example, bytes 0x10 then 0x27 give 0x2710 = 10000.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((pcm[i + 1] << 8) | (pcm[i] & 0xFF)));
        }
        return peak;
    }

    @Test
    void theOpenAiLayoutPlaysTheEndpointsWavWhileVerityTalks() throws Exception {
        AudioInputStream take = speak("Hello there");
        // The OpenAI layout's WAV is expected at 22050 Hz; the Fish layout test expects 44100.
        assertEquals(22050f, take.getFormat().getSampleRate());
        assertTrue(peak(take) > 1000);
        assertFalse(OUT.toString().contains("Verity's own voice"));
    }

    /** An endpoint that sends the WAV of pcm in two parts: the header and its first data bytes,
        then the rest after a pause. */
    static HttpServer slowWav(byte[] pcm, int first, long pauseMillis) throws Exception {
        // Wraps the PCM as 22050 Hz, 16-bit, mono, signed little-endian audio of pcm.length / 2
        // frames.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(22050, 16, 1, true, false), pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        byte[] body = wav.toByteArray();
        // body.length - pcm.length is the header size, so split lands first bytes into the data.
        // With a 44-byte header, 8000 PCM bytes and first 1, split is 45.
        int split = body.length - pcm.length + first;
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // Listing exchange in the try-with-resources closes it after the second write; the
            // request body is drained before replying.
            try (exchange; OutputStream out = exchange.getResponseBody()) {
                exchange.getRequestBody().readAllBytes();
                // A response length of 0 makes the body chunked, so the first part can be flushed
                // before the rest exists.
                exchange.sendResponseHeaders(200, 0);
                out.write(body, 0, split);
                out.flush();
                Thread.sleep(pauseMillis);
                out.write(body, split, body.length - split);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        // Points the shared config at this server; openAiLayout restores the usual URL before the
        // next test.
        ExtraConfig.get().ttsEndpointUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/v1/audio/speech";
        return slow;
    }

    @Test
    void aWavBodyThatArrivesInPiecesPlaysWhole() throws Exception {
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) {
            // A ramp stepping by 7, so a shifted or dropped byte shows up in the comparison.
            pcm[i] = (byte) (i * 7);
        }
        // The header and one byte of data, an odd count so far; the rest a moment later.
        HttpServer slow = slowWav(pcm, 1, 300);
        try {
            // An odd-length first part splits a 16-bit sample across reads; the PCM must still
            // come out whole, byte for byte.
            assertArrayEquals(pcm, speak("Hello there").readAllBytes());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    void aSharedLineArrivingMidLineCutsTheLocalLineOff() throws Exception {
        // 44100 bytes at 22050 Hz 16-bit mono is one second; only 4410 bytes, a tenth of a second,
        // arrive before the 500 ms pause.
        HttpServer slow = slowWav(new byte[44100], 4410, 500);
        try {
            VerityEntity verity = new VerityEntity(78, MC.level);
            AiAPI.playTTS("Hello there", MC.player, verity);
            await(() -> verity.clientIsTalking);
            // A shared line arriving while the local one is still downloading must cut the local
            // line off.
            CloudVoice.acceptShared(1, new byte[0], 8000, 16, 1, true, null);
            await(() -> !verity.clientIsTalking && OUT.toString().contains("22050 Hz"));
            String line = OUT.toString().lines().filter(l -> l.contains("22050 Hz")).findFirst().orElseThrow();
            // Frames times 2 bytes gives the bytes played, which must not exceed the 4410 sent
            // before the pause.
            long played = AudioSystem.getAudioInputStream(new File(line.substring(line.lastIndexOf(' ') + 1))).getFrameLength() * 2;
            assertTrue(played <= 4410, played + " bytes played after the stop");
        } finally {
            slow.stop(0);
        }
    }

    @Test
    void theFishLayoutPlaysRawPcmAt44100Hertz() throws Exception {
        // The Fish layout is expected to get raw PCM back and play it at 44100 Hz.
        ExtraConfig.get().ttsFishAudio = true;
        AudioInputStream take = speak("Hello there");
        assertEquals(44100f, take.getFormat().getSampleRate());
        assertTrue(peak(take) > 1000);
    }

    @Test
    void theWhisperTestSpeaksOnlyInTheFishLayout() throws Exception {
        // In the OpenAI layout, testWhisper returns false without contacting the endpoint, so no
        // [Endpoints] line appears.
        assertFalse(CloudVoice.testWhisper("testing"));
        assertFalse(OUT.toString().contains("[Endpoints]"), OUT::toString);
        ExtraConfig.get().ttsFishAudio = true;
        List<File> before = takes();
        assertTrue(CloudVoice.testWhisper("testing"));
        await(() -> OUT.toString().contains(".wav"));
        // The expected request shows the Fish path, an empty model, the default voice, a key and
        // the text prefixed with [whisper].
        assertTrue(OUT.toString().contains("/v1/tts model= voice=alloy key=yes text=\"[whisper] testing\""), OUT::toString);
        assertEquals(before.size() + 1, takes().size());
    }

    @Test
    void withTheOverrideOffOrNoEndpointVeritysOwnVoiceSpeaks() throws Exception {
        ExtraConfig.get().ttsOverrideEnabled = false;
        // With the override off, or on with a blank endpoint, the fallback is seen only through
        // Verity's own-voice log line.
        AiAPI.playTTS("first", MC.player, null);
        ExtraConfig.get().ttsOverrideEnabled = true;
        ExtraConfig.get().ttsEndpointUrl = " ";
        AiAPI.playTTS("second", MC.player, null);
        assertTrue(OUT.toString().contains("Verity's own voice: first"));
        assertTrue(OUT.toString().contains("Verity's own voice: second"));
    }

    @Test
    void anHttpErrorPlaysNothingAndLogsTheBodyWithTheKeyRedacted() throws Exception {
        List<File> before = takes();
        ExtraConfig.get().ttsApiKey = "sk-wrong";
        AiAPI.playTTS("Hello there", MC.player, null);
        await(() -> OUT.toString().contains("HTTP 401"));
        // A short wait after the 401 lets the error body's log line, and any stray take, appear
        // before checking.
        Thread.sleep(200);
        assertTrue(OUT.toString().contains("Incorrect API key provided: [REDACTED]"), OUT::toString);
        assertFalse(OUT.toString().contains("sk-wrong"));
        // No new file appeared in the speaker folder.
        assertEquals(before, takes());
    }

    @Test
    void boxedInTheInventoryWithMuffleOnTheTakeIsQuieter() throws Exception {
        int clear = peak(speak("Hello there"));
        ExtraConfig.get().boxedChatEnabled = true;
        ExtraConfig.get().boxedChatMuffled = true;
        VerityState.hasSpawned = false;
        // Slot 20 puts the box in the main inventory rather than the hand, which muffling
        // requires.
        MC.player.getInventory().items.set(20, new ItemStack(ModItems.VERITY_ITEM.get()));
        // Clearing OUT makes speak wait for this take's .wav line, not the earlier one.
        OUT.reset();
        int muffled = peak(speak("Hello there"));
        // The muffled peak must fall below 70% of the clear take's peak.
        assertTrue(muffled < clear * 0.7, muffled + " vs " + clear);
    }
}
