package taldenia.core;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import taldenia.ExtraConfig;

/**
 * A user-supplied offline voice: a Piper-format VITS model from the local disk, loaded
 * through sherpa-onnx.
 *
 * <p>{@link #create} returns null whenever there is no usable voice, so callers can fall
 * back to the bundled one.
 */
public final class OfflineVoice {

    private OfflineVoice() {}

    /**
     * Loads the voice named in the config, or null when there is none to load: turned off,
     * no path given, the file or its companions not there, or loading it threw.
     */
    public static OfflineTts create() {
        ExtraConfig cfg = ExtraConfig.get();
        if (!cfg.localVoiceEnabled) {
            return null;
        }
        String given = cfg.trimmedLocalVoicePath();
        if (given.isEmpty()) {
            return null;
        }
        Path model = Paths.get(given);
        if (!Files.isRegularFile(model)) {
            warn("model file not found: " + model);
            return null;
        }
        // The absolute form makes a bare file name resolve to the working folder instead of having
        // no parent.
        Path dir = model.toAbsolutePath().getParent();
        if (dir == null) {
            warn("could not resolve the folder holding " + model);
            return null;
        }
        /* The model's tokens and the eSpeak phoneme data are expected beside the model. */
        Path tokens = dir.resolve("tokens.txt");
        Path espeak = dir.resolve("espeak-ng-data");
        // Both companions are checked before loading so a missing one gives a clear message rather
        // than a native failure.
        if (!Files.isRegularFile(tokens) || !Files.isDirectory(espeak)) {
            warn("expected tokens.txt and espeak-ng-data/ next to the model in " + dir);
            return null;
        }
        try {
            OfflineTtsVitsModelConfig vits = OfflineTtsVitsModelConfig.builder()
                    .setModel(model.toAbsolutePath().toString())
                    .setTokens(tokens.toString())
                    .setDataDir(espeak.toString())
                    .build();
            OfflineTtsModelConfig modelConfig = OfflineTtsModelConfig.builder()
                    .setVits(vits)
                    .setNumThreads(Math.max(1, Runtime.getRuntime().availableProcessors() / 2))
                    .setDebug(false)
                    .build();
            OfflineTts tts = new OfflineTts(OfflineTtsConfig.builder().setModel(modelConfig).build());
            System.out.println("[Verity JE Extra] Offline voice loaded from " + model);
            return tts;
        } catch (Throwable t) {
            warn("could not load the custom voice, falling back to the bundled one: " + t);
            return null;
        }
    }

    private static void warn(String line) {
        System.err.println("[Verity JE Extra] Offline voice: " + line);
    }
}
