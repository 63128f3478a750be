// Stand-in for Verity's speech packet: the entity that speaks and the line.
package varmite.verity.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public record PlayTtsPayload(int entityId, String text) {
    public static void encode(PlayTtsPayload m, ByteBuf buf) {
        byte[] bytes = m.text.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(m.entityId).writeInt(bytes.length).writeBytes(bytes);
    }

    public static PlayTtsPayload decode(ByteBuf buf) {
        int id = buf.readInt();
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return new PlayTtsPayload(id, new String(bytes, StandardCharsets.UTF_8));
    }
}
