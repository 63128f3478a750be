package taldenia.core;

import taldenia.ExtraConfig;

/**
 * Resolves whether a chat-reply endpoint override is in effect, based on the configured toggle,
 * endpoint URL, model name and API key.
 */
public final class ChatOverride {
    private ChatOverride() {}

    /** Resolved endpoint settings; the API key may be empty. */
    public static final class Settings {
        public final String endpoint;
        public final String apiKey;
        public final String model;

        private Settings(String endpoint, String apiKey, String model) {
            this.endpoint = endpoint;
            this.apiKey = apiKey;
            this.model = model;
        }
    }

    /**
     * The active override, or {@code null} if the toggle is off or the endpoint or model is blank.
     */
    public static Settings resolve() {
        ExtraConfig config = ExtraConfig.get();
        if (!config.chatOverrideEnabled) return null;
        String endpoint = config.trimmedChatEndpointUrl();
        String model = config.trimmedChatModelName();
        // Both endpoint and model must be non-blank after trimming, because an override that is
        // missing either one is treated as off.
        if (endpoint.isEmpty() || model.isEmpty()) return null;
        // The API key is not checked here, so an empty trimmed key still yields active settings.
        return new Settings(endpoint, config.trimmedChatApiKey(), model);
    }
}
