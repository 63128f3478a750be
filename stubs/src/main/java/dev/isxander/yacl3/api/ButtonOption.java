// Stand-in for YACL's ButtonOption: an option whose value is an action run when pressed.
package dev.isxander.yacl3.api;

import java.util.List;
import java.util.function.BiConsumer;

import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.network.chat.Component;

public interface ButtonOption extends Option<BiConsumer<YACLScreen, ButtonOption>> {
    Component text();

    static Builder createBuilder() {
        return new Builder();
    }

    final class Builder {
        private Component name;
        private Component text;
        private OptionDescription description;
        private BiConsumer<YACLScreen, ButtonOption> action;
        private boolean available = true;

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder text(Component text) {
            this.text = text;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) {
            this.action = action;
            return this;
        }

        public Builder available(boolean available) {
            this.available = available;
            return this;
        }

        /**
         * Builds without checking name or action; YACL's builder rejects either when missing.
         */
        public ButtonOption build() {
            return new Button(this);
        }
    }

    final class Button extends Option.Impl<BiConsumer<YACLScreen, ButtonOption>> implements ButtonOption {
        private final Component text;

        private Button(ButtonOption.Builder b) {
            super(b.name, b.description, () -> b.action, a -> { }, b.available, List.of());
            this.text = b.text;
        }

        public Component text() {
            return text;
        }
    }
}
