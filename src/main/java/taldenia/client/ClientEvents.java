package taldenia.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

import taldenia.McClient;
import taldenia.TaldeNia;
import taldenia.net.ClientNet;

/**
 * Forge-bus listeners for the client, plus the config-screen extension point.
 */
@Mod.EventBusSubscriber(modid = TaldeNia.MOD_ID, value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Per-connection client networking state is cleared on logout, so nothing from one world
        // or server carries over into the next join.
        ClientNet.reset();
    }

    /** Hook the config-screen extension point. */
    public static void registerConfigScreen() {
        // The mod-list config button opens Verity's own screen through ExtraTab.openDirectly,
        // which arms the one-shot tab jump handled in onScreenInit.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(ExtraTab::openDirectly));
    }

    /**
     * Land on the last tab when the config was opened via the mod list.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // One-shot flag: it is cleared before switching tabs, so only the first screen init after
        // openDirectly jumps to the last tab; later inits leave tabs alone.
        if (ExtraTab.selectLastTabOnNextScreen) {
            ExtraTab.selectLastTabOnNextScreen = false;
            McClient.selectLastTab(event.getScreen());
        }
    }
}
