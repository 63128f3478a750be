package taldenia.net;

import net.minecraft.server.level.ServerPlayer;

import taldenia.ExtraConfig;
import taldenia.McClient;

/** Server-side handlers for the mod's packets. */
public final class ServerNet {

    private ServerNet() {}

    /** Pushes the current host-mode settings to everyone. */
    public static void announce() {
        VjeNet.toEveryone(HostSettings.fromConfig());
    }

    /** Relays a slice of audio received from the host out to the whole world. A slice from
        another player, or one sent while Host Mode is off, is dropped. */
    public static void onAudioFromHost(TtsAudio packet, ServerPlayer sender) {
        // Only the singleplayer owner's slices are relayed, and only while Host Mode is on.
        if (!ExtraConfig.get().hostModeEnabled || !McClient.isSingleplayerOwner(sender)) {
            return;
        }
        // Relay it to everyone so every client plays the same shared clip.
        System.out.println("[Verity JE Extra] Host Mode: world received slice " + packet.index
                + " of line " + packet.lineId + " from the host, broadcasting to everyone.");
        // The same packet is resent unchanged, host included; ClientNet.onAudio makes the host
        // ignore its own copy.
        VjeNet.toEveryone(packet);
    }
}
