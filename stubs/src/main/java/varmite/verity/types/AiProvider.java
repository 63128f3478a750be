// Stand-in for Verity's AI provider choice.
package varmite.verity.types;

public enum AiProvider {
    OPENAI, GROQ
}
