// Stand-in for Forge's NetworkEvent.Context: how a message arrived, and from whom.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {}

    public static final class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Only records the flag, which nothing in this stub reads.
         */
        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
