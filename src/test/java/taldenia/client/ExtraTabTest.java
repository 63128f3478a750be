/*
 * Tests the extra YACL tab added to Verity's config screen: its place after Verity's categories,
 * its five groups, how the chat override switch gates its fields, that saving writes ExtraConfig
 * to disk, and that ticking the Fish layout rebuilds the open screen. The helpers find tabs,
 * groups and options by their displayed names. A renamed label therefore fails in orElseThrow with
 * NoSuchElementException.
 */
package taldenia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import varmite.verity.VerityConfigUI;

import taldenia.ExtraConfig;

class ExtraTabTest {
    private static ConfigCategory lastTab(YACLScreen screen) {
        List<ConfigCategory> tabs = screen.config.categories();
        // The extra tab is expected to be appended, so it is the last category.
        return tabs.get(tabs.size() - 1);
    }

    private static OptionGroup group(YACLScreen screen, String name) {
        return lastTab(screen).groups().stream().filter(g -> g.name().getString().equals(name)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static <T> Option<T> option(OptionGroup group, String name) {
        // The cast is unchecked, so a T that doesn't match the option's value type is not caught
        // here.
        return (Option<T>) group.options().stream().filter(o -> o.name().getString().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void theTabComesLastWithItsFiveGroups() {
        YACLScreen screen = (YACLScreen) VerityConfigUI.createYACLScreen(null);
        assertEquals("Verity", screen.config.categories().get(0).name().getString());
        assertEquals("Verity JE Extra", lastTab(screen).name().getString());
        assertEquals(List.of("Chat", "Cloud Voice", "Offline Voice", "Verity Packed Away", "Multiplayer"),
                lastTab(screen).groups().stream().map(g -> g.name().getString()).toList());
    }

    @Test
    void theChatOverrideTogglesItsFieldsAndSavedFieldsLandInTheFile() throws Exception {
        // Starts with the override off, so the fields begin unavailable whatever earlier tests
        // left in the shared config.
        ExtraConfig.get().chatOverrideEnabled = false;
        YACLScreen screen = (YACLScreen) VerityConfigUI.createYACLScreen(null);
        OptionGroup chat = group(screen, "Chat");
        // Indices one to three, the options right after the override switch, are the fields it
        // gates.
        List<Option<?>> fields = chat.options().subList(1, 4);
        assertTrue(fields.stream().noneMatch(Option::available));
        option(chat, "Override Chat Endpoint").requestSet(true);
        assertTrue(fields.stream().allMatch(Option::available));
        option(chat, "Endpoint URL").requestSet("http://127.0.0.1:9/v1/");
        // Switching the override off again only disables the fields; the pending URL edit must
        // still be saved.
        option(chat, "Override Chat Endpoint").requestSet(false);
        assertTrue(fields.stream().noneMatch(Option::available));
        screen.saveChanges();
        assertTrue(Files.readString(Paths.get("config", "taldenia.json")).contains("\"chatEndpointUrl\": \"http://127.0.0.1:9/v1/\""));
    }

    @Test
    void tickingTheFishLayoutRebuildsTheOpenScreenOnTheLastTabKeepingUnsavedEdits() {
        // Both start off, so ticking the layout is a real change.
        ExtraConfig.get().ttsOverrideEnabled = false;
        ExtraConfig.get().ttsFishAudio = false;
        YACLScreen screen = (YACLScreen) VerityConfigUI.createYACLScreen(null);
        // The screen must be the current one for the rebuild to replace it; the replacement is
        // read back from Minecraft.getInstance().screen.
        Minecraft.getInstance().setScreen(screen);
        option(group(screen, "Cloud Voice"), "Override Cloud Voice").requestSet(true);
        option(group(screen, "Cloud Voice"), "TTS API Key").requestSet("typed-key");
        option(group(screen, "Cloud Voice"), "Use Fish.Audio Layout").requestSet(true);
        YACLScreen rebuilt = (YACLScreen) Minecraft.getInstance().screen;
        assertNotSame(screen, rebuilt);
        assertEquals(rebuilt.tabs().getTabs().size() - 1, rebuilt.tabs().selected());
        // In the Fish layout the group shows four options, and the key option is labelled API Key
        // rather than TTS API Key; the key typed before the rebuild must carry over.
        assertEquals(List.of("Override Cloud Voice", "API Key", "Model ID", "Use Fish.Audio Layout"),
                group(rebuilt, "Cloud Voice").options().stream().map(o -> o.name().getString()).toList());
        assertFalse(group(rebuilt, "Cloud Voice").options().stream().anyMatch(o -> !o.available()));
        assertEquals("typed-key", option(group(rebuilt, "Cloud Voice"), "API Key").value());
    }
}
