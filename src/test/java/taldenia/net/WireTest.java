/*
 * Encodes host settings and TTS audio into a Netty heap buffer, decodes them back and checks each
 * field, then checks that Buf reads over-long strings and byte arrays as empty. The reads run in
 * the same order as the writes on the same buffer.
 */
package taldenia.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class WireTest {
    @Test
    void hostSettingsSurviveTheWire() {
        ByteBuf buf = Unpooled.buffer();
        HostSettings.encode(new HostSettings(true, false, "http://chat/", "m1", "http://tts", "tts-1", "alloy", true), buf);
        HostSettings back = HostSettings.decode(buf);
        assertEquals(true, back.hostMode);
        assertEquals(false, back.sharesAudio);
        // One joined string checks all five text fields in constructor order.
        assertEquals("http://chat/ m1 http://tts tts-1 alloy",
                String.join(" ", back.chatEndpoint, back.chatModel, back.ttsEndpoint, back.ttsModel, back.ttsVoice));
        assertEquals(true, back.ttsFishAudio);
    }

    @Test
    void ttsAudioSurvivesTheWire() {
        ByteBuf buf = Unpooled.buffer();
        TtsAudio.encode(new TtsAudio(7, 3, 2, true, true, 44100, 16, 1, new byte[]{1, 2, 3}), buf);
        TtsAudio back = TtsAudio.decode(buf);
        // 7, 3 and 2 are the first three constructor arguments; 44100, 16 and 1 are the three
        // after the flags.
        assertEquals(java.util.List.of(7, 3, 2, 44100, 16, 1),
                java.util.List.of(back.entityId, back.lineId, back.index, back.sampleRate, back.sampleBits, back.channels));
        assertEquals(true, back.last && back.targeted);
        assertArrayEquals(new byte[]{1, 2, 3}, back.data);
    }

    @Test
    void overLongStringsAndArraysReadBackEmpty() {
        ByteBuf buf = Unpooled.buffer();
        Buf.writeString(buf, "x".repeat(5000));
        Buf.writeBytes(buf, new byte[11], 10);
        // A bare int 1 << 20 (1,048,576) with only 8 bytes after it, which the last check reads as
        // a string.
        buf.writeInt(1 << 20).writeBytes(new byte[8]);
        assertEquals("", Buf.readString(buf));
        assertArrayEquals(new byte[0], Buf.readBytes(buf, 10));
        assertEquals("", Buf.readString(buf));
    }
}
