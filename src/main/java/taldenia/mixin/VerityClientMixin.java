/*
 * Adds the category from ExtraTab.build() to the YACL screen that VerityConfigUI builds, by
 * intercepting the builder's final build() call. There are two redirects, one for the one-argument
 * and one for the two-argument createYACLScreen signature. require = 0 lets either target be
 * absent without failing the mixin.
 */
package taldenia.mixin;

import dev.isxander.yacl3.api.YetAnotherConfigLib;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import taldenia.client.ExtraTab;

@Mixin(targets = "varmite.verity.VerityConfigUI", remap = false)
public class VerityClientMixin {
    @Redirect(
        method = "createYACLScreen(Lnet/minecraft/client/gui/screens/Screen;)Lnet/minecraft/client/gui/screens/Screen;",
        at = @At(value = "INVOKE", target = "Ldev/isxander/yacl3/api/YetAnotherConfigLib$Builder;build()Ldev/isxander/yacl3/api/YetAnotherConfigLib;"),
        require = 0,
        remap = false
    )
    private static YetAnotherConfigLib taldenia$addTabLegacy(YetAnotherConfigLib.Builder instance) {
        // The extra category is added just before build, so it comes after every category the
        // original code already put on the builder.
        return instance.category(ExtraTab.build()).build();
    }

    @Redirect(
        method = "createYACLScreen(Lnet/minecraft/client/gui/screens/Screen;Z)Lnet/minecraft/client/gui/screens/Screen;",
        at = @At(value = "INVOKE", target = "Ldev/isxander/yacl3/api/YetAnotherConfigLib$Builder;build()Ldev/isxander/yacl3/api/YetAnotherConfigLib;"),
        require = 0,
        remap = false
    )
    private static YetAnotherConfigLib taldenia$addTab(YetAnotherConfigLib.Builder instance) {
        // Same as the one-argument variant; the boolean parameter of this createYACLScreen
        // signature does not affect the added tab.
        return instance.category(ExtraTab.build()).build();
    }
}
