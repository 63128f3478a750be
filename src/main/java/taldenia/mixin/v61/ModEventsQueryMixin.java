/*
 * Replaces the AiManager.queryAI call inside ModEvents.onPlayerChat with a BoxedVerity query,
 * chosen by VerityState.hasSpawned. It pairs with ModEventsMixin, which lets chat from players
 * that chatAllowed accepts reach this point before spawn.
 */
package taldenia.mixin.v61;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.VerityState;
import varmite.verity.entity.verity.VerityEntity;

import taldenia.core.BoxedVerity;

@Mixin(targets = "varmite.verity.event.ModEvents", remap = false)
public class ModEventsQueryMixin {
    @Redirect(
        method = "onPlayerChat",
        at = @At(
            value = "INVOKE",
            target = "Lvarmite/verity/entity/LLM/AiManager;queryAI(Lvarmite/verity/entity/verity/VerityEntity;Ljava/lang/String;Lnet/minecraft/server/level/ServerPlayer;)V"
        ),
        remap = false
    )
    private static void taldenia$queryPrivatelyIfBoxed(VerityEntity verity, String input, ServerPlayer player){
        if(VerityState.hasSpawned){
            BoxedVerity.queryNormally(verity, player, input);
        } else {
            // While Verity has not spawned, the query goes through queryPrivately instead.
            BoxedVerity.queryPrivately(verity, player, input);
        }
    }
}
