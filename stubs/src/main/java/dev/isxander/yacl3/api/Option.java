// Stand-in for YACL's Option: a named, described setting bound to a getter and setter, with a
// controller, an availability, and a pending value whose change fires the listeners; saving
// applies the pending value to the binding.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import net.minecraft.network.chat.Component;

public interface Option<T> {
    Component name();

    OptionDescription description();

    boolean available();

    void setAvailable(boolean available);

    /** The value the binding holds now. */
    T value();

    T pendingValue();

    /** Changes the pending value, as the user does on the screen; the listeners fire on a change. */
    void requestSet(T value);

    /** Parses what the user typed with the option's controller. */
    T parse(String text);

    /** Saves: writes a changed pending value to the binding. */
    void applyValue();

    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private Component name;
        private OptionDescription description;
        /**
         * Kept but never read; YACL uses the default to reset an option, which this stub cannot
         * do.
         */
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private boolean available = true;
        private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Builder<T> listener(BiConsumer<Option<T>, T> listener) {
            listeners.add(listener);
            return this;
        }

        /**
         * Nothing checks that name, binding or controller were set; YACL's builder fails with a
         * message naming the missing one.
         */
        public Option<T> build() {
            Impl<T> option = new Impl<>(name, description, getter, setter, available, listeners);
            option.controller = controller.apply(option);
            return option;
        }
    }

    class Impl<T> implements Option<T> {
        private final Component name;
        private final OptionDescription description;
        private final Supplier<T> getter;
        private final Consumer<T> setter;
        private final List<BiConsumer<Option<T>, T>> listeners;
        private boolean available;
        private ControllerBuilder<T> controller;
        private T pending;

        protected Impl(Component name, OptionDescription description, Supplier<T> getter, Consumer<T> setter,
                       boolean available, List<BiConsumer<Option<T>, T>> listeners) {
            this.name = name;
            this.description = description;
            this.getter = getter;
            this.setter = setter;
            this.available = available;
            this.listeners = listeners;
            this.pending = getter.get();
        }

        public Component name() {
            return name;
        }

        public OptionDescription description() {
            return description;
        }

        public boolean available() {
            return available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public T value() {
            return getter.get();
        }

        public T pendingValue() {
            return pending;
        }

        public void requestSet(T value) {
            if (!Objects.equals(pending, value)) {
                pending = value;
                List.copyOf(listeners).forEach(l -> l.accept(this, value));
            }
        }

        /**
         * YACL's options have no text parsing, and its controllers build widgets; this one hands
         * the text to the controller given at build.
         */
        public T parse(String text) {
            return controller.parse(text);
        }

        public void applyValue() {
            if (!Objects.equals(pending, getter.get())) {
                setter.accept(pending);
            }
        }
    }
}
