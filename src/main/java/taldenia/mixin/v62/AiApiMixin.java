/*
 * Runs at the start of playTTS in the lowercase llm package's AiAPI and passes the text, player
 * and entity to CloudVoice.takeOver. A true result cancels the original playback; false lets it
 * run unchanged.
 */
package taldenia.mixin.v62;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.verity.VerityEntity;

import taldenia.core.CloudVoice;

@Mixin(targets = "varmite.verity.entity.llm.AiAPI", remap = false)
public class AiApiMixin {
    @Inject(method = "playTTS", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taldenia$overrideCloudVoice(String text, Player player, VerityEntity verity, CallbackInfo ci){
        // Cancelling at HEAD skips the entire original body and needs cancellable = true.
        if(CloudVoice.takeOver(text, player, verity)) ci.cancel();
    }
}
