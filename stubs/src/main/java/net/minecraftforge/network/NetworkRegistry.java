// Stand-in for Forge's NetworkRegistry: builds named channels, kept by name for the frames that
// arrive.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    public static final String ABSENT = "ABSENT";
    public static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }

    public static final class ChannelBuilder {
        private final ResourceLocation name;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        /**
         * These three ignore their arguments, so no protocol version is ever compared, unlike
         * Forge, which refuses a connection whose versions are not accepted.
         */
        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public SimpleChannel simpleChannel() {
            SimpleChannel channel = new SimpleChannel(name.toString());
            CHANNELS.put(name.toString(), channel);
            return channel;
        }
    }
}
