// Stand-in for Verity's own settings. Its default provider names no outside address: until the
// player sets one in Verity's settings, Verity's own chat reaches nobody.
package varmite.verity;

import java.util.concurrent.atomic.AtomicReference;

import varmite.verity.types.AiProvider;

public final class VerityConfig {
    public static final AtomicReference<String> VERITY_CUSTOM_NAME = new AtomicReference<>("Verity");
    public static final AtomicReference<AiProvider> AI_PROVIDER = new AtomicReference<>(AiProvider.GROQ);
    public static final AtomicReference<String> AI_ENDPOINT = new AtomicReference<>("");
    public static final AtomicReference<String> AI_API_KEY = new AtomicReference<>("");
    public static final AtomicReference<String> AI_MODEL = new AtomicReference<>("");

    private VerityConfig() {}
}
