package taldenia.net;

import io.netty.buffer.ByteBuf;

import taldenia.ExtraConfig;

/**
 * The host's chat and TTS settings together with the {@code hostMode} flag, sent from the
 * server to clients (see {@code ClientNet}).
 */
public final class HostSettings {
    /** {@code true} when host mode is enabled. */
    public final boolean hostMode;
    /** {@code true} when host mode is enabled and the TTS override is on. */
    public final boolean sharesAudio;
    /**
     * After decode these strings are never null: a null sent reads back as "", as does one over
     * 4096 UTF-8 bytes.
     */
    public final String chatEndpoint;
    public final String chatModel;
    public final String ttsEndpoint;
    public final String ttsModel;
    public final String ttsVoice;
    public final boolean ttsFishAudio;

    public HostSettings(boolean hostMode, boolean sharesAudio, String chatEndpoint,
                        String chatModel, String ttsEndpoint, String ttsModel,
                        String ttsVoice, boolean ttsFishAudio) {
        this.hostMode = hostMode;
        this.sharesAudio = sharesAudio;
        this.chatEndpoint = chatEndpoint;
        this.chatModel = chatModel;
        this.ttsEndpoint = ttsEndpoint;
        this.ttsModel = ttsModel;
        this.ttsVoice = ttsVoice;
        this.ttsFishAudio = ttsFishAudio;
    }

    /** Packs the live config. */
    public static HostSettings fromConfig() {
        ExtraConfig c = ExtraConfig.get();
        // Derived, so sharesAudio can only be true while host mode is on.
        return new HostSettings(c.hostModeEnabled,
                c.hostModeEnabled && c.ttsOverrideEnabled,
                c.trimmedChatEndpointUrl(), c.trimmedChatModelName(),
                c.effectiveTtsEndpoint(), c.trimmedTtsModelName(),
                c.trimmedTtsVoice(), c.ttsFishAudio);
    }

    /**
     * Field order here is the wire layout and must match decode exactly.
     */
    public static void encode(HostSettings s, ByteBuf buf) {
        buf.writeBoolean(s.hostMode);
        buf.writeBoolean(s.sharesAudio);
        Buf.writeString(buf, s.chatEndpoint);
        Buf.writeString(buf, s.chatModel);
        Buf.writeString(buf, s.ttsEndpoint);
        Buf.writeString(buf, s.ttsModel);
        Buf.writeString(buf, s.ttsVoice);
        buf.writeBoolean(s.ttsFishAudio);
    }

    public static HostSettings decode(ByteBuf buf) {
        // Java evaluates arguments left to right, so the reads run in parameter order, which
        // matches encode.
        return new HostSettings(buf.readBoolean(), buf.readBoolean(),
                Buf.readString(buf), Buf.readString(buf), Buf.readString(buf),
                Buf.readString(buf), Buf.readString(buf), buf.readBoolean());
    }
}
