/*
 * Builds the YACL config category for this addon, with one option group for each feature, all
 * bound to fields of the single ExtraConfig instance fetched at build time. Every setter writes
 * the field and calls ExtraConfig.save() right away, so a value is persisted as soon as YACL
 * applies it. Master tick boxes change their dependents' availability through listeners, but each
 * option's starting availability is read from the config only when it is built. The Cloud Voice
 * group takes one of two layouts from ttsFishAudio, and ticking the layout switch rebuilds
 * Verity's whole screen. openDirectly sets a flag that ClientEvents reads on the next screen init
 * to land on the last tab.
 */
package taldenia.client;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.isxander.yacl3.gui.YACLScreen;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

import varmite.verity.VerityConfigUI;

import taldenia.ExtraConfig;
import taldenia.McClient;
import taldenia.McText;

/**
 * Builds the "Verity JE Extra" config category with YACL — a proper tab in Verity's
 * config window instead of a custom full screen. The endpoint sections are dependent
 * options that only become editable while their Override toggle is on.
 */
public final class ExtraTab {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private ExtraTab() {}

    /**
     * Set when the config screen is opened via the mod list instead of from Verity's
     * settings. On the next screen init we switch to the last tab.
     */
    static volatile boolean selectLastTabOnNextScreen = false;

    /** Open Verity's main config screen and focus our tab from the mod-list entry. */
    public static Screen openDirectly(Screen parent) {
        Screen main = VerityConfigUI.createYACLScreen(parent);
        // The flag is set only after the screen exists, and ClientEvents.onScreenInit clears it on
        // the next ScreenEvent.Init.Post before selecting the last tab. It is volatile, so that
        // handler sees the write without other synchronization.
        selectLastTabOnNextScreen = true;
        return main;
    }

    // Formatting codes for the voice file button text.
    private static final String GRAY = "§7";     // placeholder
    /**
     * These prefixes go only on the placeholder label shown when no voice file is set. A chosen
     * file is shown by its file name instead.
     */
    private static final String ITALIC = "§o";   // italic for info notes

    /**
     * Reads ExtraConfig.get() once and passes that instance to every group, so each binding edits
     * and saves the same object. The groups are added in display order. Each call builds fresh
     * options whose availability and labels come from the config as it is now, which is why a
     * layout change rebuilds the screen instead of patching options.
     */
    public static ConfigCategory build() {
        ExtraConfig cfg = ExtraConfig.get();

        return ConfigCategory.createBuilder()
                .name(McText.lit("Verity JE Extra"))
                .tooltip(McText.lit(
                        "Override Verity's chat, cloud voice and offline voice endpoints."))
                .group(chatGroup(cfg))
                .group(speechGroup(cfg))
                .group(offlineVoiceGroup(cfg))
                .group(boxedVerityGroup(cfg))
                .group(multiplayerGroup(cfg))
                .build();
    }

    // ── Chat ─────────────────────────────────────────────────────────────────
    private static OptionGroup chatGroup(ExtraConfig cfg) {
        // Dependent fields are defined first so the switch can reference them.
        Option<String> urlOption = text("Endpoint URL",
                describe("Base URL of any OpenAI-compatible chat completions API.", "",
                        "Example: https://api.openai.com/v1/"),
                "https://api.openai.com/v1/", () -> cfg.chatEndpointUrl, v -> cfg.chatEndpointUrl = v, cfg.chatOverrideEnabled);

        // Like the URL field, this starts available only if chatOverrideEnabled was already true
        // when the category was built. After that, the override's listener controls it.
        Option<String> keyOption = text("API Key",
                describe("Sent as a Bearer token. Leave blank if your endpoint doesn't need one."),
                "", () -> cfg.chatApiKey, v -> cfg.chatApiKey = v, cfg.chatOverrideEnabled);

        Option<String> modelOption = text("Model Name",
                describe("Example: gpt-4o-mini"),
                "gpt-4o-mini", () -> cfg.chatModelName, v -> cfg.chatModelName = v, cfg.chatOverrideEnabled);

        // Built last because its dependents list must hold the three field options already
        // created. Ticking it calls setAvailable on URL, key and model together.
        Option<Boolean> overrideOption = tickBox("Override Chat Endpoint",
                describe("Point Verity's chat at any OpenAI-compatible endpoint you choose.", "",
                "Verity's own \"AI Provider\" setting only offers a fixed list of",
                "providers, and hardcodes the real endpoint for most of them —",
                "this bypasses that and always uses the values below instead."),
                () -> cfg.chatOverrideEnabled, v -> cfg.chatOverrideEnabled = v, List.of(urlOption, keyOption, modelOption));

        // The override goes first in the group so the toggle sits above the fields it unlocks.
        return OptionGroup.createBuilder()
                .name(McText.lit("Chat"))
                .description(OptionDescription.of(
                        McText.lit("Send Verity's chat requests to any OpenAI-compatible endpoint.")))
                .option(overrideOption)
                .option(urlOption)
                .option(keyOption)
                .option(modelOption)
                .build();
    }

    // ── Cloud Voice ──────────────────────────────────────────────────────────
    /**
     * Branches on {@link ExtraConfig#ttsFishAudio}, which only changes when the user
     * ticks the layout switch. Everything rebuilt here is bound to the live config
     * object, so nothing is lost if this is called while the config screen is open.
     *
     * <p>Endpoint and engine model have no fields in fish.audio mode.
     */
    private static OptionGroup speechGroup(ExtraConfig cfg) {
        // The branch is evaluated only while building, so switching layout has no effect on an
        // open screen until the layout switch's listener rebuilds it.
        return cfg.ttsFishAudio ? fishVoiceGroup(cfg) : openAiVoiceGroup(cfg);
    }

    /**
     * Both layouts bind the same ttsApiKey and ttsVoice fields, so these values carry across a
     * layout switch. For example, "alloy" typed as TTS Voice in the OpenAI layout shows up here as
     * the Model ID. ttsEndpointUrl and ttsModelName keep their stored values but have no field in
     * this layout.
     */
    private static OptionGroup fishVoiceGroup(ExtraConfig cfg) {
        Option<String> keyOption = text("API Key",
                describe("Your fish.audio API key, sent as a Bearer token.", "",
                        "Create one under the API keys section of your fish.audio account."),
                "", () -> cfg.ttsApiKey, v -> cfg.ttsApiKey = v, cfg.ttsOverrideEnabled);

        // What goes in "reference_id" is not a voice name. It is the model ID on the
        // voice's page: fish.audio calls a cloned voice a model, and that ID is how
        // you point the API at it.
        Option<String> voiceOption = text("Model ID",
                describe("The voice's model ID on fish.audio, sent as 'reference_id'.", "",
                        "Open the voice's page on fish.audio and copy the ID from its URL.",
                        "A voice you cloned yourself goes here just the same.", "",
                        "Left blank, fish.audio falls back to its own default voice."),
                "", () -> cfg.ttsVoice, v -> cfg.ttsVoice = v, cfg.ttsOverrideEnabled);

        // The layout switch is itself a dependent of the override below, so it greys out together
        // with the key and voice fields.
        Option<Boolean> fishOption = layoutSwitch(
                describe("On: Cloud Voice is just an API key and a voice Model ID.", "",
                        "The endpoint is set to fish.audio automatically, and the engine",
                        "model is left to them, so this keeps using whatever they currently",
                        "consider standard without needing a mod update.", "",
                        "Turn this off to go back to the full endpoint/key/model/voice",
                        "layout for OpenAI, Groq, Kokoro and anything OpenAI-compatible."),
                cfg);

        // This layout has only three dependents because there is no URL or model field to unlock.
        Option<Boolean> overrideOption = tickBox("Override Cloud Voice",
                describe("Send Verity's cloud voice to fish.audio instead of Verity's own.", "",
                        "Takes over whichever TTS Provider Verity is set to, so there is no",
                        "need to change that setting. Only Verity's own \"Use TTS\" still",
                        "has to be on, since that switches speech off entirely."),
                () -> cfg.ttsOverrideEnabled, v -> cfg.ttsOverrideEnabled = v,
                List.of(keyOption, voiceOption, fishOption));

        return OptionGroup.createBuilder()
                .name(McText.lit("Cloud Voice"))
                .description(OptionDescription.of(
                        McText.lit("Send Verity's cloud voice requests to fish.audio. " +
                                "Endpoint and engine model are automatic.")))
                .option(overrideOption)
                .option(keyOption)
                .option(voiceOption)
                .option(fishOption)
                .build();
    }

    /**
     * Same dependency pattern as the chat group: four fields bound to the tts* config values, each
     * available only while ttsOverrideEnabled is true.
     */
    private static OptionGroup openAiVoiceGroup(ExtraConfig cfg) {
        Option<String> urlOption = text("TTS Endpoint URL",
                describe("Full URL of an OpenAI-compatible text-to-speech endpoint.", "",
                        "Example: https://api.openai.com/v1/audio/speech"),
                "https://api.openai.com/v1/audio/speech", () -> cfg.ttsEndpointUrl, v -> cfg.ttsEndpointUrl = v, cfg.ttsOverrideEnabled);

        Option<String> keyOption = text("TTS API Key",
                describe("Sent as a Bearer token. Leave blank if your endpoint doesn't need one."),
                "", () -> cfg.ttsApiKey, v -> cfg.ttsApiKey = v, cfg.ttsOverrideEnabled);

        Option<String> modelOption = text("TTS Model",
                describe("The model name. Example: tts-1"),
                "tts-1", () -> cfg.ttsModelName, v -> cfg.ttsModelName = v, cfg.ttsOverrideEnabled);

        Option<String> voiceOption = text("TTS Voice",
                describe("The voice name. Example: alloy"),
                "alloy", () -> cfg.ttsVoice, v -> cfg.ttsVoice = v, cfg.ttsOverrideEnabled);

        // The same switch as in the fish layout, with a different description. Ticking it stores
        // true and rebuilds the screen into fishVoiceGroup.
        Option<Boolean> fishOption = layoutSwitch(
                describe("Switch this group to fish.audio: just an API key and a voice",
                        "Model ID, with the endpoint and engine model picked automatically.", "",
                        "fish.audio does not speak the OpenAI TTS format, so the four fields",
                        "above do not apply to it and are replaced rather than reused."),
                cfg);

        // All five options in the group, including the layout switch, follow this toggle.
        Option<Boolean> overrideOption = tickBox("Override Cloud Voice",
                describe("Point Verity's cloud voice at a TTS endpoint of your own.", "",
                        "Verity's own Cloud Voice options hardcode Groq's endpoint, or (for",
                        "Kokoro) skip authentication entirely — this bypasses both and always",
                        "sends the values below with a Bearer key instead.", "",
                        "Takes over whichever TTS Provider Verity is set to, so there is no",
                        "need to change that setting. Only Verity's own \"Use TTS\" still",
                        "has to be on, since that switches speech off entirely."),
                () -> cfg.ttsOverrideEnabled, v -> cfg.ttsOverrideEnabled = v,
                List.of(urlOption, keyOption, modelOption, voiceOption, fishOption));

        return OptionGroup.createBuilder()
                .name(McText.lit("Cloud Voice"))
                .description(OptionDescription.of(
                        McText.lit("Send Verity's cloud voice requests to any OpenAI-compatible TTS endpoint.")))
                .option(overrideOption)
                .option(urlOption)
                .option(keyOption)
                .option(modelOption)
                .option(voiceOption)
                .option(fishOption)
                .build();
    }

    // ── Offline Voice ────────────────────────────────────────────────────────

    private static OptionGroup offlineVoiceGroup(ExtraConfig cfg) {
        // An empty trimmed path means no file is chosen and selects the placeholder label.
        // Otherwise only the last path element is shown; for example, "/voices/my-voice.onnx"
        // displays as "my-voice.onnx", while the full path appears in the description.
        String path = cfg.trimmedLocalVoicePath();
        Component value = path.isEmpty()
                ? McText.lit(GRAY + ITALIC + "Import .onnx...")
                : McText.lit("§f" + fileName(path));
        // Like the endpoint fields in the chat/cloud groups, this stays visible but
        // unreachable until its own toggle is on. The list hides nothing: a disabled
        // button reads as "not available right now", an absent one looks like a bug.
        ButtonOption voicePathOption = ButtonOption.createBuilder()
                .name(McText.lit("Voice Model File"))
                .text(value)
                .description(describe(
                        "Full path to a sherpa-onnx Piper voice (.onnx).", "",
                        "tokens.txt and espeak-ng-data/ must sit in the same folder —",
                        "that is how the vits-piper voice archives are already laid out.",
                        "VITS/Piper models only; Kokoro and Kitten models will not load.", "",
                        path.isEmpty() ? "Currently: (none selected)" : "Currently: " + path))
                .action((screen, option) -> pickOnnxFile(cfg))
                .available(cfg.localVoiceEnabled)
                .build();

        // The button is this toggle's only dependent, so ticking it enables the file picker
        // straight away.
        Option<Boolean> voiceOverrideOption = tickBox("Use A Custom Offline Voice",
                describe("Replace the voice Verity's built-in CPU engine uses.", "",
                        "Still fully offline and still on your CPU — this only swaps which",
                        "model file loads. Requires 'Use Local TTS' on in Verity's settings.",
                        "If the files are missing, Verity's bundled voice loads instead."),
                () -> cfg.localVoiceEnabled, v -> cfg.localVoiceEnabled = v,
                List.of(voicePathOption));

        // The toggle comes first and the picker button second, matching the other groups.
        return OptionGroup.createBuilder()
                .name(McText.lit("Offline Voice"))
                .description(OptionDescription.of(
                        McText.lit("Swaps the model behind Verity's own CPU speech engine. No server, no key.")))
                .option(voiceOverrideOption)
                .option(voicePathOption)
                .build();
    }

    /**
     * One-file native picker, filtered to .onnx and starting from the saved path.
     * The choice is saved only if the dialog was not cancelled.
     */
    private static void pickOnnxFile(ExtraConfig cfg) {
        // The stack frame owns the filter string and pointer buffer, and both are released when
        // the try block ends. That happens only after the blocking dialog call has returned, so
        // the native side never reads freed memory.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Room for exactly one filter pattern.
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.onnx"));
            // Flip sets the limit to the one pattern written and the position back to zero, so the
            // native call sees a buffer of exactly one entry.
            filters.flip();
            // Blocks until the dialog closes. It starts at the saved path, and the final false
            // asks for a single file rather than a multiple selection.
            String chosen = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select a Piper voice (.onnx)", cfg.trimmedLocalVoicePath(), filters,
                    "Piper voice (*.onnx)", false);
            // A cancelled dialog returns null, which leaves the stored path untouched. A chosen
            // path is stored as returned and saved at once.
            if (chosen != null) {
                cfg.localVoicePath = chosen;
                ExtraConfig.save();
            }
        }
    }

    /**
     * Turns a stored path into a short display label without ever failing the build.
     */
    private static String fileName(String path) {
        // Paths.get can throw InvalidPathException, a RuntimeException, for a string the default
        // file system rejects. In that case the raw string is shown instead.
        try {
            Path name = Paths.get(path).getFileName();
            // getFileName is null for a root such as "/", so the whole path is returned in that
            // case too.
            return name != null ? name.toString() : path;
        } catch (RuntimeException ignored) {
            return path;
        }
    }

    // ── Option helpers ───────────────────────────────────────────────────────

    private static Option<String> text(String name, OptionDescription description, String initial,
                                       Supplier<String> getter, Consumer<String> setter,
                                       boolean available) {
        // The initial value is YACL's default for reset. The setter is wrapped so that each
        // applied value is saved straight away, and availability is fixed here until a master
        // listener changes it.
        return Option.<String>createBuilder()
                .name(McText.lit(name))
                .description(description)
                .binding(initial, getter, v -> { setter.accept(v); ExtraConfig.save(); })
                .controller(StringControllerBuilder::create)
                .available(available)
                .build();
    }

    /** The Cloud Voice layout switch. It reshapes the group's fields, so ticking it
        rebuilds the config screen instead of leaving a stale layout behind. */
    private static Option<Boolean> layoutSwitch(OptionDescription description, ExtraConfig cfg) {
        // The binding uses the same save-on-apply wrapper as the other options. The listener below
        // also reacts to a pending tick before any apply happens.
        return Option.<Boolean>createBuilder()
                .name(McText.lit("Use Fish.Audio Layout"))
                .description(description)
                .binding(false, () -> cfg.ttsFishAudio,
                        v -> { cfg.ttsFishAudio = v; ExtraConfig.save(); })
                .controller(TickBoxControllerBuilder::create)
                .listener((option, ticked) -> {
                    // Nothing happens when the reported value already matches the stored one. A
                    // rebuilt screen whose switch shows the saved value therefore does not start
                    // another rebuild.
                    if (ticked != null && ticked != cfg.ttsFishAudio) {
                        // The new value is stored before rebuilding, because speechGroup reads
                        // cfg.ttsFishAudio to choose which layout to build.
                        cfg.ttsFishAudio = ticked;
                        ExtraConfig.save();
                        // After this call, the old options, this listener's own option included,
                        // belong to a screen that is no longer shown.
                        reopenConfigScreen();
                    }
                })
                // Only meaningful while the Cloud Voice override is on.
                .available(cfg.ttsOverrideEnabled)
                .build();
    }

    /** Rebuild Verity's main screen around the fresh layout and put the tab back. */
    private static void reopenConfigScreen() {
        // Any RuntimeException or LinkageError during the rebuild is logged, and the current
        // screen stays as it was.
        try {
            Screen current = McClient.currentScreen();
            // With no screen open there is nothing to rebuild, and the layout change is already
            // saved.
            if (current == null) return;
            // The rebuilt screen reads the stored config, so edits not saved yet are saved first,
            // as Save Changes does, instead of being dropped with the old screen.
            if (current instanceof YACLScreen yacl) {
                // applyValue pushes each option's pending value through its binding, which for
                // this tab writes the field and saves. saveFunction then persists the rest of the
                // config. This order keeps edits that were not saved yet from being lost with the
                // old screen.
                yacl.config.categories().forEach(c -> c.groups().forEach(g -> g.options().forEach(Option::applyValue)));
                yacl.config.saveFunction().run();
            }
            // Keep whatever screen the config was opened from, if there is one.
            Object parent = McClient.readField(current, "parent");
            Screen rebuilt = VerityConfigUI.createYACLScreen(
                    parent instanceof Screen s ? s : current);
            McClient.setScreen(rebuilt);
            // The rebuilt screen is then moved to the last tab, the same tab openDirectly selects
            // through ClientEvents.
            McClient.selectLastTab(rebuilt);
        } catch (RuntimeException | LinkageError e) {
            // The failure is written to standard error with a fixed prefix, and the user keeps the
            // screen they were on.
            System.err.println("[Verity JE Extra] Could not rebuild the config screen: " + e);
        }
    }

    // ── Packed-away Verity ───────────────────────────────────────────────────

    private static OptionGroup boxedVerityGroup(ExtraConfig cfg) {
        // Muffle is only available while talking to him in hand is on.
        Option<Boolean> muffleOption = tickBoxSetting("Muffle Verity In Inventory",
                describe("Also talk to him when he is packed away somewhere in your inventory",
                        "or hotbar, not held in either hand, with his voice muffled to match.", "",
                        "Only affects audio this addon generates itself (Chat and Cloud",
                        "Voice above). If Verity is speaking through his own native voice",
                        "instead, this has nothing to muffle it with."),
                () -> cfg.boxedChatMuffled, v -> cfg.boxedChatMuffled = v,
                cfg.boxedChatEnabled);

        // The muffle option is this toggle's only dependent. Its starting availability comes from
        // boxedChatEnabled at build time, and after that it follows this toggle.
        Option<Boolean> enableOption = tickBox("Talk To Verity In Hand",
                describe("Talk to Verity while he is packed away in your hand, not just while",
                        "he is spawned in the world.", "",
                        "With this on, chatting works as usual whenever his box is in either",
                        "hand: the item selected in your hotbar, or your off hand. Everything",
                        "else about how he replies is unchanged: same keyword, same voice,",
                        "same settings.", "",
                        "Off by default, so nothing changes until you turn it on."),
                () -> cfg.boxedChatEnabled, v -> cfg.boxedChatEnabled = v, List.of(muffleOption));

        // The enable toggle is placed above the muffle option it controls.
        return OptionGroup.createBuilder()
                .name(McText.lit("Verity Packed Away"))
                .description(OptionDescription.of(
                        McText.lit("Talk to Verity even while he is not spawned in the world.")))
                .option(enableOption)
                .option(muffleOption)
                .build();
    }

    // ── Multiplayer ──────────────────────────────────────────────────────────

    private static OptionGroup multiplayerGroup(ExtraConfig cfg) {
        // Always available, independent of the other toggles.
        Option<Boolean> option = tickBoxSetting("Host Mode",
                describe("Speak once for everyone, instead of once per player.", "",
                        "Without this, every player near Verity generates his line on their",
                        "own machine, so a line spoken to three people is paid for three",
                        "times and comes back sounding slightly different each time.", "",
                        "With this on, whoever is hosting the world generates each line and",
                        "sends the audio to everyone nearby, so it costs one request and",
                        "everybody hears the same take.", "",
                        "Turn this on only on the machine hosting the world. It also needs",
                        "Override Cloud Voice on, since that is what produces the audio.", "",
                        "Your API key is never sent to anyone. Only the endpoint, model and",
                        "voice are shared, and only the host ever contacts the provider.", "",
                        "Players without this addon are unaffected and carry on as usual.",
                        "Takes effect when players next join."),
                () -> cfg.hostModeEnabled, v -> cfg.hostModeEnabled = v,
                true);

        // This group holds a single option, which no master toggle controls.
        return OptionGroup.createBuilder()
                .name(McText.lit("Multiplayer"))
                .description(OptionDescription.of(
                        McText.lit("Share one generation of each line with everyone on the world.")))
                .option(option)
                .build();
    }

    /**
     * A plain setting tick box with no listener. Its availability is fixed at build time unless a
     * master toggle's listener changes it later.
     */
    private static Option<Boolean> tickBoxSetting(String name, OptionDescription description,
                                                  Supplier<Boolean> getter, Consumer<Boolean> setter,
                                                  boolean available) {
        return Option.<Boolean>createBuilder()
                .name(McText.lit(name))
                .description(description)
                .binding(false, getter, v -> { setter.accept(v); ExtraConfig.save(); })
                .controller(TickBoxControllerBuilder::create)
                .available(available)
                .build();
    }

    /** A master/override checkbox; its listener makes the dependent options
        available or unavailable to match its value. */
    private static Option<Boolean> tickBox(String name, OptionDescription description,
                                           Supplier<Boolean> getter, Consumer<Boolean> setter,
                                           List<Option<?>> dependents) {
        // As the pending value changes, the listener calls setAvailable with it on every
        // dependent, before anything is applied or saved. Dependents therefore unlock or grey out
        // at once, and the order of the list does not matter.
        return Option.<Boolean>createBuilder()
                .name(McText.lit(name))
                .description(description)
                .binding(false, getter, v -> { setter.accept(v); ExtraConfig.save(); })
                .controller(TickBoxControllerBuilder::create)
                .listener((option, ticked) -> dependents.forEach(o -> o.setAvailable(ticked)))
                // No available() here: a master toggle is always selectable, so greying
                // it out would make it impossible to re-enable.
                .build();
    }

    /**
     * Wraps each string as a literal component. The array keeps the argument count and order, so
     * describe("a", "b") gives a two-line description with "a" first.
     */
    private static OptionDescription describe(String... lines) {
        Component[] components = new Component[lines.length];
        for (int i = 0; i < lines.length; i++) {
            components[i] = McText.lit(lines[i]);
        }
        return OptionDescription.of(components);
    }
}
