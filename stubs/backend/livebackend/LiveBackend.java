/*
 * Serves a room backend on loopback: an HTTP server whose requests are matched to a room by their
 * "token" header (401 for an unknown token, 404 for an unknown path, else 200 with a JSON answer),
 * and an embedded Moquette broker whose publishes this class intercepts; neither serves until
 * start() runs. Rooms are numbered from 1 in the order of the constructor's tokens, and each one's
 * four topics are its "room/N/" prefix plus "pri" or "sec" and "r" or "w". An enter on a room's
 * priW topic counts a client ID in once and sends the enter and a welcome to secR. A chat on secW
 * is echoed to secR. A disconnect or lost connection counts that client out on priR. handle,
 * onPublish and leave synchronize on this instance, which owns the rooms and entered maps.
 */
package livebackend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the live backend, which can't be had: one small server on loopback. HTTP on
 * httpPort serves the API that APIRequest calls, for the rooms named by their tokens; Moquette on
 * mqttPort is the rooms' broker, and the rooms' logic runs on what is published to it.
 * Run alone: {@code LiveBackend [httpPort mqttPort token...]}.
 */
public class LiveBackend extends AbstractInterceptHandler {
    private final Gson gson = new Gson();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Room> entered = new HashMap<>();
    private final int mqttPort;
    private final HttpServer http;
    private final Server broker = new Server();
    private int nextStreamId;

    /** A room: its topics' prefix and what its host has done. */
    public static class Room {
        final String topic;
        public boolean live;
        public boolean cameraClosed;
        public boolean muted;
        public int online;
        /** Stream id to its HLS and FLV play URLs; the ids whose URLs the host synced. */
        public final Map<Integer, List<String>> streams = new HashMap<>();
        public final Set<Integer> synced = new HashSet<>();

        Room(int number) {
            topic = "room/" + number + "/";
        }
    }

    public LiveBackend(int httpPort, int mqttPort, String... tokens) throws IOException {
        this.mqttPort = mqttPort;
        for (String token : tokens) {
            rooms.put(token, new Room(rooms.size() + 1));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new LiveBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8086, args.length > 1 ? Integer.parseInt(args[1]) : 1883,
                args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[]{"demo"}).start();
    }

    public LiveBackend start() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(mqttPort));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(config), List.of(this));
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized Room room(String token) {
        return rooms.get(token);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        Room room = rooms.get(token);
        Object answer = room == null ? null : answer(token, room, exchange.getRequestURI().getPath(), query);
        byte[] body = gson.toJson(answer == null ? Map.of("message", "unknown token or API") : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(room == null ? 401 : answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String token, Room room, String path, Map<String, String> query) {
        boolean ok = true;
        switch (path) {
            case "/room/params":
                Map<String, String> connect = new HashMap<>(Map.of("host", "tcp://127.0.0.1:" + mqttPort,
                        "username", "host-" + token, "password", token, "clientId", "host-" + token));
                for (String topic : new String[]{"priR", "secR", "priW", "secW"}) {
                    connect.put(topic + "Topic", topicOf(room, topic));
                }
                return Map.of("connect", connect);
            case "/room/start":
                boolean start = Boolean.parseBoolean(query.get("start"));
                ok = room.live != start;
                room.live = start;
                if (ok && start) {
                    publish(topicOf(room, "priR"), "{\"room\":{\"actualStartAt\":" + System.currentTimeMillis() + "}}");
                }
                break;
            case "/stream/create":
                int id = ++nextStreamId;
                String play = "http://127.0.0.1:" + http.getAddress().getPort() + "/live/" + id;
                room.streams.put(id, List.of(play + ".m3u8", play + ".flv"));
                return Map.of("id", id, "rtmpPushUrl", "rtmp://127.0.0.1/live/" + id, "hlsPlayUrl", play + ".m3u8", "flvPlayUrl", play + ".flv");
            case "/stream/sync":
                int synced = Integer.parseInt(query.get("id"));
                ok = List.of(query.get("hlsPlayUrl"), query.get("flvPlayUrl")).equals(room.streams.get(synced));
                if (ok) {
                    room.synced.add(synced);
                }
                break;
            case "/room/finish":
                ok = room.live;
                room.live = false;
                break;
            case "/stream/close":
                ok = room.streams.remove(Integer.parseInt(query.get("id"))) != null;
                break;
            case "/room/camera":
                room.cameraClosed = Boolean.parseBoolean(query.get("closed"));
                break;
            case "/room/mute":
                room.muted = Boolean.parseBoolean(query.get("muted"));
                break;
            default:
                return null;
        }
        return Map.of("ok", String.valueOf(ok));
    }

    private static String topicOf(Room room, String name) {
        return room.topic + name.substring(0, 3) + "/" + name.substring(3).toLowerCase();
    }

    private void publish(String topic, String json) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "backend");
    }

    @Override
    public String getID() {
        return "live-backend";
    }

    /** An enter on priWTopic counts a viewer in; a chat on secWTopic goes to the room as a JSON array. */
    @Override
    public synchronized void onPublish(InterceptPublishMessage msg) {
        String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
        super.onPublish(msg);
        if (!msg.getTopicName().endsWith("/w")) {
            return; // a read topic: what this backend published itself
        }
        JsonObject message = gson.fromJson(payload, JsonObject.class);
        String cmd = message.has("cmd") ? message.get("cmd").getAsString() : "";
        message.addProperty("nickname", msg.getUsername());
        for (Room room : rooms.values()) {
            if (msg.getTopicName().equals(topicOf(room, "priW")) && cmd.equals("enter") && entered.put(msg.getClientID(), room) == null) {
                message.addProperty("online", ++room.online);
                JsonObject welcome = gson.fromJson("{\"cmd\":\"chat\",\"type\":\"welcome\",\"msg\":\"进入了直播间\"}", JsonObject.class);
                welcome.addProperty("nickname", msg.getUsername());
                publish(topicOf(room, "secR"), "[" + message + "," + welcome + "]");
            } else if (msg.getTopicName().equals(topicOf(room, "secW")) && cmd.equals("chat")) {
                publish(topicOf(room, "secR"), "[" + message + "]");
            }
        }
    }

    /** A viewer who leaves is counted out, and the room gets the new count. */
    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        leave(msg.getClientID());
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage msg) {
        leave(msg.getClientID());
    }

    private synchronized void leave(String clientId) {
        Room room = entered.remove(clientId);
        if (room != null) {
            publish(topicOf(room, "priR"), "{\"counter\":{\"online\":" + --room.online + "}}");
        }
    }

    @Override
    public void onSessionLoopError(Throwable error) {
    }
}
