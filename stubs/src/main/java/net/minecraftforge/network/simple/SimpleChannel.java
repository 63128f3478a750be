// Stand-in for Forge's SimpleChannel: each message is encoded with its registered encoder into a
// Netty ByteBuf and travels as a frame (channel, message id, bytes) over the connection; the far
// side decodes it and hands it to the message's consumer with a context naming the direction.
package net.minecraftforge.network.simple;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final String name;
    private final Map<Class<?>, MessageBuilder<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, MessageBuilder<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(String name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        // The direction is dropped, so the message is accepted either way, unlike Forge, which
        // only accepts it travelling the direction it was registered for.
        return messageBuilder(type, id);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        String frame = frame(message);
        target.players().forEach(p -> p.connection.accept(frame));
    }

    public void sendToServer(Object message) {
        Minecraft.getInstance().connection.accept(frame(message));
    }

    @SuppressWarnings("unchecked")
    private <M> String frame(M message) {
        MessageBuilder<M> kind = (MessageBuilder<M>) byType.get(message.getClass());
        ByteBuf buf = Unpooled.buffer();
        kind.encoder.accept(message, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return "frame " + name + " " + kind.id + " " + Base64.getEncoder().encodeToString(bytes);
    }

    /** A frame ("CHANNEL ID BASE64") arrived on the side that {@code direction} names. */
    public static void receive(String frame, NetworkDirection direction, ServerPlayer sender) {
        String[] parts = frame.split(" ");
        SimpleChannel channel = NetworkRegistry.CHANNELS.get(parts[0]);
        MessageBuilder<?> kind = channel == null ? null : channel.byId.get(Integer.parseInt(parts[1]));
        if (kind != null) {
            kind.handle(Unpooled.wrappedBuffer(Base64.getDecoder().decode(parts[2])), new NetworkEvent.Context(direction, sender));
        }
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, ByteBuf> encoder;
        private Function<ByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, ByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<ByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.byType.put(type, this);
            channel.byId.put(id, this);
        }

        private void handle(ByteBuf buf, NetworkEvent.Context context) {
            // Decodes and runs the consumer at once on the calling thread; Forge's
            // consumerMainThread instead queues the consumer on the main thread and marks the
            // packet handled itself.
            consumer.accept(decoder.apply(buf), () -> context);
        }
    }
}
