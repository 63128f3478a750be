// The game stand-in: does Forge's part at start (constructs the @Mod class, registers the mod's
// @Mod.EventBusSubscriber classes for the client, posts FMLCommonSetupEvent and runs its queued
// work, registers Verity's events and network), starts a singleplayer world (an integrated server
// in this process, the local player joining it), then reads commands, one a line, and prints what
// the game would show. Run it in a game folder: config/ and speaker/ land there. Two games are two
// players: one opens its world on a loopback port, the other joins it, and the server and its
// clients exchange the same text lines (frames, chat, box, spawns, messages) over the socket.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.builder.LocalTTSBuilder;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;
import varmite.verity.event.ModEvents;
import varmite.verity.network.ModNetwork;
import varmite.verity.network.PlayTtsPayload;

public final class Game {
    /** The game thread: the client and the integrated server both run their work here. */
    public static final ThreadPoolExecutor THREAD = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "Game thread");
                t.setDaemon(true);
                return t;
            });
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger(100);
    private static final Minecraft MC = Minecraft.getInstance();
    private static final String NAME = Paths.get("").toAbsolutePath().getFileName().toString();
    /**
     * The UUID hashes the bare name, whereas Minecraft's offline players hash "OfflinePlayer:"
     * followed by the name, so the same name gets a different UUID than in the real game.
     */
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes(NAME.getBytes()), NAME);
    private static boolean started;
    private static Socket remote;

    private Game() {}

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            run(line.trim());
        }
        System.out.println("[Game] bye");
        System.exit(0);
    }

    /** Starts the mod and a singleplayer world, once a process. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        loadMod();
        MinecraftForge.EVENT_BUS.register(ModEvents.class);
        ModNetwork.register();
        THREAD.submit(() -> {
            // The integrated server shares the game thread here, whereas Minecraft runs it on its
            // own server thread, so client and server work never overlap in this process.
            MC.server = new MinecraftServer(PROFILE, THREAD);
            join(MC.server);
        }).get();
        settle();
        System.out.println("[Game] " + NAME + " is playing a singleplayer world.");
    }

    /** Runs one command on the game thread and waits for it. */
    public static void run(String command) throws Exception {
        if (!command.isEmpty()) {
            THREAD.submit(() -> {
                try {
                    command(command);
                } catch (Exception e) {
                    System.out.println("[Game] " + command + ": " + e);
                }
            }).get();
            settle();
        }
    }

    /** Waits until the game thread has handled what is queued, such as in-process messages. */
    private static void settle() throws Exception {
        do {
            THREAD.submit(() -> { }).get();
        } while (!THREAD.getQueue().isEmpty());
    }

    private static void loadMod() throws Exception {
        URL toml = ClassLoader.getSystemResource("META-INF/mods.toml");
        List<String> classes = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            Enumeration<JarEntry> entries = ((JarURLConnection) toml.openConnection()).getJarFile().entries();
            while (entries.hasMoreElements()) {
                classes.add(entries.nextElement().getName());
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(f -> classes.add(root.relativize(f).toString().replace(File.separatorChar, '/')));
            }
        }
        String modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String entry : classes) {
            if (!entry.endsWith(".class")) {
                continue;
            }
            List<String> found = annotations(entry);
            String name = entry.substring(0, entry.length() - 6).replace('/', '.');
            if (found.contains("Lnet/minecraftforge/fml/common/Mod;")) {
                modClass = name;
            }
            if (found.contains("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")
                    && !found.contains("DEDICATED_SERVER only")) {
                subscribers.add(Class.forName(name));
            }
        }
        Class.forName(modClass).getConstructor().newInstance();
        // Every subscriber goes on MinecraftForge.EVENT_BUS, whereas Forge puts a subscriber whose
        // bus is MOD on the mod bus instead.
        subscribers.forEach(MinecraftForge.EVENT_BUS::register);
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        // Only the common setup event is posted; Forge also posts others on the mod bus, such as
        // FMLClientSetupEvent, which a mod listening for them never receives here.
        FMLJavaModLoadingContext.get().getModEventBus().post(setup);
        setup.runQueuedWork();
    }

    /** The class annotations of a class file, read with ASM without loading the class. */
    private static List<String> annotations(String entry) throws IOException {
        List<String> found = new ArrayList<>();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(entry)) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    found.add(descriptor);
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            List<String> sides = new ArrayList<>();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String n, String d, String value) {
                                    sides.add(value);
                                }

                                @Override
                                public void visitEnd() {
                                    if (name.equals("value") && !sides.contains("CLIENT")) {
                                        found.add("DEDICATED_SERVER only");
                                    }
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return found;
    }

    /** The local player joins a server hosted in this process. */
    private static void join(MinecraftServer server) {
        int id = ENTITY_IDS.incrementAndGet();
        MC.level = new Level(null);
        MC.player = new Player(id, MC.level, PROFILE);
        ServerPlayer self = new ServerPlayer(id, server.level, PROFILE, line -> THREAD.execute(() -> client(line)));
        MC.connection = line -> THREAD.execute(() -> server(self, line));
        server.players.add(self);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(self));
    }

    /** What the client receives from the server. */
    private static void client(String line) {
        String[] word = line.split(" ", 2);
        switch (word[0]) {
            case "frame" -> SimpleChannel.receive(word[1], NetworkDirection.PLAY_TO_CLIENT, null);
            case "msg" -> MC.player.displayClientMessage(Component.literal(word[1]), false);
            case "spawn" -> new VerityEntity(Integer.parseInt(word[1]), MC.level);
            case "login" -> {
                MC.level = new Level(null);
                MC.player = new Player(Integer.parseInt(word[1]), MC.level, PROFILE);
            }
            default -> System.out.println("[Game] unknown message from the server: " + line);
        }
    }

    /** What the server receives from a player's client. */
    private static void server(ServerPlayer from, String line) {
        String[] word = line.split(" ", 2);
        switch (word[0]) {
            case "frame" -> SimpleChannel.receive(word[1], NetworkDirection.PLAY_TO_SERVER, from);
            case "chat" -> {
                // The chat line goes out to every player before ServerChatEvent is posted, so
                // cancelling the event does not stop it, unlike Forge, where a cancelled event
                // suppresses the broadcast.
                MinecraftServer.current.players.forEach(p -> p.connection.accept("msg <" + from.getGameProfile().name() + "> " + word[1]));
                MinecraftForge.EVENT_BUS.post(new ServerChatEvent(from, word[1]));
            }
            case "box" -> carryBox(from, word[1]);
            default -> System.out.println("[Game] unknown message from " + from.getGameProfile().name() + ": " + line);
        }
    }

    private static void carryBox(Player player, String where) {
        List<ItemStack> items = player.getInventory().items;
        items.replaceAll(s -> ItemStack.EMPTY);
        player.getInventory().offhand.set(0, ItemStack.EMPTY);
        ItemStack box = new ItemStack(ModItems.VERITY_ITEM.get());
        switch (where) {
            case "hand" -> items.set(player.getInventory().selected, box);
            case "offhand" -> player.getInventory().offhand.set(0, box);
            case "inventory" -> items.set(20, box);
            case "none" -> { }
            default -> throw new IllegalArgumentException("box hand|offhand|inventory|none");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void command(String line) throws Exception {
        String[] word = line.split(" ", 2);
        String rest = word.length > 1 ? word[1] : "";
        switch (word[0]) {
            case "mods" -> {
                ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                        .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
                MC.setScreen(factory.screenFunction().apply(MC.screen));
                printScreen();
            }
            case "verity" -> {
                MC.setScreen(varmite.verity.VerityConfigUI.createYACLScreen(MC.screen));
                printScreen();
            }
            case "screen" -> printScreen();
            case "tab" -> {
                yacl().tabs().selectTab(Integer.parseInt(rest), true);
                printScreen();
            }
            case "set" -> {
                String[] nameValue = rest.split("=", 2);
                Option option = option(nameValue[0].trim());
                if (!option.available()) {
                    System.out.println("[Game] " + nameValue[0].trim() + " is not available");
                    return;
                }
                option.requestSet(option.parse(nameValue[1].trim()));
                System.out.println("[Game] " + option.name().getString() + " pending " + option.pendingValue());
            }
            case "save" -> {
                yacl().saveChanges();
                System.out.println("[Game] saved");
            }
            case "press" -> {
                ButtonOption button = (ButtonOption) option(rest.trim());
                if (!button.available()) {
                    System.out.println("[Game] " + rest + " is not available");
                } else {
                    button.value().accept(yacl(), button);
                }
            }
            case "spawn" -> {
                VerityEntity verity = new VerityEntity(ENTITY_IDS.incrementAndGet(), MinecraftServer.current.level);
                VerityState.verityEntity = verity;
                VerityState.hasSpawned = true;
                MinecraftServer.current.players.forEach(p -> p.connection.accept("spawn " + verity.getId()));
                System.out.println("[Game] Verity is out in the world (entity " + verity.getId() + ").");
            }
            case "despawn" -> {
                VerityState.hasSpawned = false;
                System.out.println("[Game] Verity is packed away in the box.");
            }
            case "box" -> {
                carryBox(MC.player, rest);
                MC.connection.accept("box " + rest);
            }
            case "chat" -> MC.connection.accept("chat " + rest);
            case "say" -> ModNetwork.INSTANCE.send(PacketDistributor.ALL.noArg(),
                    new PlayTtsPayload(VerityState.verityEntity.getId(), rest));
            case "localvoice" -> {
                LocalTTSBuilder.init();
                System.out.println("[Verity] CPU voice loaded: " + LocalTTSBuilder.engine().getConfig().model().vits().model());
            }
            case "whisper" -> System.out.println("[Game] testWhisper returned "
                    + call("taldenia.core.CloudVoice", "testWhisper", String.class, rest));
            case "openfolder" -> call("taldenia.McClient", "openFolder", File.class, new File(rest));
            case "open" -> {
                // Bound to loopback only, unlike Minecraft's open-to-LAN world, which other
                // machines on the network can join.
                ServerSocket lan = new ServerSocket(Integer.parseInt(rest), 50, InetAddress.getLoopbackAddress());
                daemon(() -> {
                    while (true) {
                        Socket socket = lan.accept();
                        daemon(() -> host(socket));
                    }
                });
                System.out.println("[Game] the world is open on 127.0.0.1:" + rest);
            }
            case "join" -> {
                leave();
                remote = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(rest));
                PrintWriter out = writer(remote);
                // Lines go straight onto the socket with no login handshake or version check,
                // unlike a real client joining a server.
                MC.connection = out::println;
                out.println("join " + NAME);
                Socket socket = remote;
                daemon(() -> read(socket, Game::client));
                System.out.println("[Game] joined the world on 127.0.0.1:" + rest);
            }
            case "leave" -> {
                leave();
                System.out.println("[Game] left the world");
            }
            default -> System.out.println("[Game] unknown command: " + line);
        }
    }

    /** Logs out of the world this client plays, hosted here or elsewhere. */
    private static void leave() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (remote != null) {
            remote.close();
        }
        remote = null;
        MC.level = null;
        MC.player = null;
        MC.server = null;
        MinecraftServer.current = null;
    }

    /** The hosting side of one joined player's connection. */
    private static void host(Socket socket) throws Exception {
        PrintWriter out = writer(socket);
        String name = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                .readLine().split(" ", 2)[1];
        MinecraftServer server = MinecraftServer.current;
        ServerPlayer player = THREAD.submit(() -> {
            int id = ENTITY_IDS.incrementAndGet();
            out.println("login " + id);
            ServerPlayer joined = new ServerPlayer(id, server.level,
                    new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), out::println);
            if (VerityState.verityEntity != null) {
                out.println("spawn " + VerityState.verityEntity.getId());
            }
            server.players.add(joined);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
            System.out.println("[Game] " + name + " joined the world");
            return joined;
        }).get();
        read(socket, line -> server(player, line));
        server.players.remove(player);
        System.out.println("[Game] " + name + " left the world");
    }

    /** Hands each line that arrives to the game thread, until the connection closes. */
    private static void read(Socket socket, Consumer<String> handler) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String received = line;
                THREAD.execute(() -> handler.accept(received));
            }
        } catch (IOException closed) {
            // the connection ended
        }
    }

    private static PrintWriter writer(Socket socket) throws IOException {
        return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                System.out.println("[Game] " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Calls one of the mod's public static helpers (the mod is not on this jar's build path). */
    private static Object call(String type, String method, Class<?> parameter, Object argument) throws Exception {
        try {
            return Class.forName(type).getMethod(method, parameter).invoke(null, argument);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static YACLScreen yacl() {
        if (MC.screen instanceof YACLScreen screen) {
            return screen;
        }
        throw new IllegalStateException("no config screen is open");
    }

    /** The option named NAME (or GROUP/NAME) on the selected tab. */
    private static Option<?> option(String path) {
        YACLScreen screen = yacl();
        ConfigCategory tab = screen.tabs().getTabs().get(screen.tabs().selected());
        String[] parts = path.split("/", 2);
        List<Option<?>> matches = new ArrayList<>();
        for (OptionGroup group : tab.groups()) {
            for (Option<?> option : group.options()) {
                boolean groupMatches = parts.length == 1 || group.name().getString().equals(parts[0]);
                if (groupMatches && option.name().getString().equals(parts[parts.length - 1])) {
                    matches.add(option);
                }
            }
        }
        if (matches.size() != 1) {
            throw new IllegalArgumentException(matches.size() + " options named " + path + " on this tab");
        }
        return matches.get(0);
    }

    private static void printScreen() {
        YACLScreen screen = yacl();
        List<ConfigCategory> tabs = screen.tabs().getTabs();
        StringBuilder out = new StringBuilder("[Screen] tabs:");
        for (int i = 0; i < tabs.size(); i++) {
            String name = tabs.get(i).name().getString();
            out.append(i == screen.tabs().selected() ? " [" + i + ": " + name + "]" : " " + i + ": " + name);
        }
        for (OptionGroup group : tabs.get(screen.tabs().selected()).groups()) {
            out.append("\n  ").append(group.name().getString());
            for (Option<?> option : group.options()) {
                out.append("\n    ").append(option.name().getString()).append(": ")
                        .append(option instanceof ButtonOption b ? "[" + b.text().getString() + "]"
                                : option.value() + " (pending " + option.pendingValue() + ")")
                        .append(option.available() ? "" : " unavailable");
            }
        }
        System.out.println(out);
    }
}
