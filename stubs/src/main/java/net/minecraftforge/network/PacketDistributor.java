// Stand-in for Forge's PacketDistributor: ALL players of this server, or one PLAYER.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only two targets, where Forge also offers others such as DIMENSION and TRACKING_ENTITY.
     */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(s -> MinecraftServer.current.players);
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(s -> List.of(s.get()));

    private final Function<Supplier<T>, List<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> argument) {
        return new PacketTarget(players.apply(argument));
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    public record PacketTarget(List<ServerPlayer> players) {
    }
}
