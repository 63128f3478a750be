/*
 * Tests that the woven LocalTTSBuilder.init() loads the user's voice model only when offline voice
 * is on and the trimmed path names an existing model with tokens.txt and an espeak-ng-data folder
 * beside it. In every other case the bundled model loads.
 */
package taldenia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import varmite.verity.entity.llm.builder.LocalTTSBuilder;

import taldenia.ExtraConfig;

class OfflineVoiceTest {
    @TempDir
    Path dir;

    /** The model Verity's CPU voice holds after the woven init(), once {@code change} is made. */
    private String loaded(Consumer<ExtraConfig> change) throws Exception {
        // The companions are recreated on every call, so a change that deletes one affects only
        // that call.
        Files.createDirectories(dir.resolve("espeak-ng-data"));
        Files.writeString(dir.resolve("tokens.txt"), "a 1");
        Files.write(dir.resolve("my_voice.onnx"), new byte[4]);
        ExtraConfig config = ExtraConfig.get();
        config.localVoiceEnabled = true;
        // Padded with spaces; the expected model path is the trimmed one.
        config.localVoicePath = " " + dir.resolve("my_voice.onnx") + " ";
        change.accept(config);
        LocalTTSBuilder.init();
        return LocalTTSBuilder.engine().getConfig().model().vits().model();
    }

    @Test
    void aModelWithItsCompanionsBecomesTheEngineElseTheBundledVoiceLoads() throws Exception {
        assertEquals(dir.resolve("my_voice.onnx").toString(), loaded(c -> { }));
        String bundled = LocalTTSBuilder.BUNDLED_MODEL;
        assertEquals(bundled, loaded(c -> c.localVoiceEnabled = false));
        assertEquals(bundled, loaded(c -> c.localVoicePath = "  "));
        assertEquals(bundled, loaded(c -> c.localVoicePath = dir.resolve("other.onnx").toString()));
        assertEquals(bundled, loaded(c -> dir.resolve("tokens.txt").toFile().delete()));
        assertEquals(bundled, loaded(c -> dir.resolve("espeak-ng-data").toFile().delete()));
    }
}
