/*
 * End-to-end Robolectric tests that drive SproChatModule against an in-process ChatServer over
 * HTTP. Results and events arrive as Unity messages logged under the "Unity" tag as
 * "object.method: message". await polls that log and records in seen which entries it has
 * consumed, so each expected line is taken only once. Other users act through raw HTTP posts with
 * their login cookie, and bobEvents collects the JSON lines the server streams to the second user.
 * Each test starts with the module logged in and stops the server when it ends.
 */
package jp.co.obraria.spro.chatmodule;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import chatserver.ChatServer;
import com.unity3d.player.UnityPlayer;
import jp.co.obbetec.konnect.KONNECT;
import jp.co.obbetec.konnect.RoomInfo;

/**
 * The chat calls from SproChatModule through KONNECT to the server stand-in; alice is the plug-in's
 * user, bob and carol are plain HTTP clients.
 */
@RunWith(RobolectricTestRunner.class)
public class SproChatModuleTest {

    /**
     * Log prefixes of the two receiver objects: R for the results of calls and N for native
     * events.
     */
    private static final String R = "KonnectChatResultReceiver.";
    private static final String N = "KonnectChatNativeMessage.";

    private ChatServer server;
    private String base;
    private String bob;
    private BlockingQueue<JSONObject> bobEvents;
    /**
     * Indexes of the Unity log entries already returned by await.
     */
    private final List<Integer> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port. errorPaths shows that text containing
        // "badword", even in mixed case, is rejected as an NG word.
        server = new ChatServer(0, "badword");
        base = "http://127.0.0.1:" + server.getPort() + "/";
        bob = login("bob");
        // The second user's event stream opens before the module logs in, so events caused by the
        // module's later actions reach the queue.
        bobEvents = events(bob);
        SproChatModule.initialize(RuntimeEnvironment.getApplication(), base, true);
        SproChatModule.setAccount("alice", "pw");
        assertTrue(SproChatModule.connect());
        // setUp waits for the login event, so every test begins connected.
        assertEquals("1.0;true;false;", await(N + "OnLoginSuccess"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeAndConnect() {
        assertEquals("1.1.283.621c386", SproChatModule.getVersion());
        assertTrue(server.isOnline("alice"));
    }

    @Test
    public void create11PrivateRoomReusesTheRoomOfTheSameTwo() throws Exception {
        SproChatModule.create11PrivateRoom("w", "bob");
        // The same pair of users gets r1 back; a different other user gets a new room, r2.
        assertEquals("Success;r1", await(R + "Create11PrivateRoomResult"));
        SproChatModule.create11PrivateRoom("w", "bob");
        assertEquals("Success;r1", await(R + "Create11PrivateRoomResult"));
        SproChatModule.create11PrivateRoom("w", "nobody");
        assertEquals("Success;r2", await(R + "Create11PrivateRoomResult"));
    }

    @Test
    public void createGroupPrivateRoomAndMembers() throws Exception {
        SproChatModule.createGroupPrivateRoom("w", "bob");
        assertEquals("Success;r1", await(R + "CreateGroupPrivateRoomResult"));
        // The join payload is the room id, the user who joined and the user who invited them, as
        // the carol invite below confirms.
        assertEquals("r1;bob;alice", await(N + "OnJoin"));
        // The first message event on the second user's stream has the inviter id as its body.
        assertEquals("alice", next(bobEvents, "msg").getString("body"));
        SproChatModule.getMembersInRoom("r1");
        // The member list leaves out the calling user.
        assertEquals("Success;bob", await(R + "GetMembersInRoomResult"));
    }

    @Test
    public void inviteAndLeave() throws Exception {
        // Only logs this user in; the returned cookie isn't used.
        login("carol");
        SproChatModule.createGroupPrivateRoom("w", "bob");
        await(R + "CreateGroupPrivateRoomResult");
        await(N + "OnJoin");
        SproChatModule.invite("r1", "carol");
        assertEquals("Success;carol", await(R + "InviteResult"));
        assertEquals("r1;carol;alice", await(N + "OnJoin"));
        SproChatModule.getMembersInRoom("r1");
        assertEquals("Success;bob;carol", await(R + "GetMembersInRoomResult"));
        SproChatModule.leave("r1");
        assertEquals("r1;alice", await(N + "OnLeave"));
        JSONObject left = next(bobEvents, "msg");
        while (left.getInt("system") != 2) left = next(bobEvents, "msg");
        assertEquals("alice", left.getString("userId"));
    }

    @Test
    public void getAllRoomsRefreshesMembersAndUnreadCounts() throws Exception {
        // Disconnecting first means the room and its two messages are created while the module is
        // offline, so roomWithRoomId has to pick them up.
        SproChatModule.disconnect();
        await(N + "OnClose");
        String roomId = post(bob, "createRoom", "{\"world\":\"w\",\"otherUserIds\":[\"alice\"],\"oneToOne\":false,\"roomInfo\":{}}").getString("roomId");
        post(bob, "sendMsg", "{\"roomId\":\"" + roomId + "\",\"body\":\"one\",\"type\":\"text\",\"extra\":\"\"}");
        post(bob, "sendMsg", "{\"roomId\":\"" + roomId + "\",\"body\":\"two\",\"type\":\"text\",\"extra\":\"\"}");
        SproChatModule.roomWithRoomId(roomId);
        // Polls up to 100 times at 50 ms, about 5 seconds, until the unread count reaches 2.
        for (int i = 0; i < 100 && SproChatModule.getUnreadCount(roomId) != 2; i++) Thread.sleep(50);
        assertEquals(2, SproChatModule.getUnreadCount(roomId));
        SproChatModule.getMembersInRoom(roomId);
        assertEquals("Success;bob", await(R + "GetMembersInRoomResult"));
        SproChatModule.clearUnreadCountForRoom(roomId);
        assertEquals("Success", await(R + "ClearUnreadCountForRoomResult"));
        assertEquals(0, SproChatModule.getUnreadCount(roomId));
    }

    @Test
    public void sendTextReachesTheMembersAndUpdatesTheRoomInfo() throws Exception {
        SproChatModule.create11PrivateRoom("w", "bob");
        await(R + "Create11PrivateRoomResult");
        // The semicolon in the text comes back in OnMsg as the full-width U+FF1B, so the ';'
        // separators of the payload stay unambiguous.
        SproChatModule.sendText("r1", "hel;lo", "club", "chat", false, false);
        String sent = await(R + "SendTextResult");
        assertTrue(sent, sent.matches("Success;r1;\\d+"));
        // A successful send is followed by its own room-info result.
        assertEquals("Success", await(R + "SetRoomsInfoResult"));
        SproChatModule.getRoomsInfo("r1");
        // The room info read back ends with the same number the send result carried.
        assertEquals("Success;" + sent.substring("Success;r1;".length()), await(R + "GetRoomsInfoResult"));
        assertEquals("hel\uFF1Blo;r1;alice", await(N + "OnMsg"));
        assertEquals("OnRoomInfoUpdate", await(N + "OnCommon"));
        JSONObject msg = next(bobEvents, "msg");
        while (msg.getInt("system") != 0) msg = next(bobEvents, "msg");
        // The message extra is the two given strings, then "User" and an empty field; the
        // latest-messages check shows a leave send marked "System;Leave" instead.
        assertEquals("club;chat;User;", msg.getString("extra"));
        SproChatModule.sendText("r1", "bye", "club", "chat", true, true);
        // With the last two flags true the text arrives as OnLeaveMsg, not OnMsg.
        assertEquals("bye;r1;alice", await(N + "OnLeaveMsg"));

        SproChatModule.getLatestMsgs("r1");
        String latest = await(R + "GetLatestMsgsResult");
        // Each message is flattened as body, user, a number and its extra fields, and the text
        // sent first comes first.
        assertTrue(latest, latest.matches("Success;hel\uFF1Blo;alice;\\d+;club;chat;User;;bye;alice;\\d+;club;chat;System;Leave"));

        // Each result sets the info of its own room, in whatever order the results come back.
        post(bob, "createRoom", "{\"world\":\"w\",\"otherUserIds\":[\"alice\"],\"oneToOne\":false,\"roomInfo\":{\"name\":\"b\",\"extra\":\"x\"}}");
        for (int i = 0; i < 5; i++) {
            SproChatModule.sendText("r1", "again", "club", "chat", false, false);
            // The r2 sends contain the NG word, so they set no room info, and r2 must keep the
            // extra "x" it was created with.
            SproChatModule.sendText("r2", "badword", "club", "chat", false, false);
        }
        // The results of these 10 sends and of "bye" above; only the 5 to r1 and "bye" set room info.
        for (int i = 0; i < 11; i++) await(R + "SendTextResult");
        // Waits for all six room-info results before reading r2, so none can still be in flight.
        for (int i = 0; i < 6; i++) await(R + "SetRoomsInfoResult");
        SproChatModule.getRoomsInfo("r2");
        assertEquals("Success;x", await(R + "GetRoomsInfoResult"));
    }

    @Test
    public void readMsgsInRoomTellsTheSenders() throws Exception {
        SproChatModule.create11PrivateRoom("w", "bob");
        await(R + "Create11PrivateRoomResult");
        SproChatModule.sendText("r1", "hello", "club", "chat", false, false);
        await(N + "OnMsg");
        post(bob, "sendMsg", "{\"roomId\":\"r1\",\"body\":\"hi\",\"type\":\"text\",\"extra\":\"\"}");
        JSONObject fromBob = next(bobEvents, "msg");
        while (fromBob.getInt("system") != 0 || !fromBob.getString("userId").equals("bob")) fromBob = next(bobEvents, "msg");
        post(bob, "read", "{\"roomId\":\"r1\"}");
        // When the second user reads r1, the module reports OnMsgRead with the text of its own
        // message.
        assertEquals("hello", await(N + "OnMsgRead"));
        // await matches by prefix, so this longer start picks out that specific OnCommon line.
        assertEquals("OnRoomReadUpdateIdChanged", await(N + "OnCommon: OnRoomReadUpdateIdChanged"));

        // Reading here sends a system-3 message whose originMsg is the other user's message id,
        // followed by a readUpdateId event.
        SproChatModule.readMsgsInRoom("r1");
        JSONObject read = next(bobEvents, "msg");
        while (read.getInt("system") != 3) read = next(bobEvents, "msg");
        assertEquals(fromBob.getString("id"), read.getString("originMsg"));
        assertEquals("r1", next(bobEvents, "readUpdateId").getString("roomId"));
    }

    @Test
    public void getRoomsInfoAllKeepsTheOrder() throws Exception {
        SproChatModule.create11PrivateRoom("w", "bob");
        await(R + "Create11PrivateRoomResult");
        post(bob, "createRoom", "{\"world\":\"w\",\"otherUserIds\":[\"alice\"],\"oneToOne\":false,\"roomInfo\":{\"name\":\"b\",\"extra\":\"\"}}");
        // Room ids are joined with "/", and the result holds one field per room in the requested
        // order.
        SproChatModule.getRoomsInfoAll("r2/r1");
        assertTrue(await(R + "GetRoomsInfoAllResult").matches("Success;1/\\d+"));
    }

    @Test
    public void serverAndOperatorEvents() throws Exception {
        SproChatModule.create11PrivateRoom("w", "bob");
        await(R + "Create11PrivateRoomResult");
        post(bob, "setRoomInfo", "{\"roomId\":\"r1\",\"roomInfo\":{\"name\":\"n\",\"extra\":\"e\"}}");
        assertEquals("OnRoomInfoUpdate", await(N + "OnCommon"));
        String id = post(bob, "sendMsg", "{\"roomId\":\"r1\",\"body\":\"hi\",\"type\":\"text\",\"extra\":\"\"}").getString("msgId");
        assertEquals("hi;r1;bob", await(N + "OnMsg"));
        // server.command acts as an operator through text commands: modify, delete, suspend and
        // maintenance.
        server.command("modify " + id + " changed");
        assertEquals("changed", await(N + "OnMsgModified"));
        server.command("delete " + id);
        // The deleted event carries the modified text.
        assertEquals("changed", await(N + "OnMsgDeleted"));
        server.command("suspend alice");
        assertEquals("OnSuspendByAdmin", await(N + "OnSuspendByAdmin"));
        // Suspension also closes the connection.
        assertEquals("OnClose", await(N + "OnClose"));
        server.command("maintenance");
        assertEquals("maintenance", next(bobEvents, "maintenance").getString("event"));
    }

    @Test
    public void logOutAndDisconnectClose() throws Exception {
        // logOut and disconnect both end in OnClose, and connect succeeds again after logOut.
        SproChatModule.logOut();
        assertEquals("OnClose", await(N + "OnClose"));
        assertTrue(SproChatModule.connect());
        await(N + "OnLoginSuccess");
        SproChatModule.disconnect();
        assertEquals("OnClose", await(N + "OnClose"));
    }

    @Test
    public void loginFailures() throws Exception {
        SproChatModule.logOut();
        await(N + "OnClose");
        // Each failure gives its own event: wrong password, suspended user and maintenance. With
        // the server stopped, a generic OnLoginError comes through OnCommon.
        SproChatModule.setAccount("alice", "wrong");
        SproChatModule.connect();
        assertEquals("OnWrongPassword", await(N + "OnWrongPassword"));
        server.command("suspend bob");
        SproChatModule.setAccount("bob", "pw");
        SproChatModule.connect();
        assertEquals("OnSuspendByAdmin", await(N + "OnSuspendByAdmin"));
        server.command("maintenance");
        SproChatModule.connect();
        assertEquals("OnServerMaintenance", await(N + "OnServerMaintenance"));
        server.stop();
        SproChatModule.connect();
        assertEquals("OnLoginError", await(N + "OnCommon"));
    }

    @Test
    public void errorPaths() throws Exception {
        SproChatModule.create11PrivateRoom("w", "bob");
        await(R + "Create11PrivateRoomResult");
        SproChatModule.sendText("r1", "a BadWord here", "club", "chat", false, false);
        assertEquals("NGWord", await(R + "SendTextResult"));
        // The rejected text stays in the pendingMsgs table of konnect.db with containsNGWord set
        // to 1.
        Cursor cur = RuntimeEnvironment.getApplication().openOrCreateDatabase("konnect.db", 0, null).rawQuery("SELECT body, containsNGWord FROM pendingMsgs", null);
        assertTrue(cur.moveToNext());
        assertEquals("a BadWord here", cur.getString(0));
        assertEquals(1, cur.getInt(1));
        cur.close();

        RoomInfo info = new RoomInfo();
        info.setName("badword");
        // Reads the private static konnect field by reflection to call setRoomInfo directly, and
        // reports the outcome through a "Test" Unity object.
        Field konnect = SproChatModule.class.getDeclaredField("konnect");
        konnect.setAccessible(true);
        ((KONNECT) konnect.get(null)).setRoomInfo("r1", info, new KONNECT.SetRoomInfoCallback() {
            @Override public void onSuccess() { UnityPlayer.UnitySendMessage("Test", "SetRoomInfo", "Success"); }
            @Override public void onError() { UnityPlayer.UnitySendMessage("Test", "SetRoomInfo", "Error"); }
            @Override public void onErrorDueToContainingNGWord() { UnityPlayer.UnitySendMessage("Test", "SetRoomInfo", "NGWord"); }
        });
        assertEquals("NGWord", await("Test.SetRoomInfo"));
        // Unknown room ids give Error.
        SproChatModule.getRoomsInfo("nope");
        assertEquals("Error", await(R + "GetRoomsInfoResult"));
        SproChatModule.invite("nope", "bob");
        assertEquals("Error", await(R + "InviteResult"));

        server.stop();
        // Stopping the server closes the connection, and the calls after it report Error.
        assertEquals("OnClose", await(N + "OnClose"));
        SproChatModule.create11PrivateRoom("w", "bob");
        assertEquals("Error", await(R + "Create11PrivateRoomResult"));
        SproChatModule.clearUnreadCountForRoom("r1");
        assertEquals("Error", await(R + "ClearUnreadCountForRoomResult"));
    }

    /** The message of the first Unity line "object.method: message" that starts so and was not awaited before. */
    private String await(String start) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, then fails and prints the whole log. A
        // match returns the text after the first ": ".
        for (int wait = 0; wait < 500; wait++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            for (int i = 0; i < logs.size(); i++) {
                String line = logs.get(i).msg;
                // seen holds log indexes, so the lowest unconsumed matching entry is taken first.
                if (!seen.contains(i) && line.startsWith(start)) {
                    seen.add(i);
                    return line.substring(line.indexOf(": ") + 2);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + start + " in " + ShadowLog.getLogsForTag("Unity"));
    }

    private static JSONObject next(BlockingQueue<JSONObject> events, String event) throws InterruptedException {
        // Drops events of other kinds until one with the wanted "event" value arrives, waiting up
        // to 10 seconds for each poll.
        for (JSONObject e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e.optString("event").equals(event)) return e;
        }
        throw new AssertionError("no " + event + " event");
    }

    private String login(String userId) throws Exception {
        // Login is posted without a cookie and returns the cookie the server hands back.
        return post(null, "login", "{\"userId\":\"" + userId + "\",\"password\":\"pw\"}").getString("cookie");
    }

    /**
     * Posts the body to base plus the command name, with the cookie when one is given, and fails
     * the test unless the reply status is 0.
     */
    private JSONObject post(String cookie, String command, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + command).openConnection();
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(reply.toString(), 0, reply.getInt("status"));
            return reply;
        }
    }

    private BlockingQueue<JSONObject> events(String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "events").openConnection();
        c.setRequestProperty("Cookie", cookie);
        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
        // Reads the stream line by line on a daemon thread, so the thread doesn't keep the JVM
        // running. Each non-empty line is one JSON event, and a read error simply ends the thread.
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) if (!line.isEmpty()) queue.add(new JSONObject(line));
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return queue;
    }

}
