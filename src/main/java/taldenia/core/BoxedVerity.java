package taldenia.core;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import varmite.verity.VerityConfig;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;
import varmite.verity.network.ModNetwork;
import varmite.verity.network.PlayTtsPayload;

import taldenia.ExtraConfig;
import taldenia.McClient;

/**
 * Chat with Verity while she is boxed in the player's inventory. The AI calls are made by reflection
 * so the module works across Verity builds that place the AI classes in different packages.
 */
public final class BoxedVerity {
    private BoxedVerity() {}

    private static boolean isBox(Object stack) {
        Object item = McClient.itemOf(stack);
        return item != null && item == ModItems.VERITY_ITEM.get();
    }

    private static boolean isHeld(Object entity) {
        return isBox(McClient.mainHandItem(entity)) || isBox(McClient.offhandItem(entity));
    }

    /** Any box tucked in the inventory but not the currently selected hotbar slot. */
    private static boolean isElsewhereInInventory(Object entity) {
        List<?> slots = McClient.inventorySlots(entity);
        int selectedSlot = McClient.selectedSlot(entity);
        // The selected hotbar slot is skipped because isHeld already covers the main hand.
        for (int i = 0; i < slots.size(); i++) {
            if (i != selectedSlot && isBox(slots.get(i))) return true;
        }
        return false;
    }

    /**
     * Whether a chat message may be treated as a conversation with the boxed Verity. Requires the
     * feature to be enabled and the box to be held, or, when muffled chat is enabled, carried elsewhere
     * in the inventory.
     */
    public static boolean chatAllowed(Object player) {
        ExtraConfig config = ExtraConfig.get();
        // A null player or a disabled feature always denies chat, whatever the player carries.
        if (!config.boxedChatEnabled || player == null) return false;
        if (isHeld(player)) return true;
        // A box carried outside the selected slot counts only when muffled chat is also on.
        return config.boxedChatMuffled && isElsewhereInInventory(player);
    }

    /** Whether to suppress Verity's in-world bubble/voice because she's boxed rather than present. */
    public static boolean shouldMuffle(Object player) {
        // She isn't boxed once she has manifested, so her bubbles and voice play normally.
        if (VerityState.hasSpawned) return false;
        if (player == null) return false;
        ExtraConfig config = ExtraConfig.get();
        // Muffling applies only when the box is carried but not held, so holding it in either hand
        // plays bubbles and voice normally.
        return config.boxedChatEnabled && config.boxedChatMuffled
                && !isHeld(player) && isElsewhereInInventory(player);
    }

    /**
     * Both package spellings are tried in order, so builds with either a lowercase or an uppercase
     * package are found.
     */
    private static final String[] AI_API_CLASSES = {
            "varmite.verity.entity.llm.AiAPI", "varmite.verity.entity.LLM.AiAPI"};
    private static final String[] AI_MANAGER_CLASSES = {
            "varmite.verity.entity.llm.AiManager", "varmite.verity.entity.LLM.AiManager"};

    /**
     * Queries the AI exactly like proximity chat, through {@code AiManager.queryAI}.
     */
    public static void queryNormally(VerityEntity verity, ServerPlayer player, String message) {
        // The first class name whose queryAI resolves wins; when it throws, or no name resolves,
        // only a message is logged.
        for (String className : AI_MANAGER_CLASSES) {
            try {
                Class.forName(className)
                     .getMethod("queryAI", VerityEntity.class, String.class, ServerPlayer.class)
                     .invoke(null, verity, message, player);
                return;
            } catch (InvocationTargetException e) {
                // Found, but it failed on this message; no other name is tried.
                System.err.println("[Verity JE Extra] Boxed chat: AiManager.queryAI failed: " + e.getCause());
                return;
            } catch (ReflectiveOperationException ignored) {}
        }
        System.err.println("[Verity JE Extra] Boxed chat: could not find AiManager.queryAI on this Verity build.");
    }

    /**
     * Asks Verity off the main thread and delivers the reply to just this player. {@link #ask} calls the
     * AI with the game-state context; the reply is then delivered on the server thread.
     */
    public static void queryPrivately(VerityEntity verity, ServerPlayer player, String message) {
        // A null argument falls back to the last known Verity entity, and a private notice is sent
        // when none exists yet.
        if (verity == null) verity = VerityState.verityEntity;
        if (verity == null) {
            // No Verity entity is known yet, so tell the player privately instead.
            McClient.sendPrivateMessage(player,
                    "<" + VerityConfig.VERITY_CUSTOM_NAME.get()
                            + "> Let me out into the world at least once this session before you talk to me while I'm packed away.");
            return;
        }
        // The lambdas need an effectively final copy, since verity may have been reassigned above.
        VerityEntity verityEntity = verity;
        // The world and its saved data are read here, on the server thread. The AI call may block,
        // so it runs on the common pool rather than holding up the server tick that handled the
        // chat message.
        Object level = McClient.entityLevel(verityEntity);
        long day = McClient.dayTime(level) / 24000L;
        float karma = karmaOf(level);
        boolean demonStage = hasLiveDemon(level);
        CompletableFuture.supplyAsync(() -> {
            Object server = McClient.levelServer(level);
            String answer = ask(verityEntity, player, message, day, karma, demonStage);
            return new Object[]{server, answer};
        }).thenAccept(results -> {
            Object server = results[0];
            // A null reply, meaning no AiAPI.ask could be reached or it returned a non-String,
            // becomes a fixed retry hint so the player always gets some answer.
            String answer = results[1] != null ? (String) results[1] : "No answer provided, try again!";
            // The async stage runs off the server thread, so sending chat and packets is handed
            // back to the server thread taken from Verity's level.
            McClient.runOnServer(server, () -> deliver(verityEntity, player, answer));
        });
    }

    /**
     * Calls {@code AiAPI.ask} by reflection. Prefers the overload that takes a demon flag and falls back
     * to the five-argument form when that overload doesn't exist.
     */
    private static String ask(VerityEntity verity, ServerPlayer player, String message,
                              long day, float karma, boolean demonStage) {
        for (String className : AI_API_CLASSES) {
            Class<?> api;
            try {
                api = Class.forName(className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                // The demon-flag overload is tried first; only a NoSuchMethodException falls
                // through to the five-argument form below.
                Object reply = api.getMethod("ask", VerityEntity.class, ServerPlayer.class,
                                String.class, long.class, float.class, boolean.class)
                        .invoke(null, verity, player, message, day, karma, demonStage);
                // A non-String reply is treated the same as no reply.
                return reply instanceof String text ? text : null;
            } catch (NoSuchMethodException ignored) {
                // No demon flag on this build.
            } catch (ReflectiveOperationException ignored) {
                continue;
            }
            try {
                Object reply = api.getMethod("ask", VerityEntity.class, ServerPlayer.class,
                                String.class, long.class, float.class)
                        .invoke(null, verity, player, message, day, karma);
                return reply instanceof String text ? text : null;
            } catch (ReflectiveOperationException ignored) {
                // Try the next class name.
            }
        }
        System.err.println("[Verity JE Extra] Boxed chat: could not find AiAPI.ask on this Verity build.");
        return null;
    }

    /**
     * Reads {@code WorldSpawnData#hasLiveDemon} for the given level. Best-effort: any failure counts as
     * no live demon rather than breaking the reply.
     */
    private static boolean hasLiveDemon(Object level) {
        try {
            Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel");
            Class<?> spawnData = Class.forName("varmite.verity.event.WorldSpawnData");
            Object data = spawnData.getMethod("get", serverLevel).invoke(null, level);
            // RuntimeException is caught as well, so a null level or data object, or a failed
            // Boolean cast, counts as no live demon.
            return (Boolean) spawnData.getMethod("hasLiveDemon").invoke(data);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads Verity's current karma from {@code WorldSpawnData.verityKarma}. Returns 10 if the field
     * can't be read on this version.
     */
    private static float karmaOf(Object level) {
        try {
            Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel");
            Class<?> spawnData = Class.forName("varmite.verity.event.WorldSpawnData");
            Object data = spawnData.getMethod("get", serverLevel).invoke(null, level);
            return spawnData.getField("verityKarma").getFloat(data);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any reflective or runtime failure, including a null level, yields this default karma
            // of 10.
            return 10.0F;
        }
    }

    /**
     * Delivers the reply to just this player: a private chat line, then speech either through
     * {@link CloudVoice#speakForMember} (not for the singleplayer owner) or a {@link PlayTtsPayload}
     * sent to this player.
     */
    private static void deliver(VerityEntity verity, ServerPlayer player, String reply) {
        try {
            McClient.sendPrivateMessage(player,
                    "<" + VerityConfig.VERITY_CUSTOM_NAME.get() + "> " + reply);
            // Cloud voice is used only for players who are not the singleplayer owner, and only
            // when it reports success; otherwise the TTS packet below is sent.
            if (!McClient.isSingleplayerOwner(player) && CloudVoice.speakForMember(reply, verity, player)) {
                return;
            }

            int id = McClient.entityNetworkId(verity);
            // A negative id means the lookup failed, so no packet is sent, since it would name no
            // entity.
            if (id >= 0) {
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new PlayTtsPayload(id, reply));
            } else {
                System.out.println("[Verity JE Extra] Boxed chat: skipped the speech packet, entity id lookup failed (entity class=" + verity.getClass().getName() + ").");
            }
        } catch (RuntimeException e) {
            System.err.println("[Verity JE Extra] Boxed chat: could not deliver the reply: " + e);
        }
    }
}
