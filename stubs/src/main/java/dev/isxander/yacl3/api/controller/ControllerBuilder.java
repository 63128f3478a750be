// Stand-in for YACL's ControllerBuilder: turns what the user typed into the option's value.
package dev.isxander.yacl3.api.controller;

public interface ControllerBuilder<T> {
    T parse(String text);
}
