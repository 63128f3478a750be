/*
 * Tests the chat side. One test covers how the woven LLMBuilder is redirected by the chat
 * override. Another covers how chat from a player carrying Verity's boxed item gets a private
 * reply, and a third covers when boxed speech is muffled. Game.start() and a local Endpoints
 * server are shared by every test. The boxed test points the override at that server and reads
 * replies from the lines each new ServerPlayer receives. The tests mutate the shared ExtraConfig
 * and VerityState, so each one sets the flags it relies on.
 */
package taldenia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ServerChatEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Endpoints;
import standin.Game;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.builder.LLMBuilder;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;
import varmite.verity.event.ModEvents;
import varmite.verity.types.AiProvider;

import taldenia.ExtraConfig;

class ChatTest {
    static HttpServer endpoints;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        // Port 0 asks for any free port; the actual port is read back to build url.
        endpoints = Endpoints.start(0, null);
        url = "http://127.0.0.1:" + endpoints.getAddress().getPort() + "/v1/";
    }

    @AfterAll
    static void stop() {
        endpoints.stop(0);
    }

    /** What a woven LLMBuilder holds after build(), for Verity's own GROQ settings. */
    private static List<Object> built(Consumer<ExtraConfig> settings) throws Exception {
        ExtraConfig config = ExtraConfig.get();
        config.chatOverrideEnabled = true;
        // Padded with spaces; the expected endpoint is the trimmed one.
        config.chatEndpointUrl = " http://127.0.0.1:1/v1/ ";
        config.chatApiKey = "sk-1";
        config.chatModelName = "m1";
        settings.accept(config);
        // Verity's own values, which must survive whenever the override is off or its endpoint or
        // model is blank.
        LLMBuilder builder = new LLMBuilder().setProvider(AiProvider.GROQ).setEndpoint("").setApiKey("own").setModel("own-model");
        try {
            // build() may throw for Verity's own settings; the catch lets the test still read what
            // the builder holds.
            builder.build();
        } catch (IllegalStateException verityHasNoUsableProvider) {
            // Verity's own values stayed
        }
        List<Object> held = new java.util.ArrayList<>();
        for (String name : new String[]{"provider", "endpoint", "apiKey", "model"}) {
            // Read by reflection, because the test inspects the builder's fields after build()
            // rather than anything build() returns.
            Field field = LLMBuilder.class.getDeclaredField(name);
            field.setAccessible(true);
            held.add(field.get(builder));
        }
        return held;
    }

    @Test
    void theChatOverrideRewritesTheBuilderOnlyWhenOnWithEndpointAndModel() throws Exception {
        // With every override setting valid, GROQ becomes OPENAI, and the endpoint, key and model
        // come from the config, the endpoint trimmed.
        assertEquals(List.of(AiProvider.OPENAI, "http://127.0.0.1:1/v1/", "sk-1", "m1"), built(c -> { }));
        List<Object> own = List.of(AiProvider.GROQ, "", "own", "own-model");
        assertEquals(own, built(c -> c.chatOverrideEnabled = false));
        // A blank endpoint or an empty model counts as unset and leaves Verity's own values.
        assertEquals(own, built(c -> c.chatEndpointUrl = "  "));
        assertEquals(own, built(c -> c.chatModelName = ""));
    }

    private static ServerPlayer player(List<String> received, String box) {
        // Each player gets a random id and profile, and everything sent to its client is added to
        // received.
        ServerPlayer player = new ServerPlayer(UUID.randomUUID().hashCode(), MinecraftServer.current.level,
                new GameProfile(UUID.randomUUID(), "tester"), received::add);
        ItemStack stack = new ItemStack(ModItems.VERITY_ITEM.get());
        switch (box) {
            case "hand" -> player.getInventory().items.set(player.getInventory().selected, stack);
            // Slot 20 lies outside the hotbar, so the item counts as carried in the inventory
            // rather than in hand.
            case "inventory" -> player.getInventory().items.set(20, stack);
            default -> { }
        }
        return player;
    }

    /** Chats as a new player carrying the box as given; what reached that player's client once
     *  {@code expected} lines did (or ten seconds passed). */
    private static List<String> chat(String box, int expected) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        ModEvents.onPlayerChat(new ServerChatEvent(player(received, box), "are you there"));
        // Polls every 20 ms for up to ten seconds. With expected 0 the loop is skipped and the
        // list is read at once, which is how the tests check that nothing was sent.
        long end = System.currentTimeMillis() + 10_000;
        while (received.size() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return received;
    }

    @Test
    void boxedChatRepliesPrivatelyWhenTheBoxIsCarriedAsTheSettingsAllow() throws Exception {
        ExtraConfig config = ExtraConfig.get();
        config.chatOverrideEnabled = true;
        config.chatEndpointUrl = url;
        config.chatModelName = "gpt-4o-mini";
        config.ttsOverrideEnabled = false;
        config.boxedChatEnabled = true;
        config.boxedChatMuffled = false;
        // Never spawned and no entity: the single expected reply asks to be let out into the
        // world.
        VerityState.hasSpawned = false;
        VerityState.verityEntity = null;
        List<String> neverSpawned = chat("hand", 0);
        assertEquals(1, neverSpawned.size());
        assertTrue(neverSpawned.get(0).startsWith("msg <Verity> Let me out into the world at least once"));

        // With an entity present, the reply is the endpoint's echo line followed by a speech frame
        // sent to this player.
        VerityState.verityEntity = new VerityEntity(4242, MinecraftServer.current.level);
        List<String> inHand = chat("hand", 2);
        assertEquals("msg <Verity> I heard you say: are you there", inHand.get(0));
        assertTrue(inHand.get(1).startsWith("frame verity:main 0 "), "the speech packet to this player");

        // Boxed in the inventory with muffle off, nothing is sent; with muffle on, the text reply
        // arrives.
        assertEquals(List.of(), chat("inventory", 0));
        config.boxedChatMuffled = true;
        assertEquals("msg <Verity> I heard you say: are you there", chat("inventory", 1).get(0));
        // No box at all, or boxed chat switched off, gives no reply.
        assertEquals(List.of(), chat("none", 0));
        config.boxedChatEnabled = false;
        assertEquals(List.of(), chat("hand", 0));
    }

    @Test
    void muffleOnlyWhileBoxedInTheInventoryWithBothSettingsOn() {
        ExtraConfig config = ExtraConfig.get();
        config.boxedChatEnabled = true;
        config.boxedChatMuffled = true;
        VerityState.hasSpawned = false;
        Player inventory = player(new CopyOnWriteArrayList<>(), "inventory");
        Player hand = player(new CopyOnWriteArrayList<>(), "hand");
        // Muffling holds only with the box in the inventory, both settings on and Verity never
        // spawned; a null player never muffles.
        assertTrue(BoxedVerity.shouldMuffle(inventory));
        assertFalse(BoxedVerity.shouldMuffle(hand));
        assertFalse(BoxedVerity.shouldMuffle(null));
        VerityState.hasSpawned = true;
        assertFalse(BoxedVerity.shouldMuffle(inventory));
        VerityState.hasSpawned = false;
        config.boxedChatMuffled = false;
        assertFalse(BoxedVerity.shouldMuffle(inventory));
    }
}
