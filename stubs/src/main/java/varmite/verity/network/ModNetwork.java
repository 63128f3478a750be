// Stand-in for Verity's network channel: on a client, a speech packet goes to AiAPI.playTTS for
// that entity.
package varmite.verity.network;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

public final class ModNetwork {
    public static final SimpleChannel INSTANCE = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("verity", "main"))
            .networkProtocolVersion(() -> "1")
            .clientAcceptedVersions(v -> true)
            .serverAcceptedVersions(v -> true)
            .simpleChannel();

    private ModNetwork() {}

    public static void register() {
        INSTANCE.messageBuilder(PlayTtsPayload.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayTtsPayload::encode)
                .decoder(PlayTtsPayload::decode)
                .consumerMainThread((m, ctx) -> {
                    Minecraft mc = Minecraft.getInstance();
                    AiAPI.playTTS(m.text(), mc.player, mc.level.getEntity(m.entityId()) instanceof VerityEntity v ? v : null);
                    ctx.get().setPacketHandled(true);
                }).add();
    }
}
