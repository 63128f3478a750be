// Stand-in for sherpa-onnx's OfflineTtsModelConfig: the VITS model, threads and debug flag given.
package com.k2fsa.sherpa.onnx;

public record OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, int numThreads, boolean debug) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Lacks the provider setting of sherpa-onnx's builder, which defaults to cpu.
     */
    public static final class Builder {
        private OfflineTtsVitsModelConfig vits;
        private int numThreads = 1;
        private boolean debug;

        public Builder setVits(OfflineTtsVitsModelConfig vits) {
            this.vits = vits;
            return this;
        }

        public Builder setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public OfflineTtsModelConfig build() {
            return new OfflineTtsModelConfig(vits, numThreads, debug);
        }
    }
}
