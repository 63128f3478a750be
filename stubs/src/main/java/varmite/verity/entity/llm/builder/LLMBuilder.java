// Stand-in for Verity's chat model builder: provider, endpoint, key and model into langchain4j's
// OpenAiChatModel for OPENAI; no other provider is available here.
package varmite.verity.entity.llm.builder;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import varmite.verity.types.AiProvider;

public class LLMBuilder {
    private AiProvider provider;
    private String endpoint;
    private String apiKey;
    private String model;

    public LLMBuilder setProvider(AiProvider provider) {
        this.provider = provider;
        return this;
    }

    public LLMBuilder setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public LLMBuilder setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public LLMBuilder setModel(String model) {
        this.model = model;
        return this;
    }

    public ChatModel build() {
        if (provider != AiProvider.OPENAI || endpoint == null || endpoint.isBlank()) {
            throw new IllegalStateException("no usable AI provider is set in Verity's settings (" + provider + ")");
        }
        return OpenAiChatModel.builder().baseUrl(endpoint).apiKey(apiKey).modelName(model).build();
    }
}
