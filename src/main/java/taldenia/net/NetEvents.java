package taldenia.net;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import taldenia.TaldeNia;

/** Server-side hooks that keep the client-shared settings in sync. */
@Mod.EventBusSubscriber(modid = TaldeNia.MOD_ID)
public final class NetEvents {

    private NetEvents() {}

    /** Announces the settings to everyone whenever a player logs in. */
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Resends to every player, not just the one joining. Throwable is caught so a failed send
        // cannot break login handling.
        try {
            ServerNet.announce();
        } catch (Throwable t) {
            System.err.println("[Verity JE Extra] Host Mode: could not announce settings: " + t);
        }
    }
}
