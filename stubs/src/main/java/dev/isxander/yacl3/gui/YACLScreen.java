// Stand-in for YACL's screen: the config, the screen it was opened from, and a tab bar with one
// tab a category; "Save Changes" applies every pending value, then the config's save action.
package dev.isxander.yacl3.gui;

import java.util.List;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.client.gui.screens.Screen;

public class YACLScreen extends Screen {
    public final YetAnotherConfigLib config;
    private final Screen parent;
    private final TabNavigationBar tabNavigationBar;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
        this.tabNavigationBar = new TabNavigationBar(config.categories());
    }

    public TabNavigationBar tabs() {
        return tabNavigationBar;
    }

    public void saveChanges() {
        config.categories().stream().flatMap(c -> c.groups().stream()).map(OptionGroup::options)
                .flatMap(List::stream).forEach(o -> o.applyValue());
        config.saveFunction().run();
    }

    public static final class TabNavigationBar {
        private final List<ConfigCategory> tabs;
        private int selected;

        TabNavigationBar(List<ConfigCategory> tabs) {
            this.tabs = tabs;
        }

        public List<ConfigCategory> getTabs() {
            return tabs;
        }

        public int selected() {
            return selected;
        }

        /**
         * playClickSound is ignored here; Minecraft's tab bar plays a click when it is true.
         */
        public void selectTab(int index, boolean playClickSound) {
            selected = index;
        }
    }
}
