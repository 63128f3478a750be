/*
 * Swaps in an engine from OfflineVoice.create at the start of LocalTTSBuilder.init in the
 * lowercase llm package, storing it in the static ttsEngine. If create returns null, the original
 * init runs normally.
 */
package taldenia.mixin.v62;

import com.k2fsa.sherpa.onnx.OfflineTts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import taldenia.core.OfflineVoice;

@Mixin(targets = "varmite.verity.entity.llm.builder.LocalTTSBuilder", remap = false)
public class LocalTTSMixin {
    /**
     * Shadowed static field; writing it sets the builder's actual engine.
     */
    @Shadow private static OfflineTts ttsEngine;

    @Inject(method = "init", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taldenia$useCustomVoice(CallbackInfo ci){
        OfflineTts newEngine = OfflineVoice.create();
        if(newEngine == null) return;
        ttsEngine = newEngine;
        // Cancelling after the assignment stops init from building its own engine over the custom
        // one.
        ci.cancel();
    }
}
