// Stand-in for Verity's game events: chat reaches Verity only while Verity is out in the world.
package varmite.verity.event;

import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.AiManager;

public final class ModEvents {
    private ModEvents() {}

    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        if (!VerityState.hasSpawned) {
            return;
        }
        AiManager.queryAI(VerityState.verityEntity, event.getRawText(), event.getPlayer());
    }
}
