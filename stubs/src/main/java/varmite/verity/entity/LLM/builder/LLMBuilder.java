// Stand-in for the chat model builder of older Verity builds (uppercase LLM package): only what
// the v61 mixins need to compile. Nothing in the current layout loads it, so the v61 mixin on it
// never applies.
package varmite.verity.entity.LLM.builder;

import varmite.verity.types.AiProvider;

public class LLMBuilder {
    public LLMBuilder setProvider(AiProvider provider) {
        return this;
    }

    public LLMBuilder setEndpoint(String endpoint) {
        return this;
    }

    public LLMBuilder setApiKey(String apiKey) {
        return this;
    }

    public LLMBuilder setModel(String model) {
        return this;
    }
}
