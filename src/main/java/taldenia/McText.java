/*
 * Creates literal text Components for the mod's messages by calling Component's static factory
 * reflectively. The factory is resolved once when the class loads and reused by every lit call,
 * with the m_ spelling tried before the readable one.
 */
package taldenia;

import java.lang.reflect.Method;

import net.minecraft.network.chat.Component;

/** Builds literal Components through the SRG name (m_237113_), falling back to "literal". */
public final class McText {
    /**
     * This is resolved during static initialization, so if neither spelling exists, the
     * IllegalStateException fails class initialization and the first use of McText throws.
     */
    private static final Method LITERAL = resolveLiteral();

    private McText() {
    }

    public static Component lit(String text) {
        try {
            // The factory is static, so the receiver is null; reflective failures are rethrown as
            // IllegalStateException.
            return (Component) LITERAL.invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Verity JE Extra: could not create a Component", e);
        }
    }

    private static Method resolveLiteral() {
        for (String name : new String[]{"m_237113_", "literal"}) {
            try {
                return Component.class.getMethod(name, String.class);
            } catch (NoSuchMethodException ignored) {
                // try the next spelling
            }
        }
        throw new IllegalStateException("Verity JE Extra: Component.literal(String) not found");
    }
}
