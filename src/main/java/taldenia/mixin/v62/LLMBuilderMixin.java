/*
 * Before LLMBuilder.build in the lowercase llm package runs, takes settings from
 * ChatOverride.resolve and, when present, rewrites the builder's provider, endpoint, API key and
 * model. Nothing is cancelled, so build proceeds with the new values to produce the ChatModel.
 */
package taldenia.mixin.v62;

import dev.langchain4j.model.chat.ChatModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.llm.builder.LLMBuilder;
import varmite.verity.types.AiProvider;

import taldenia.core.ChatOverride;

@Mixin(targets = "varmite.verity.entity.llm.builder.LLMBuilder", remap = false)
public class LLMBuilderMixin {
    /**
     * Shadow stubs link to the target's own setters; the throwing bodies are never run.
     */
    @Shadow public LLMBuilder setProvider(AiProvider provider) { throw new AssertionError(); }
    @Shadow public LLMBuilder setEndpoint(String endpoint) { throw new AssertionError(); }
    @Shadow public LLMBuilder setApiKey(String apiKey) { throw new AssertionError(); }
    @Shadow public LLMBuilder setModel(String model) { throw new AssertionError(); }

    @Inject(method = "build", at = @At("HEAD"), remap = false)
    private void taldenia$overrideChat(CallbackInfoReturnable<ChatModel> cir){
        // A null result leaves the builder's existing configuration untouched.
        ChatOverride.Settings chat = ChatOverride.resolve();
        if(chat == null) return;
        // Any override always sets the provider to OPENAI, whatever provider was configured
        // before.
        setProvider(AiProvider.OPENAI);
        setEndpoint(chat.endpoint);
        setApiKey(chat.apiKey);
        setModel(chat.model);
    }
}
