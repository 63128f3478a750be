// Stand-in for sherpa-onnx's OfflineTtsVitsModelConfig: the model, tokens and data folder given.
package com.k2fsa.sherpa.onnx;

public record OfflineTtsVitsModelConfig(String model, String tokens, String dataDir) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Lacks sherpa-onnx's lexicon and its noise and length scale settings.
     */
    public static final class Builder {
        private String model = "";
        private String tokens = "";
        private String dataDir = "";

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setTokens(String tokens) {
            this.tokens = tokens;
            return this;
        }

        public Builder setDataDir(String dataDir) {
            this.dataDir = dataDir;
            return this;
        }

        public OfflineTtsVitsModelConfig build() {
            return new OfflineTtsVitsModelConfig(model, tokens, dataDir);
        }
    }
}
