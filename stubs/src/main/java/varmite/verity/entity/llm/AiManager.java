// Stand-in for Verity's chat handling: asks the AI, tells every player the reply and sends the
// line to every player's voice.
package varmite.verity.entity.llm;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import varmite.verity.VerityConfig;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.WorldSpawnData;
import varmite.verity.network.ModNetwork;
import varmite.verity.network.PlayTtsPayload;

public final class AiManager {
    private AiManager() {}

    public static void queryAI(VerityEntity verity, String message, ServerPlayer player) {
        ServerLevel level = (ServerLevel) verity.getLevel();
        WorldSpawnData data = WorldSpawnData.get(level);
        String reply = AiAPI.ask(verity, player, message, level.getDayTime() / 24000L, data.verityKarma, data.hasLiveDemon());
        if (reply == null) {
            return;
        }
        for (ServerPlayer each : level.getServer().players) {
            each.displayClientMessage(Component.literal("<" + VerityConfig.VERITY_CUSTOM_NAME.get() + "> " + reply), false);
        }
        ModNetwork.INSTANCE.send(PacketDistributor.ALL.noArg(), new PlayTtsPayload(verity.getId(), reply));
    }
}
