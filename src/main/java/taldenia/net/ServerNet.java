package taldenia.net;

/** Server-side handlers for the mod's packets. */
public final class ServerNet {

    private ServerNet() {}

    /** Pushes the current host-mode settings to everyone. */
    public static void announce() {
        VjeNet.toEveryone(HostSettings.fromConfig());
    }

    /** Relays a slice of audio received from the host out to the whole world. */
    public static void onAudioFromHost(TtsAudio packet) {
        // Relay it to everyone so every client plays the same shared clip.
        System.out.println("[Verity JE Extra] Host Mode: world received slice " + packet.index
                + " of line " + packet.lineId + " from the host, broadcasting to everyone.");
        VjeNet.toEveryone(packet);
    }
}
