/*
 * Tests host mode networking. The server relays TtsAudio slices only when the world host sends
 * them and host mode is on. A member plays targeted slices and slices for loaded entities. A
 * member under the host's settings makes no voice request of its own. Setting MC.server makes the
 * client act as the world host, and tests clear it to act as a member. All output goes to OUT for
 * the tests to inspect.
 */
package taldenia.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

import javax.sound.sampled.AudioSystem;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Game;
import varmite.verity.entity.llm.AiAPI;

import taldenia.ExtraConfig;

class HostModeTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        System.setOut(new PrintStream(OUT, true));
        System.setErr(System.out);
    }

    @BeforeEach
    void hostTheWorld() {
        // Each test starts as the world host; tests that need a member clear MC.server themselves.
        MC.server = MinecraftServer.current;
        OUT.reset();
    }

    private static TtsAudio slice(int entityId, boolean targeted, byte[] pcm) {
        // Compresses the PCM into one 2048-byte buffer; deflate returns the compressed size, and
        // the copy keeps only those bytes.
        Deflater deflater = new Deflater();
        deflater.setInput(pcm);
        deflater.finish();
        byte[] packed = new byte[2048];
        int size = deflater.deflate(packed);
        return new TtsAudio(entityId, 9, 0, true, targeted, 8000, 16, 1, java.util.Arrays.copyOf(packed, size));
    }

    @Test
    void theServerRelaysTheHostsSlicesToEveryPlayerInHostModeOnly() {
        List<String> member = new CopyOnWriteArrayList<>();
        // The first player in the server's list acts as the host.
        ServerPlayer host = MinecraftServer.current.players.get(0);
        ServerPlayer other = new ServerPlayer(501, MinecraftServer.current.level,
                new GameProfile(UUID.randomUUID(), "member"), member::add);
        MinecraftServer.current.players.add(other);
        TtsAudio slice = slice(7, false, new byte[]{1, 2, 3, 4});
        ExtraConfig.get().hostModeEnabled = true;
        // A slice from a member is not relayed, even with host mode on.
        ServerNet.onAudioFromHost(slice, other);
        assertEquals(0, member.size(), "a member's slice is not relayed");
        ServerNet.onAudioFromHost(slice, host);
        assertEquals(1, member.size());
        ExtraConfig.get().hostModeEnabled = false;
        ServerNet.onAudioFromHost(slice, host);
        assertEquals(1, member.size(), "nor the host's with Host Mode off");
        // A relayed frame is one space-separated line: field 1 is the channel and field 3 the
        // Base64 payload, which must decode back to the same slice data.
        String[] frame = member.get(0).split(" ");
        assertEquals("taldenia:main", frame[1]);
        TtsAudio relayed = TtsAudio.decode(Unpooled.wrappedBuffer(Base64.getDecoder().decode(frame[3])));
        assertArrayEquals(slice.data, relayed.data);
        // Relaying must leave the player list as it was: the host and the member.
        assertEquals(2, MinecraftServer.current.players.size(), "and the host's own player");
    }

    @Test
    void aMemberPlaysTargetedSlicesAndSlicesForLoadedEntitiesOnly() throws Exception {
        byte[] pcm = new byte[1600];
        for (int i = 0; i < pcm.length; i += 2) {
            // Only the high bytes are set, to i mod 64, giving a non-silent pattern that must
            // survive compression and playback unchanged.
            pcm[i + 1] = (byte) (i % 64);
        }
        ClientNet.onAudio(slice(12345, true, pcm));
        // With MC.server still set, the client is the world host and plays nothing of what it
        // shared.
        assertFalse(OUT.toString().contains("[Speaker]"), "the world host drops what it shared itself");
        MC.server = null;
        // As a member, an untargeted slice for an entity id that isn't loaded is dropped with a
        // log line.
        ClientNet.onAudio(slice(12345, false, pcm));
        assertTrue(OUT.toString().contains("dropped audio for entity id 12345"));
        ClientNet.onAudio(slice(12345, true, pcm));
        // Polls for up to 10 s until the speaker logs its written take.
        for (long end = System.currentTimeMillis() + 10_000; !OUT.toString().contains(".wav") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        String line = OUT.toString().lines().filter(l -> l.startsWith("[Speaker]")).findFirst().orElseThrow();
        // The take's path is the last space-separated word of the first [Speaker] line.
        File take = new File(line.substring(line.lastIndexOf(' ') + 1));
        assertArrayEquals(pcm, AudioSystem.getAudioInputStream(take).readAllBytes());
    }

    @Test
    void aMemberWithTheWorldsHostModeSpeaksNoLineAndLoggingOutDropsTheSettings() throws Exception {
        ExtraConfig.get().ttsOverrideEnabled = true;
        ExtraConfig.get().ttsEndpointUrl = "http://127.0.0.1:9/v1/audio/speech";
        // Settings as the host would send them, applied on a client that then acts as a member.
        ClientNet.onHostSettings(new HostSettings(true, true, "", "", "", "", "", false));
        MC.server = null;
        AiAPI.playTTS("Hello both", MC.player, null);
        // A fixed wait, because the test checks that no output appears.
        Thread.sleep(300);
        assertFalse(OUT.toString().contains("own voice"));
        assertFalse(OUT.toString().contains("Cloud voice"), "no request of its own");
        // The logout event posted on Forge's bus must clear the stored host settings.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertNull(ClientNet.hostSettings());
    }
}
