/*
 * Reaches the Minecraft client, player, inventory, level and server objects through reflection
 * instead of direct calls, resolving each member through the private method and field helpers at
 * the bottom, which try the m_ or f_ spelling first and then the readable one. Most public
 * accessors swallow reflective and runtime failures and return a sentinel (null, -1, 0, false or
 * an empty list) or log to stderr, so callers must check for those values. The accessors chain:
 * localPlayer feeds the item and inventory helpers, and entityLevel feeds levelServer, which in
 * turn feeds runOnServer and isSingleplayerOwner. Nothing is cached, so every call resolves the
 * class and members again.
 */
package taldenia;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class McClient {
    private static final String MINECRAFT_CLASS = "net.minecraft.client.Minecraft";

    private McClient() {
    }

    /**
     * Gets the client singleton and passes the screen to its setter; on failure it only logs, so
     * whatever screen was open stays open.
     */
    public static void setScreen(Screen screen) {
        try {
            Class<?> minecraft = Class.forName(MINECRAFT_CLASS);
            // getInstance is static, so invoke is given null as the receiver.
            Object instance = method(minecraft, "m_91087_", "getInstance").invoke(null);
            method(minecraft, "m_91152_", "setScreen", Screen.class).invoke(instance, screen);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[Verity JE Extra] Could not swap screen: " + e);
        }
    }

    /** Returns the screen currently open in the client, or null. */
    public static Screen currentScreen() {
        try {
            Class<?> minecraft = Class.forName(MINECRAFT_CLASS);
            Object instance = method(minecraft, "m_91087_", "getInstance").invoke(null);
            // field() uses getDeclaredField, so screen must be declared on the Minecraft class
            // itself, not inherited from a superclass.
            return (Screen) field(minecraft, "f_91080_", "screen").get(instance);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Selects the last tab of the screen's tab navigation bar, if it has one. */
    public static void selectLastTab(Screen screen) {
        try {
            // Only the readable name is tried, but readField walks up the superclasses, so a bar
            // declared on a parent screen class is still found.
            Object tabNavigationBar = readField(screen, "tabNavigationBar");
            if (tabNavigationBar == null) {
                return;
            }
            // getTabs has no alternative spelling here and must be public, because getMethod is
            // used directly.
            Object tabs = tabNavigationBar.getClass().getMethod("getTabs").invoke(tabNavigationBar);
            // Anything other than a List counts as zero tabs, and zero returns early so selectTab
            // is never called with -1. For example, 3 tabs gives selectTab(2, false).
            int tabCount = tabs instanceof List<?> list ? list.size() : 0;
            if (tabCount <= 0) {
                return;
            }
            method(tabNavigationBar.getClass(), "m_276089_", "selectTab", int.class, boolean.class)
                    .invoke(tabNavigationBar, tabCount - 1, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[Verity JE Extra] Could not restore the selected tab: " + e);
        }
    }

    /**
     * True only when the client reports a running integrated server; a lookup failure or a
     * non-Boolean result gives false.
     */
    public static boolean isWorldHost() {
        try {
            Class<?> minecraft = Class.forName(MINECRAFT_CLASS);
            Object instance = method(minecraft, "m_91087_", "getInstance").invoke(null);
            Object result = method(minecraft, "m_91091_", "hasSingleplayerServer").invoke(instance);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The local player (the Minecraft player field), or null when not in a world. */
    public static Object localPlayer() {
        try {
            Class<?> minecraft = Class.forName(MINECRAFT_CLASS);
            Object instance = method(minecraft, "m_91087_", "getInstance").invoke(null);
            return field(minecraft, "f_91074_", "player").get(instance);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Sets the player's clientIsTalking field, searching up the superclass chain. */
    public static void setTalking(Object player, boolean talking) {
        if (player == null) {
            return;
        }
        // Walks from the runtime class up through the superclasses, because the field may be
        // declared on an ancestor. It stops at the first class that has the field and does nothing
        // after Object when none has it.
        Class<?> current = player.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField("clientIsTalking");
                field.setAccessible(true);
                field.setBoolean(player, talking);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A missing field, or a field that rejects setBoolean, both move the search to the
                // parent class.
                current = current.getSuperclass();
            }
        }
    }

    /**
     * Returns the main-hand ItemStack untyped, or null when there is no player or the lookup
     * fails.
     */
    public static Object mainHandItem(Object player) {
        if (player == null) {
            return null;
        }
        try {
            return method(player.getClass(), "m_21205_", "getMainHandItem").invoke(player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Same as mainHandItem, but for the offhand slot.
     */
    public static Object offhandItem(Object player) {
        if (player == null) {
            return null;
        }
        try {
            return method(player.getClass(), "m_21206_", "getOffhandItem").invoke(player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The player's inventory items list, or an empty list. */
    public static List<?> inventorySlots(Object player) {
        if (player == null) {
            return Collections.emptyList();
        }
        try {
            Object inventory = method(player.getClass(), "m_150109_", "getInventory").invoke(player);
            // items is found with getDeclaredField on the inventory's runtime class, so it must be
            // declared there rather than inherited.
            Object items = field(inventory.getClass(), "f_35974_", "items").get(inventory);
            return items instanceof List<?> list ? list : Collections.emptyList();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /** The selected hotbar slot index, or -1. */
    public static int selectedSlot(Object player) {
        if (player == null) {
            return -1;
        }
        try {
            Object inventory = method(player.getClass(), "m_150109_", "getInventory").invoke(player);
            Object selected = field(inventory.getClass(), "f_35977_", "selected").get(inventory);
            // -1 covers three cases: no player, a failed lookup, or a value that is not an
            // Integer.
            return selected instanceof Integer value ? value : -1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** The Item an ItemStack holds (empty-aware), or null for an empty slot. */
    public static Object itemOf(Object stack) {
        if (stack == null) {
            return null;
        }
        try {
            Object empty = method(stack.getClass(), "m_41619_", "isEmpty").invoke(stack);
            // The empty check comes first, so an empty stack yields null rather than whatever item
            // it reports.
            if (empty instanceof Boolean value && value) {
                return null;
            }
            return method(stack.getClass(), "m_41720_", "getItem").invoke(stack);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the level the entity is in, or null for a null entity or a failed lookup.
     */
    public static Object entityLevel(Object entity) {
        if (entity == null) {
            return null;
        }
        try {
            return method(entity.getClass(), "m_9236_", "getLevel").invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null for a null level or a failed lookup; otherwise it returns whatever getServer
     * returns, and callers treat null as no server.
     */
    public static Object levelServer(Object level) {
        if (level == null) {
            return null;
        }
        try {
            return method(level.getClass(), "m_7654_", "getServer").invoke(level);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns 0 for a null level, a failed lookup or a non-Long result, so 0 cannot be told apart
     * from a real time of zero.
     */
    public static long dayTime(Object level) {
        if (level == null) {
            return 0L;
        }
        try {
            Object result = method(level.getClass(), "m_46468_", "getDayTime").invoke(level);
            return result instanceof Long value ? value : 0L;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0L;
        }
    }

    /** Queues the task on the server thread, or runs it inline when there is no server or queuing fails. */
    public static void runOnServer(Object server, Runnable task) {
        // With no server, the task runs immediately on the calling thread.
        if (server == null) {
            task.run();
            return;
        }
        try {
            // execute has a single name, so it is passed for both spellings
            method(server.getClass(), "execute", "execute", Runnable.class).invoke(server, task);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // When queuing fails, the task runs on the current thread, which may not be the server
            // thread.
            task.run();
        }
    }

    /**
     * Sends a private client-side message to one player. False arg keeps it off
     * the action bar (Player.displayClientMessage).
     */
    public static void sendPrivateMessage(Object player, String text) {
        if (player == null) {
            return;
        }
        try {
            // lit throws IllegalStateException when no literal factory exists; that is a
            // RuntimeException, so the catch below logs it.
            Component message = McText.lit(text);
            method(player.getClass(), "m_5661_", "displayClientMessage", Component.class, boolean.class).invoke(player, message, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[Verity JE Extra] Could not send a private message: " + e);
        }
    }

    /** Opens a directory in the OS file manager (Util.getPlatform().openFile). */
    public static void openFolder(File folder) {
        try {
            // The directory is created first so the file manager gets a path that exists; the
            // result of mkdirs is ignored.
            folder.mkdirs();
            Class<?> util = Class.forName("net.minecraft.Util");
            // getPlatform is static, hence the null receiver.
            Object platform = method(util, "m_137581_", "getPlatform").invoke(null);
            method(platform.getClass(), "m_137644_", "openFile", File.class).invoke(platform, folder);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[Verity JE Extra] Could not open " + folder + ": " + e);
        }
    }

    /** The entity's network id, or -1. */
    public static int entityNetworkId(Object entity) {
        if (entity == null) {
            return -1;
        }
        try {
            // Returns -1 for a null entity, a failed lookup or a non-Integer result.
            Object result = method(entity.getClass(), "m_19879_", "getId").invoke(entity);
            return result instanceof Integer value ? value : -1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** True when this player is the singleplayer host (owns the integrated server). */
    public static boolean isSingleplayerOwner(Object player) {
        // For a null player, entityLevel and levelServer both return null, so this returns false
        // before getGameProfile is reached.
        try {
            Object level = entityLevel(player);
            Object server = levelServer(level);
            if (server == null) {
                return false;
            }
            // GameProfile is loaded by name only so that the parameter type of isSingleplayerOwner
            // can be matched.
            Class<?> gameProfile = Class.forName("com.mojang.authlib.GameProfile");
            Object profile = method(player.getClass(), "m_36316_", "getGameProfile").invoke(player);
            Object result = method(server.getClass(), "m_7779_", "isSingleplayerOwner", gameProfile).invoke(server, profile);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The client-world Entity with a given network id, or null. */
    public static Object entityById(int networkId) {
        try {
            Class<?> minecraft = Class.forName(MINECRAFT_CLASS);
            Object instance = method(minecraft, "m_91087_", "getInstance").invoke(null);
            // level is null when no world is loaded, and then the method returns null.
            Object level = field(minecraft, "f_91073_", "level").get(instance);
            if (level == null) {
                return null;
            }
            return method(level.getClass(), "m_6815_", "getEntity", int.class).invoke(level, networkId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads a field by trying each candidate name, walking up the
     * superclass chain. Returns null when none is found.
     */
    public static Object readField(Object target, String... names) {
        // target must not be null, because getClass is called outside the try. Every name is tried
        // on a class before moving to its parent, so a match on a subclass wins over one on a
        // superclass.
        for (Class<?> current = target.getClass(); current != null; current = current.getSuperclass()) {
            for (String name : names) {
                try {
                    Field access = current.getDeclaredField(name);
                    access.setAccessible(true);
                    return access.get(target);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try the next candidate.
                }
            }
        }
        return null;
    }

    // Tries the SRG name first, then the Mojang name, since which one exists
    // depends on the runtime mappings.
    private static Method method(Class<?> owner, String srgName, String fallbackName, Class<?>... params)
            throws NoSuchMethodException {
        // getMethod finds only public methods, but it includes inherited ones, unlike field(),
        // which searches only the one class and does include private fields.
        for (String name : new String[]{srgName, fallbackName}) {
            try {
                return owner.getMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                // try the next spelling
            }
        }
        // The thrown message names only the first spelling.
        throw new NoSuchMethodException(owner.getName() + "." + srgName);
    }

    /**
     * setAccessible lets private fields be read; if it throws a runtime exception, that exception
     * reaches the callers' catch blocks.
     */
    private static Field field(Class<?> owner, String srgName, String fallbackName) throws NoSuchFieldException {
        for (String name : new String[]{srgName, fallbackName}) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // try the next spelling
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + srgName);
    }
}
