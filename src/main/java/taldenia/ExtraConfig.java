package taldenia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Persisted mod configuration, stored as pretty-printed JSON in
 * config/taldenia.json.
 *
 * The chat group (chatOverrideEnabled plus chatEndpointUrl, chatApiKey,
 * chatModelName) configures an OpenAI-compatible chat endpoint.
 *
 * The TTS group (ttsOverrideEnabled plus ttsEndpointUrl, ttsApiKey,
 * ttsModelName, ttsVoice) configures an OpenAI-compatible speech endpoint.
 * ttsFishAudio points the TTS endpoint at Fish Audio instead.
 * localVoiceEnabled and localVoicePath select a local voice clip by filename.
 */
public final class ExtraConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static ExtraConfig instance;

    /** Master switch for the chat override. */
    public boolean chatOverrideEnabled = false;
    /** OpenAI-compatible base URL. */
    public String chatEndpointUrl = "https://api.openai.com/v1/";
    /** Optional bearer token. */
    public String chatApiKey = "";
    /** Chat model name. */
    public String chatModelName = "gpt-4o-mini";

    /** Master switch for the TTS override. */
    public boolean ttsOverrideEnabled = false;
    /** Full TTS endpoint URL, e.g. ".../v1/audio/speech". */
    public String ttsEndpointUrl = "https://api.openai.com/v1/audio/speech";
    /** Optional bearer token. */
    public String ttsApiKey = "";
    /** TTS model name. */
    public String ttsModelName = "tts-1";
    /** TTS voice name. */
    public String ttsVoice = "alloy";

    /**
     * Fish Audio shortcut. When on, the TTS endpoint is Fish Audio's
     * cloud TTS endpoint ({@link #FISH_ENDPOINT}) instead of {@link #ttsEndpointUrl}.
     */
    public boolean ttsFishAudio = false;
    /** Fish Audio TTS endpoint used when {@link #ttsFishAudio} is on; the system property
     *  taldenia.fishEndpoint points it elsewhere, such as a stand-in on this machine. */
    public static final String FISH_ENDPOINT = System.getProperty("taldenia.fishEndpoint", "https://api.fish.audio/v1/tts");

    /** Local voice shortcut. When on, {@link #localVoicePath} selects a local voice clip by filename. */
    public boolean localVoiceEnabled = false;
    /** Selected local voice filename (e.g. "my_voice.mp3"). Blank = none. */
    public String localVoicePath = "";

    /** Host Mode switch. Off by default. */
    public boolean hostModeEnabled = false;

    /** Master switch for the boxed chat. */
    public boolean boxedChatEnabled = false;

    /** Whether the boxed chat is muffled. */
    public boolean boxedChatMuffled = false;

    /** Returns the shared config, loading it from disk on first access. */
    public static synchronized ExtraConfig get() {
        if (instance == null) {
            instance = read();
        }
        return instance;
    }

    /** Writes the current config to disk. */
    public static synchronized void save() {
        // Nothing is written before the first get(), so an untouched config never creates the
        // file.
        if (instance == null) {
            return;
        }
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException | RuntimeException e) {
            // Write failures are only logged, so the in-memory config stays in use even if the
            // file is stale.
            System.err.println("[Verity JE Extra] Could not write " + file + ": " + e);
        }
    }

    /**
     * Loads the config from disk, or builds a default one and writes it out. A missing file,
     * unreadable JSON, or JSON that parses to null all end in the defaults.
     */
    private static ExtraConfig read() {
        Path file = file();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Fields absent from the JSON keep no initializer value under Gson, so strings can
                // come back null; fillDefaults covers that.
                ExtraConfig loaded = GSON.fromJson(reader, ExtraConfig.class);
                if (loaded != null) {
                    loaded.fillDefaults();
                    return loaded;
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Verity JE Extra] Could not read " + file + ", using defaults: " + e);
            }
        }
        ExtraConfig fresh = new ExtraConfig();
        // Sets instance before save() because save() returns early while instance is null. Without
        // this the default file would never be written.
        instance = fresh;
        // Overwrites an unparseable file with defaults, so a broken config is replaced rather than
        // kept.
        save();
        return fresh;
    }

    /** Gson can leave absent string fields null, so backfill defaults after load. */
    private void fillDefaults() {
        if (chatEndpointUrl == null) chatEndpointUrl = "https://api.openai.com/v1/";
        if (chatApiKey == null) chatApiKey = "";
        if (chatModelName == null) chatModelName = "gpt-4o-mini";
        if (ttsEndpointUrl == null) ttsEndpointUrl = "https://api.openai.com/v1/audio/speech";
        if (ttsApiKey == null) ttsApiKey = "";
        if (ttsModelName == null) ttsModelName = "tts-1";
        if (ttsVoice == null) ttsVoice = "alloy";
        if (localVoicePath == null) localVoicePath = "";
    }

    private static Path file() {
        // Resolved against the working directory, so the file lands in the game's run folder.
        return Paths.get("config", "taldenia.json").toAbsolutePath();
    }

    /** Trimmed chat endpoint URL, or "" when unset. */
    public String trimmedChatEndpointUrl() {
        return chatEndpointUrl == null ? "" : chatEndpointUrl.trim();
    }

    /** Trimmed chat API key, or "" when unset. */
    public String trimmedChatApiKey() {
        return chatApiKey == null ? "" : chatApiKey.trim();
    }

    /** Trimmed chat model name, or "" when unset. */
    public String trimmedChatModelName() {
        return chatModelName == null ? "" : chatModelName.trim();
    }

    /** Trimmed TTS endpoint URL, or "" when unset. */
    public String trimmedTtsEndpointUrl() {
        return ttsEndpointUrl == null ? "" : ttsEndpointUrl.trim();
    }

    /** The TTS endpoint to actually send: the Fish Audio endpoint when the shortcut is
     *  on, otherwise the configured custom TTS endpoint. */
    public String effectiveTtsEndpoint() {
        // With the Fish Audio shortcut on, ttsEndpointUrl is ignored entirely, even if it is set.
        return ttsFishAudio ? FISH_ENDPOINT : trimmedTtsEndpointUrl();
    }

    /** Trimmed TTS API key, or "" when unset. */
    public String trimmedTtsApiKey() {
        return ttsApiKey == null ? "" : ttsApiKey.trim();
    }

    /** Trimmed TTS model name, or "" when unset. */
    public String trimmedTtsModelName() {
        return ttsModelName == null ? "" : ttsModelName.trim();
    }

    /** Trimmed TTS voice, or "" when unset. */
    public String trimmedTtsVoice() {
        return ttsVoice == null ? "" : ttsVoice.trim();
    }

    /** Trimmed local voice filename, or "" when unset. */
    public String trimmedLocalVoicePath() {
        return localVoicePath == null ? "" : localVoicePath.trim();
    }

    /** Replaces the configured chat and TTS API keys in the given text with "[REDACTED]". */
    public static String redactSecrets(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Calling this can trigger the first config load, including writing the default file.
        ExtraConfig config = get();
        String redacted = redactOne(text, config.chatApiKey);
        return redactOne(redacted, config.ttsApiKey);
    }

    private static String redactOne(String text, String secret) {
        if (secret == null) {
            return text;
        }
        // Keys are matched trimmed, so a key saved with stray spaces is still found in the text. A
        // blank key is skipped, because replacing "" would insert the marker between every
        // character.
        secret = secret.trim();
        if (secret.isEmpty()) {
            return text;
        }
        // Replaces every occurrence of the key, not only the first.
        return text.replace(secret, "[REDACTED]");
    }
}
