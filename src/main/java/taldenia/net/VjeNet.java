package taldenia.net;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import taldenia.TaldeNia;

/** Our network channel and the handful of sends the rest of the mod needs. */
public final class VjeNet {

    /**
     * Any change to a message layout needs a new value here, so peers on the old layout are
     * refused instead of misreading it.
     */
    private static final String PROTOCOL = "1";

    /** Peers without this channel are accepted, as are those on the same protocol. */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation(TaldeNia.MOD_ID, "main"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL))
            .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL))
            .simpleChannel();

    private VjeNet() {}

    public static void register() {
        // Ids follow registration order, so both sides must register identically; add new messages
        // only at the end.
        int id = 0;
        // server to client: the host's settings.
        CHANNEL.messageBuilder(HostSettings.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HostSettings::encode)
                .decoder(HostSettings::decode)
                .consumerMainThread((m, ctx) -> {
            ClientNet.onHostSettings(m);
            ctx.get().setPacketHandled(true);
        }).add();
        // audio, both directions: the host sends it to the server, and the server relays it
        // to every client. Handle it on whichever side actually received it.
        CHANNEL.messageBuilder(TtsAudio.class, id++)
                .encoder(TtsAudio::encode)
                .decoder(TtsAudio::decode)
                .consumerMainThread((m, ctx) -> {
            NetworkEvent.Context c = ctx.get();
            if (c.getDirection().getReceptionSide().isServer()) {
                // On the server side getSender is the player who sent the slice.
                ServerNet.onAudioFromHost(m, c.getSender());
            } else {
                ClientNet.onAudio(m);
            }
            // Marked handled even when the slice is dropped.
            c.setPacketHandled(true);
        }).add();
    }

    /** Sends a message to every connected player. */
    public static void toEveryone(Object message) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), message);
    }

    /** Sends a message to the server. */
    public static void toServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /** Sends a message to a single player. */
    public static void toPlayer(ServerPlayer player, Object message) {
        // The supplier captures this player for the send.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
