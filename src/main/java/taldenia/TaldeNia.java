/*
 * Forge constructs this mod entry point. It loads the config first, logs the Host Mode slice size,
 * registers the config screen only on the client side, and hooks common setup so that the network
 * channel is registered later through the mod event bus.
 */
package taldenia;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import taldenia.client.ClientEvents;
import taldenia.net.TtsAudio;
import taldenia.net.VjeNet;

/** Verity JE Extra entry point. */
@Mod(TaldeNia.MOD_ID)
public class TaldeNia {

    public static final String MOD_ID = "taldenia";

    public TaldeNia() {
        // Forces the first load, which writes config/taldenia.json with default values when the
        // file is missing or unreadable.
        ExtraConfig.get();
        System.out.println("[Verity JE Extra] Loaded. Host Mode audio slice size: " + TtsAudio.CHUNK_BYTES + " bytes.");
        // Only register the config screen on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientEvents::registerConfigScreen);
        // Register the network channel during common setup.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(TaldeNia::onCommonSetup);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers VjeNet.register so that it runs on the main thread after the parallel
        // setup work, not on the setup worker thread.
        event.enqueueWork(VjeNet::register);
    }
}
