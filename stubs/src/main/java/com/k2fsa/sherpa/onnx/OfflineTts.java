// Stand-in for sherpa-onnx's OfflineTts: a plain stand-in that keeps its config, so a caller can
// say which model it loaded; it synthesises nothing.
package com.k2fsa.sherpa.onnx;

public class OfflineTts {
    private final OfflineTtsConfig config;

    public OfflineTts(OfflineTtsConfig config) {
        this.config = config;
    }

    public OfflineTtsConfig getConfig() {
        return config;
    }
}
