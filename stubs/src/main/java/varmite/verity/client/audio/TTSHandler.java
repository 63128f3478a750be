// Stand-in for Verity's own voice: the line it would speak is printed.
package varmite.verity.client.audio;

import net.minecraft.world.entity.player.Player;
import varmite.verity.entity.verity.VerityEntity;

public final class TTSHandler {
    private TTSHandler() {}

    public static void playTTS(String text, Player player, VerityEntity verity) {
        System.out.println("[Verity] speaks in Verity's own voice: " + text);
    }
}
