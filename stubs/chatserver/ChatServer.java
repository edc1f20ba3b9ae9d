/*
 * Stand-in for the chat server behind jp.co.obbetec.konnect.KONNECT, which can't be had here.
 * It keeps users, sessions, rooms and messages in memory and serves the client's calls
 * (POST /<command>, a JSON body and the login's cookie; the reply is a JSON object with "status")
 * and its event stream (GET /events, one JSON object a line). Words given at its start are
 * refused in messages and room infos (status 4). Its operator console (stdin lines, or command())
 * does what only an operator causes: maintenance, suspend USER, modify MSGID TEXT, delete MSGID.
 *
 * Start (README): mvn -q compile exec:java -Dexec.args="PORT [NGWORD...]"
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {

    private static final String SERVER_VERSION = "1.0";

    // Keys of the parallel message arrays, after the prefix "msg" or "latestMsg".
    private static final String[] MSG_KEYS = {"Ids", "UserIds", "Bodies", "Types", "Data", "ToUsers",
            "ReMsgs", "Systems", "Reads", "OriginMsgs", "Extras"};

    private static class Room {
        String id, world, domainId, readUpdateId = "";
        boolean oneToOne;
        JSONObject info;
        // Members in join order, each with its unread count.
        final Map<String, Integer> members = new LinkedHashMap<>();
        // User messages (system 0), oldest first.
        final List<Message> msgs = new ArrayList<>();
    }

    private static class Message {
        final String id, roomId, userId;
        String body, type = "", data = "", toUsers = "", reMsg = "", originMsg = "", extra = "";
        int system;
        boolean deleted;
        final Set<String> readers = new HashSet<>();

        Message(String id, String roomId, String userId, String body) {
            this.id = id;
            this.roomId = roomId;
            this.userId = userId;
            this.body = body;
        }

        JSONObject toEvent(int read) {
            return obj("event", "msg", "id", id, "roomId", roomId, "userId", userId, "body", body,
                    "type", type, "data", data, "toUsers", toUsers, "reMsg", reMsg, "system", system,
                    "read", read, "originMsg", originMsg, "extra", extra);
        }
    }

    // A reply status other than 0.
    private static class Fail extends Exception {
        final int status;

        Fail(int status) {
            this.status = status;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();
    private final String[] ngWords;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tenants = new HashMap<>();
    private final Set<String> suspended = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, HttpExchange> streams = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Message> messages = new HashMap<>();
    private boolean maintenance;
    private long msgCounter;

    public ChatServer(int port, String... ngWords) throws IOException {
        this.ngWords = ngWords;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        // A blank line on every stream, so that a client that went away is seen offline.
        keepAlive.scheduleAtFixedRate(() -> {
            synchronized (this) {
                for (String userId : new ArrayList<>(streams.keySet())) {
                    write(userId, "");
                }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            for (String userId : new ArrayList<>(streams.keySet())) {
                closeStream(userId);
            }
        }
        keepAlive.shutdown();
        server.stop(0);
        executor.shutdown();
    }

    public synchronized boolean isOnline(String userId) {
        return streams.containsKey(userId);
    }

    public synchronized void command(String line) {
        execute(line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ChatServer PORT [NGWORD...]");
            System.exit(2);
        }
        ChatServer chat = new ChatServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("ChatServer listening on http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + chat.getPort() + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(chat.execute(line));
            } catch (IllegalArgumentException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (path.equals("/events") && exchange.getRequestMethod().equals("GET")) {
            // The stream stays open: the server writes events to it until it ends.
            if (!openStream(exchange, cookie)) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
            return;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply;
        try {
            reply = call(path.substring(1), cookie, new JSONObject(text));
            reply.put("status", 0);
        } catch (Fail e) {
            reply = obj("status", e.status);
        } catch (JSONException | RuntimeException e) {
            reply = obj("status", 5);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject call(String command, String cookie, JSONObject body)
            throws Fail, JSONException {
        if (command.equals("login")) {
            return login(body);
        }
        String userId = sessions.get(cookie);
        if (userId == null) {
            throw new Fail(5);
        }
        switch (command) {
            case "logout":
                sessions.remove(cookie);
                closeStream(userId);
                return new JSONObject();
            case "createRoom":
                return createRoom(userId, body);
            case "invite":
                return invite(userId, body);
            case "leave":
                Room left = member(body.optString("roomId"), userId);
                sendToRoom(left, systemMsg(left.id, 2, userId, "", "").toEvent(0));
                left.members.remove(userId);
                return new JSONObject();
            case "read":
                return read(userId, body);
            case "clearUnreadCount":
                member(body.optString("roomId"), userId).members.put(userId, 0);
                return new JSONObject();
            case "getAllRooms":
                JSONArray all = new JSONArray();
                for (Room room : rooms.values()) {
                    if (room.members.containsKey(userId)) {
                        all.put(roomJson(room, userId));
                    }
                }
                return obj("rooms", all);
            case "getLatestMsgs":
                return getLatestMsgs(userId, body);
            case "getRoomsInfo":
                JSONArray roomIds = body.getJSONArray("roomIds");
                JSONArray infos = new JSONArray();
                for (int i = 0; i < roomIds.length(); i++) {
                    infos.put(member(roomIds.getString(i), userId).info);
                }
                return obj("roomsInfo", infos);
            case "setRoomInfo":
                return setRoomInfo(userId, body);
            case "sendMsg":
                return sendMsg(userId, body);
            default:
                throw new Fail(5);
        }
    }

    private JSONObject login(JSONObject body) throws Fail, JSONException {
        String userId = body.getString("userId");
        String password = body.getString("password");
        if (maintenance) {
            throw new Fail(3);
        }
        if (suspended.contains(userId)) {
            throw new Fail(2);
        }
        String known = passwords.putIfAbsent(userId, password);
        if (known != null && !known.equals(password)) {
            throw new Fail(1);
        }
        String tenantId = body.optString("tenantId");
        tenants.put(userId, tenantId);
        String cookie = UUID.randomUUID().toString();
        sessions.put(cookie, userId);

        // Rooms holding an unread user message that names this user in its toUsers.
        JSONArray mentioned = new JSONArray();
        for (Room room : rooms.values()) {
            if (!room.members.containsKey(userId)) {
                continue;
            }
            for (Message m : room.msgs) {
                if (!m.deleted && !m.userId.equals(userId) && !m.readers.contains(userId)
                        && Arrays.asList(m.toUsers.split(",")).contains(userId)) {
                    mentioned.put(roomJson(room, userId));
                    break;
                }
            }
        }
        return obj("cookie", cookie, "serverVersion", SERVER_VERSION, "chatEnabled", true,
                "pushEnabled", false, "domainId", tenantId, "permitLevel", 0,
                "blockeeIds", new JSONArray(), "mentionedRooms", mentioned);
    }

    private JSONObject createRoom(String userId, JSONObject body) throws JSONException {
        String world = body.optString("world");
        boolean oneToOne = body.optBoolean("oneToOne");
        List<String> others = strings(body.getJSONArray("otherUserIds"));
        if (oneToOne) {
            Set<String> pair = new HashSet<>(others);
            pair.add(userId);
            for (Room room : rooms.values()) {
                if (room.oneToOne && room.world.equals(world) && room.members.keySet().equals(pair)) {
                    return obj("roomId", room.id, "isCreated", false, "failedUserIds", new JSONArray(),
                            "onlineStates", onlines(others));
                }
            }
        }
        Room room = new Room();
        room.id = "r" + (rooms.size() + 1);
        room.world = world;
        room.oneToOne = oneToOne;
        room.domainId = tenants.getOrDefault(userId, "");
        room.info = roomInfo(body.optJSONObject("roomInfo"));
        rooms.put(room.id, room);
        room.members.put(userId, 0);
        List<String> added = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String other : others) {
            if (!passwords.containsKey(other)) {
                failed.add(other);
            } else if (room.members.putIfAbsent(other, 0) == null) {
                added.add(other);
            }
        }
        for (String other : added) {
            sendToRoom(room, systemMsg(room.id, 1, other, userId, "").toEvent(0));
        }
        return obj("roomId", room.id, "isCreated", true, "failedUserIds", new JSONArray(failed),
                "onlineStates", onlines(added));
    }

    private JSONObject invite(String userId, JSONObject body) throws Fail, JSONException {
        Room room = member(body.optString("roomId"), userId);
        List<String> invited = new ArrayList<>();
        for (String id : strings(body.getJSONArray("userIds"))) {
            if (!passwords.containsKey(id) || invited.contains(id)) {
                continue;
            }
            invited.add(id);
            if (room.members.putIfAbsent(id, 0) == null) {
                sendToRoom(room, systemMsg(room.id, 1, id, userId, "").toEvent(0));
            }
        }
        if (invited.isEmpty()) {
            throw new Fail(5);
        }
        return obj("userIds", new JSONArray(invited), "onlineStates", onlines(invited));
    }

    private JSONObject read(String userId, JSONObject body) throws Fail {
        Room room = member(body.optString("roomId"), userId);
        room.members.put(userId, 0);
        Set<String> senders = new LinkedHashSet<>();
        for (Message m : room.msgs) {
            if (m.userId.equals(userId) || !m.readers.add(userId)) {
                continue;
            }
            send(m.userId, systemMsg(room.id, 3, userId, "", m.id).toEvent(m.readers.size()));
            room.readUpdateId = m.id;
            senders.add(m.userId);
        }
        for (String sender : senders) {
            send(sender, obj("event", "readUpdateId", "roomId", room.id));
        }
        return new JSONObject();
    }

    private JSONObject getLatestMsgs(String userId, JSONObject body) throws Fail, JSONException {
        Room room = member(body.optString("roomId"), userId);
        int limit = body.getInt("limit");
        String lastMsgId = body.opt("lastMsgId") instanceof String s ? s : "";
        List<Message> found = new ArrayList<>();
        for (Message m : room.msgs) {
            if (!m.deleted && (lastMsgId.isEmpty() || m.id.compareTo(lastMsgId) < 0)) {
                found.add(m);
            }
        }
        JSONObject reply = new JSONObject();
        putMsgs(reply, "msg", found.subList(Math.max(0, found.size() - limit), found.size()));
        return reply;
    }

    private JSONObject setRoomInfo(String userId, JSONObject body) throws Fail, JSONException {
        Room room = member(body.optString("roomId"), userId);
        JSONObject info = roomInfo(body.optJSONObject("roomInfo"));
        if (hasNgWord(info.getString("name")) || hasNgWord(info.getString("extra"))) {
            throw new Fail(4);
        }
        JSONObject old = room.info;
        room.info = info;
        sendToRoom(room, obj("event", "roomInfo", "roomId", room.id, "roomInfo", info, "oldRoomInfo", old));
        return new JSONObject();
    }

    private JSONObject sendMsg(String userId, JSONObject body) throws Fail {
        Room room = member(body.optString("roomId"), userId);
        Message m = new Message(newId(), room.id, userId, body.optString("body"));
        if (hasNgWord(m.body)) {
            throw new Fail(4);
        }
        m.type = body.optString("type");
        m.data = body.optString("data");
        m.toUsers = body.optString("toUsers");
        m.reMsg = body.optString("reMsg");
        m.extra = body.optString("extra");
        room.msgs.add(m);
        messages.put(m.id, m);
        for (String other : room.members.keySet()) {
            if (!other.equals(userId)) {
                room.members.merge(other, 1, Integer::sum);
            }
        }
        sendToRoom(room, m.toEvent(0));
        return obj("msgId", m.id, "unixTime", (int) Long.parseLong(m.id.substring(0, 8), 16));
    }

    // One operator console line; returns what it did.
    private synchronized String execute(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("maintenance") && words.length == 1) {
            maintenance = true;
            for (String userId : new ArrayList<>(streams.keySet())) {
                send(userId, obj("event", "maintenance"));
                closeStream(userId);
            }
            sessions.clear();
            return "maintenance on: streams closed, sessions ended";
        }
        if (words[0].equals("suspend") && words.length == 2) {
            String userId = words[1];
            suspended.add(userId);
            send(userId, obj("event", "suspended"));
            closeStream(userId);
            sessions.values().removeIf(userId::equals);
            return "suspended " + userId;
        }
        if (words[0].equals("modify") && words.length == 3) {
            Message m = message(words[1]);
            m.body = words[2];
            Message event = systemMsg(m.roomId, 5, "", m.body, m.id);
            event.data = m.data;
            event.toUsers = m.toUsers;
            event.reMsg = m.reMsg;
            event.extra = m.extra;
            sendToRoom(rooms.get(m.roomId), event.toEvent(0));
            return "modified " + m.id + ": " + m.body;
        }
        if (words[0].equals("delete") && words.length == 2) {
            Message m = message(words[1]);
            m.deleted = true;
            sendToRoom(rooms.get(m.roomId), systemMsg(m.roomId, 4, "", "", m.id).toEvent(0));
            return "deleted " + m.id;
        }
        throw new IllegalArgumentException("unknown command: " + line);
    }

    private Message message(String msgId) {
        Message m = messages.get(msgId);
        if (m == null) {
            throw new IllegalArgumentException("unknown message id: " + msgId);
        }
        return m;
    }

    private synchronized boolean openStream(HttpExchange exchange, String cookie) throws IOException {
        String userId = sessions.get(cookie);
        if (userId == null) {
            return false;
        }
        exchange.sendResponseHeaders(200, 0);
        closeStream(userId);
        streams.put(userId, exchange);
        return true;
    }

    private void closeStream(String userId) {
        HttpExchange exchange = streams.remove(userId);
        if (exchange != null) {
            exchange.close();
        }
    }

    private void send(String userId, JSONObject event) {
        write(userId, event.toString());
    }

    // Writes one line to the user's stream, if it has one; a failed write drops the stream.
    private void write(String userId, String line) {
        HttpExchange exchange = streams.get(userId);
        if (exchange == null) {
            return;
        }
        try {
            OutputStream out = exchange.getResponseBody();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            closeStream(userId);
        }
    }

    private void sendToRoom(Room room, JSONObject event) {
        for (String userId : new ArrayList<>(room.members.keySet())) {
            send(userId, event);
        }
    }

    private Room member(String roomId, String userId) throws Fail {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) {
            throw new Fail(5);
        }
        return room;
    }

    private Message systemMsg(String roomId, int system, String userId, String body, String originMsg) {
        Message m = new Message(newId(), roomId, userId, body);
        m.system = system;
        m.originMsg = originMsg;
        return m;
    }

    // 24 lower-case hex digits: 8 of Unix seconds, then 16 of a counter.
    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++msgCounter);
    }

    private boolean hasNgWord(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return Arrays.stream(ngWords).anyMatch(w -> !w.isEmpty() && lower.contains(w.toLowerCase(Locale.ROOT)));
    }

    private JSONArray onlines(List<String> userIds) {
        JSONArray states = new JSONArray();
        for (String userId : userIds) {
            states.put(streams.containsKey(userId));
        }
        return states;
    }

    // A room as the given member sees it.
    private JSONObject roomJson(Room room, String userId) throws JSONException {
        List<String> others = new ArrayList<>(room.members.keySet());
        others.remove(userId);
        JSONObject json = obj("id", room.id, "private", true, "oneToOne", room.oneToOne,
                "clientUnreadCount", room.members.get(userId), "world", room.world,
                "domainId", room.domainId, "readUpdateId", room.readUpdateId,
                "otherUserIds", new JSONArray(others), "otherUserOnlines", onlines(others));
        Message latest = null;
        for (Message m : room.msgs) {
            if (!m.deleted) {
                latest = m;
            }
        }
        putMsgs(json, "latestMsg", latest == null ? List.of() : List.of(latest));
        return json;
    }

    // The parallel message arrays, named prefix + MSG_KEYS.
    private static void putMsgs(JSONObject json, String prefix, List<Message> msgs) throws JSONException {
        JSONArray[] arrays = new JSONArray[MSG_KEYS.length];
        for (int i = 0; i < MSG_KEYS.length; i++) {
            arrays[i] = new JSONArray();
            json.put(prefix + MSG_KEYS[i], arrays[i]);
        }
        for (Message m : msgs) {
            Object[] values = {m.id, m.userId, m.body, m.type, m.data, m.toUsers, m.reMsg, m.system,
                    m.readers.size(), m.originMsg, m.extra};
            for (int i = 0; i < values.length; i++) {
                arrays[i].put(values[i]);
            }
        }
    }

    private static JSONObject roomInfo(JSONObject info) {
        return info == null ? obj("name", "", "extra", "")
                : obj("name", info.optString("name"), "extra", info.optString("extra"));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    // A JSON object of key, value pairs; values are never null or NaN, so put does not throw.
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
