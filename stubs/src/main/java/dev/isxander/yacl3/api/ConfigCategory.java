// Stand-in for YACL's ConfigCategory: one tab of groups.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record ConfigCategory(Component name, List<Component> tooltip, List<OptionGroup> groups) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Component name;
        private List<Component> tooltip = List.of();
        private final List<OptionGroup> groups = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder tooltip(Component... tooltip) {
            this.tooltip = List.of(tooltip);
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        /**
         * Builds with no check that a name was given; YACL's builder throws without one.
         */
        public ConfigCategory build() {
            return new ConfigCategory(name, tooltip, groups);
        }
    }
}
