// Stand-in for Verity's AI calls: ask() builds a chat model with LLMBuilder from Verity's settings
// and asks it; playTTS() hands the line to Verity's own voice.
package varmite.verity.entity.llm;

import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import varmite.verity.VerityConfig;
import varmite.verity.client.audio.TTSHandler;
import varmite.verity.entity.llm.builder.LLMBuilder;
import varmite.verity.entity.verity.VerityEntity;

public final class AiAPI {
    private AiAPI() {}

    /** The reply, or null when no model could be reached. */
    public static String ask(VerityEntity verity, ServerPlayer player, String message, long day, float karma,
                             boolean demonStage) {
        try {
            String context = "You are " + VerityConfig.VERITY_CUSTOM_NAME.get() + ". Day " + day + ", karma " + karma
                    + (demonStage ? ", a demon walks the world." : ".");
            return new LLMBuilder().setProvider(VerityConfig.AI_PROVIDER.get()).setEndpoint(VerityConfig.AI_ENDPOINT.get())
                    .setApiKey(VerityConfig.AI_API_KEY.get()).setModel(VerityConfig.AI_MODEL.get()).build()
                    .chat(SystemMessage.from(context), UserMessage.from(message)).aiMessage().text();
        } catch (RuntimeException e) {
            System.err.println("[Verity] could not ask the AI: " + e.getMessage());
            return null;
        }
    }

    public static void playTTS(String text, Player player, VerityEntity verity) {
        TTSHandler.playTTS(text, player, verity);
    }
}
