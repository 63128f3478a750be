/*
 * Tests ExtraConfig's load-or-create behaviour and its secret redaction, working through the
 * static singleton and the config/taldenia.json file on disk. Each test first calls resetConfig,
 * so the next ExtraConfig.get() reloads from whatever file the test arranged. Other test classes
 * reuse resetConfig and assertFileHoldsDefaults for the same setup and check.
 */
package taldenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ExtraConfigTest {
    static final Path FILE = Paths.get("config", "taldenia.json");

    /** Forgets the loaded config and leaves {@code json} (or no file, for null) on disk. */
    static void resetConfig(String json) throws Exception {
        // Clearing the private static field by reflection makes the next ExtraConfig.get() read
        // the file again, instead of returning the instance an earlier test loaded.
        Field instance = ExtraConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Files.deleteIfExists(FILE);
        if (json != null) {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, json);
        }
    }

    /**
     * Compares parsed JSON trees rather than text, so whitespace and field order in the written
     * file don't matter; a freshly constructed ExtraConfig supplies the expected defaults.
     */
    static void assertFileHoldsDefaults() throws Exception {
        assertEquals(new Gson().toJsonTree(new ExtraConfig()), JsonParser.parseString(Files.readString(FILE)));
    }

    @Test
    void withoutAFileTheDefaultsAreWritten() throws Exception {
        resetConfig(null);
        assertEquals("gpt-4o-mini", ExtraConfig.get().chatModelName);
        assertFileHoldsDefaults();
    }

    @Test
    void missingFieldsComeBackAsDefaults() throws Exception {
        // ttsVoice is explicitly null here, and the test expects it to come back as its default,
        // the same as the absent fields.
        resetConfig("{\"chatOverrideEnabled\": true, \"ttsVoice\": null}");
        ExtraConfig config = ExtraConfig.get();
        assertTrue(config.chatOverrideEnabled);
        assertEquals("https://api.openai.com/v1/", config.chatEndpointUrl);
        assertEquals("alloy", config.ttsVoice);
        assertEquals("", config.localVoicePath);
    }

    @Test
    void unreadableJsonIsReplacedByDefaults() throws Exception {
        resetConfig("{ this is not json");
        assertEquals("tts-1", ExtraConfig.get().ttsModelName);
        assertFileHoldsDefaults();
    }

    @Test
    void redactSecretsHidesBothKeysEverywhereAndSkipsBlankKeys() throws Exception {
        resetConfig(null);
        ExtraConfig config = ExtraConfig.get();
        // The chat key is padded with spaces, yet the bare text is redacted, so the expected match
        // uses the trimmed key.
        config.chatApiKey = "  sk-chat ";
        config.ttsApiKey = "tts-key";
        assertEquals("a [REDACTED] b [REDACTED] c [REDACTED]", ExtraConfig.redactSecrets("a sk-chat b sk-chat c tts-key"));
        // With both keys blank, the text must pass through unchanged.
        config.chatApiKey = "   ";
        config.ttsApiKey = "";
        assertEquals("nothing to hide", ExtraConfig.redactSecrets("nothing to hide"));
    }
}
