// Stand-in for the chat model builder of older Verity builds (uppercase LLM package): only what
// the v61 mixins need to compile. It ships in the separate "v61" jar that the mod compiles against
// and nothing runs with, so at run time, as on a current Verity build, the v61 mixins find no target.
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
