/*
 * Applies the CloudVoice takeover to playTTS in the client audio TTSHandler: at the method's
 * start, a true result from takeOver cancels the handler's own playback, and false lets it run
 * unchanged.
 */
package taldenia.mixin.v62;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.verity.VerityEntity;

import taldenia.core.CloudVoice;

@Mixin(targets = "varmite.verity.client.audio.TTSHandler", remap = false)
public class TTSHandlerMixin {
    @Inject(method = "playTTS", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taldenia$overrideCloudVoice(String text, Player player, VerityEntity verity, CallbackInfo ci){
        // Cancelling at HEAD skips the entire method body, which requires cancellable = true.
        if(CloudVoice.takeOver(text, player, verity)) ci.cancel();
    }
}
