/*
 * Lets onPlayerChat in ModEvents go on for a player accepted by BoxedVerity.chatAllowed, by
 * replacing its static read of VerityState.hasSpawned.
 */
package taldenia.mixin;

import net.minecraftforge.event.ServerChatEvent;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.VerityState;

import taldenia.core.BoxedVerity;

@Mixin(targets = "varmite.verity.event.ModEvents", remap = false)
public class ModEventsMixin {
    /**
     * A static field read has no owner argument to pass, so the handler's only parameter is
     * onPlayerChat's own event, captured from the target method.
     */
    @Redirect(method = "onPlayerChat", at = @At(value = "FIELD", target = "Lvarmite/verity/entity/VerityState;hasSpawned:Z", opcode = Opcodes.GETSTATIC), remap = false)
    private static boolean taldenia$allowBoxedChat(ServerChatEvent event){
        // The real flag is checked first, so chatAllowed is consulted only while hasSpawned is
        // false.
        return VerityState.hasSpawned || BoxedVerity.chatAllowed(event.getPlayer());
    }
}
