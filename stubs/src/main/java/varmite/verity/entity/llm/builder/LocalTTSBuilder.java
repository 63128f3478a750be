// Stand-in for Verity's CPU voice: init() loads Verity's bundled voice into ttsEngine.
package varmite.verity.entity.llm.builder;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

public final class LocalTTSBuilder {
    public static final String BUNDLED_MODEL = "verity/voices/verity-bundled.onnx";
    private static OfflineTts ttsEngine;

    private LocalTTSBuilder() {}

    public static void init() {
        ttsEngine = new OfflineTts(OfflineTtsConfig.builder().setModel(OfflineTtsModelConfig.builder()
                .setVits(OfflineTtsVitsModelConfig.builder().setModel(BUNDLED_MODEL)
                        .setTokens("verity/voices/tokens.txt").setDataDir("verity/voices/espeak-ng-data").build())
                .build()).build());
    }

    public static OfflineTts engine() {
        return ttsEngine;
    }
}
