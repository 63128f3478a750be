// Stand-in for Verity's settings screen: Verity's own category, then Builder.build(), then the
// YACL screen.
package varmite.verity;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VerityConfigUI {
    private VerityConfigUI() {}

    public static Screen createYACLScreen(Screen parent) {
        YetAnotherConfigLib.Builder builder = YetAnotherConfigLib.createBuilder()
                .title(Component.literal("Verity"))
                .category(ConfigCategory.createBuilder()
                        .name(Component.literal("Verity"))
                        .group(OptionGroup.createBuilder()
                                .name(Component.literal("General"))
                                .option(text("Custom Name", VerityConfig.VERITY_CUSTOM_NAME.get(), VerityConfig.VERITY_CUSTOM_NAME::get, VerityConfig.VERITY_CUSTOM_NAME::set))
                                .option(text("AI Endpoint", "", VerityConfig.AI_ENDPOINT::get, VerityConfig.AI_ENDPOINT::set))
                                .build())
                        .build());
        return builder.build().generateScreen(parent);
    }

    private static Option<String> text(String name, String initial, java.util.function.Supplier<String> getter,
                                       java.util.function.Consumer<String> setter) {
        return Option.<String>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(name)))
                .binding(initial, getter, setter)
                .controller(StringControllerBuilder::create)
                .build();
    }
}
