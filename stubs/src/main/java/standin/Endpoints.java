// Stand-in for the cloud endpoints, on 127.0.0.1 at the port it is given: an OpenAI-compatible
// /v1/chat/completions that answers from the messages it got, /v1/audio/speech that speaks
// "input" with espeak-ng and returns WAV, and a Fish Audio /v1/tts that speaks "text" and returns
// raw 16-bit mono little-endian PCM at "sample_rate". Started with a key, it answers 401 to a
// request without that bearer key. It prints one line a request.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Endpoints {
    private Endpoints() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("[Endpoints] listening on http://127.0.0.1:" + server.getAddress().getPort() + "/v1/");
    }

    /** Starts the endpoints (port 0: any free port); {@code key} null accepts any request. */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", exchange -> {
            try (exchange) {
                answer(exchange, key);
            } catch (Exception e) {
                System.out.println("[Endpoints] " + exchange.getRequestURI().getPath() + " failed: " + e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String key) throws Exception {
        // Any HTTP method is answered, where the real endpoints take POST only, and a body that is
        // not a JSON object throws here, so the client gets no status at all rather than a 400.
        String path = exchange.getRequestURI().getPath();
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String given = bearer == null ? "" : bearer.replaceFirst("^Bearer ?", "");
        String model = string(body, "model");
        String voice = path.endsWith("/tts") ? string(body, "reference_id") : string(body, "voice");
        String text = path.endsWith("/tts") ? string(body, "text") : string(body, "input");
        if (path.endsWith("/chat/completions")) {
            JsonArray messages = body.getAsJsonArray("messages");
            // Only the last message's content is read, and only as a plain string; the real chat
            // API also accepts content given as an array of parts.
            text = string(messages.get(messages.size() - 1).getAsJsonObject(), "content");
        }
        System.out.println("[Endpoints] " + path + " model=" + model + " voice=" + voice
                + " key=" + (given.isBlank() ? "none" : "yes") + " text=\"" + text + "\"");
        if (key != null && !key.equals(given)) {
            reply(exchange, 401, "application/json",
                    ("{\"error\":{\"message\":\"Incorrect API key provided: " + given + "\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/chat/completions")) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", "I heard you say: " + text);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonObject completion = new JsonObject();
            completion.addProperty("id", "chatcmpl-standin");
            completion.addProperty("object", "chat.completion");
            completion.addProperty("created", System.currentTimeMillis() / 1000);
            completion.addProperty("model", model);
            // The completion carries no usage block, which the real chat API includes.
            completion.add("choices", new JsonArray());
            completion.getAsJsonArray("choices").add(choice);
            reply(exchange, 200, "application/json", completion.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/audio/speech")) {
            // Always WAV whatever response_format asks for, whereas the real speech endpoint
            // defaults to mp3.
            reply(exchange, 200, "audio/wav", espeak(text));
        } else if (path.endsWith("/tts")) {
            int rate = body.has("sample_rate") ? body.get("sample_rate").getAsInt() : 44100;
            reply(exchange, 200, "audio/pcm", pcm(espeak(text), rate));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text spoken by espeak-ng, as a WAV file's bytes. */
    private static byte[] espeak(String text) throws Exception {
        Path wav = Files.createTempFile("speech", ".wav");
        try {
            new ProcessBuilder("espeak-ng", "-w", wav.toString(), "--", text).inheritIO().start().waitFor();
            return Files.readAllBytes(wav);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    /** A 16-bit mono WAV as raw little-endian PCM at {@code rate}, resampled linearly. */
    private static byte[] pcm(byte[] wav, int rate) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            ByteBuffer source = ByteBuffer.wrap(in.readAllBytes()).order(in.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int count = source.capacity() / 2;
            double step = in.getFormat().getSampleRate() / rate;
            ByteBuffer out = ByteBuffer.allocate(2 * (int) (count / step)).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; out.hasRemaining(); i++) {
                double at = i * step;
                int j = (int) at;
                short a = source.getShort(2 * j);
                short b = source.getShort(2 * Math.min(j + 1, count - 1));
                out.putShort((short) Math.round(a + (b - a) * (at - j)));
            }
            return out.array();
        }
    }
}
