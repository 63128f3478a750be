// Stand-in for sherpa-onnx's OfflineTtsConfig: the model config given.
package com.k2fsa.sherpa.onnx;

public record OfflineTtsConfig(OfflineTtsModelConfig model) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the model is set; sherpa-onnx's builder also takes rule files.
     */
    public static final class Builder {
        private OfflineTtsModelConfig model;

        public Builder setModel(OfflineTtsModelConfig model) {
            this.model = model;
            return this;
        }

        public OfflineTtsConfig build() {
            return new OfflineTtsConfig(model);
        }
    }
}
