/*
 * Talks to the chat server. Each public request hands a JSON command to call, which runs request
 * on a pooled thread and passes the reply to a callback, mostly a Reply that sends status 0 to
 * onOK and others to onNG. connect reads the stored account; on success it stores the cookie that
 * open adds to every later request, refreshes rooms, then keeps reading the events connection on
 * that same thread and feeds each line to onEvent. The cached rooms, the user messages seen by id
 * and the current events connection are shared by those worker threads, on which every callback
 * and listener method runs.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat client. Each call is POST server/&lt;command&gt; with a JSON body and the login's cookie,
 * made off the caller's thread; its reply's status (0 ok, 1 wrong password, 2 suspended,
 * 3 maintenance, 4 NG word, 5 other error) reaches the callback. After login the events of
 * GET server/events, one JSON object a line, reach the listener.
 */
public class KONNECT {

    private static final String TAG = KONNECT.class.getSimpleName();

    static final int STATUS_OK = 0;
    static final int STATUS_WRONG_PASSWORD = 1;
    static final int STATUS_SUSPENDED = 2;
    static final int STATUS_MAINTENANCE = 3;
    static final int STATUS_NG_WORD = 4;
    /**
     * Also assumed for any reply that has no status field.
     */
    static final int STATUS_ERROR = 5;

    /**
     * Every method runs on a worker thread. onClose comes once each time an events reader ends,
     * whether the server closed the stream, reading failed or disconnect took the stream away.
     */
    public interface Listener {
        void onLoginSuccess(String serverVersion, boolean isChatEnabled, boolean isPushEnabled, List<String> blockeeIds, List<Room> mentionedRooms);
        void onLoginError();
        void onWrongPassword();
        void onSuspendedByAdmin();
        void onServerMaintenance();
        void onMsg(Msg msg);
        void onMsgRead(UserMsg msg);
        void onMsgModified(UserMsg msg);
        void onMsgDeleted(UserMsg msg);
        void onJoin(String roomId, String userId, String inviterId);
        void onLeave(String roomId, String userId);
        void onRoomInfoUpdated(String roomId, RoomInfo roomInfo, RoomInfo oldRoomInfo);
        void onRoomReadUpdateIdChanged(String roomId);
        void onClose();
    }

    public interface Callback {
        void onSuccess();
        void onError();
    }

    public interface Create11PrivateRoomCallback {
        void onSuccess(String roomId, boolean isCreated);
        void onError();
    }

    public interface CreateGroupPrivateRoomCallback {
        void onSuccess(String roomId, List<String> failedUserIds, List<Boolean> onlineStates);
        void onError();
    }

    public interface InviteCallback {
        void onSuccess(String[] userIds, boolean[] onlineStates);
        void onError();
    }

    public interface GetLatestMsgsCallback {
        void onSuccess(List<Msg> msgs);
        void onError();
    }

    public interface GetRoomsInfoCallback {
        void onSuccess(RoomInfo[] roomsInfo);
        void onError();
    }

    /**
     * pendingMsgId is the pendingMsgs row that the message stays in after a failure.
     */
    public interface SendCallback {
        void onSuccess(String roomId, int unixTime);
        void onError(long pendingMsgId);
        void onErrorDueToContainingNGWord(long pendingMsgId);
    }

    public interface SetRoomInfoCallback {
        void onSuccess();
        void onError();
        void onErrorDueToContainingNGWord();
    }

    public interface DownloadCallback {
        void onProgress(int progress);
        void onSuccess();
        void onError();
    }

    /**
     * A reply whose status 0 goes to onOK, any other to onNG.
     */
    private abstract static class Reply implements KcBaseCallback {
        /**
         * A JSONException thrown by onOK, such as one for a missing field, goes up to call, which
         * then calls onNG with STATUS_ERROR; any steps of onOK before the throw have already run.
         */
        @Override
        public void invoke(int status, JSONObject json) throws JSONException {
            if (status == STATUS_OK) {
                onOK(json);
            } else {
                onNG(status);
            }
        }

        abstract void onOK(JSONObject json) throws JSONException;
    }

    /**
     * Always ends with a slash, so open can append the command directly; "…/api" and "…/api/" give
     * the same prefix.
     */
    private final String server;
    private final Listener listener;
    /**
     * When false, open gives HTTPS connections the socket factory and hostname verifier from
     * SSLCertificateUtils instead of the defaults.
     */
    private final boolean validateSSLCertificate;
    private final String tenantId;
    /**
     * One writable database for the client's life, used from every worker thread.
     */
    private final SQLiteDatabase db;
    // The rooms of the last getAllRooms, and the user messages seen, by id.
    private volatile List<Room> rooms = new ArrayList<>();
    /**
     * Nothing here removes entries. The values are the same objects later handed to listeners, and
     * read, modify and delete events update them in place.
     */
    private final Map<String, UserMsg> seenMsgs = new ConcurrentHashMap<>();
    /**
     * The stream that readEvents is serving, or null; readEvents compares identity with it to
     * learn the stream was taken away.
     */
    private volatile HttpURLConnection events;

    private KONNECT(Context context, String server, Listener listener, String appName, boolean encryptPassword, boolean validateSSLCertificate, String tenantId) {
        this.server = server.endsWith("/") ? server : server + "/";
        this.listener = listener;
        this.validateSSLCertificate = validateSSLCertificate;
        this.tenantId = tenantId;
        // Set up before the database opens, so it comes before every DBUser call this client
        // makes.
        if (encryptPassword) {
            DBUser.enablePasswordEncrypt(context, appName);
        }
        // Opening may create or upgrade the file through DB, on the caller's thread.
        db = new DB(context).getWritableDatabase();
    }

    public static KONNECT initialize(Context context, String server, Listener listener, String appName, boolean encryptPassword, boolean validateSSLCertificate, String tenantId) {
        return new KONNECT(context, server, listener, appName, encryptPassword, validateSSLCertificate, tenantId);
    }

    public static String getVersion() {
        return KONNECTVersion.VERSION;
    }

    public void setAccount(String userId, String password) {
        DBUser.updateAccount(db, userId, password, tenantId);
    }

    /**
     * Logs in with the account of setAccount; false when there is none.
     */
    public boolean connect() {
        User user = DBUser.get(db);
        if (user.getId() == null) {
            return false;
        }
        // Returning true only means the login was queued; its outcome reaches the listener. Null
        // fields are left out of the body.
        call("login", json("userId", user.getId(), "password", user.getPassword(), "tenantId", user.getTenantId()), new Reply() {
            @Override
            void onOK(JSONObject json) throws JSONException {
                boolean chatEnabled = json.getBoolean("chatEnabled");
                boolean pushEnabled = json.getBoolean("pushEnabled");
                // The cookie is stored first, so the refreshRooms and openEvents requests below
                // already send it.
                DBUser.updateAtLogin(db, json.getString("cookie"), chatEnabled, pushEnabled, json.optString("domainId"), json.optInt("permitLevel"));
                // toRooms also records these rooms' latest user messages, so later events about
                // them can be applied.
                List<Room> mentionedRooms = toRooms(json.getJSONArray("mentionedRooms"));
                refreshRooms();
                HttpURLConnection connection;
                try {
                    // Opened before onLoginSuccess, so a failure here reports onLoginError and
                    // never onLoginSuccess.
                    connection = openEvents();
                } catch (IOException e) {
                    Log.w(TAG, "events: " + e, e);
                    onNG(STATUS_ERROR);
                    return;
                }
                listener.onLoginSuccess(json.getString("serverVersion"), chatEnabled, pushEnabled, Util.convertJSONStringArray(json.getJSONArray("blockeeIds")), mentionedRooms);
                // Blocks this pool thread for as long as the stream lasts; meanwhile the cached
                // pool starts other threads for later calls.
                readEvents(connection);
            }

            @Override
            public void onNG(int status) {
                // Statuses 4 and 5 and any unknown value all end in onLoginError.
                if (status == STATUS_WRONG_PASSWORD) {
                    listener.onWrongPassword();
                } else if (status == STATUS_SUSPENDED) {
                    listener.onSuspendedByAdmin();
                } else if (status == STATUS_MAINTENANCE) {
                    listener.onServerMaintenance();
                } else {
                    listener.onLoginError();
                }
            }
        });
        return true;
    }

    public void create11PrivateRoom(String world, String otherUserId, RoomInfo roomInfo, final Create11PrivateRoomCallback callback) {
        // A one-to-one room is requested with a single-element otherUserIds array.
        call("createRoom", json("world", world, "otherUserIds", new String[] {otherUserId}, "oneToOne", true, "roomInfo", roomInfo.toJSON()), new Reply() {
            @Override
            void onOK(JSONObject json) throws JSONException {
                String roomId = json.getString("roomId");
                boolean isCreated = json.getBoolean("isCreated");
                // Rooms are refreshed before the callback, so getRoomMembers and
                // getRoomUnreadCount called from it already see the room, unless that refresh
                // failed.
                refreshRooms();
                callback.onSuccess(roomId, isCreated);
            }

            @Override
            public void onNG(int status) {
                callback.onError();
            }
        });
    }

    public void createGroupPrivateRoom(String world, List<String> otherUserIds, RoomInfo roomInfo, final CreateGroupPrivateRoomCallback callback) {
        call("createRoom", json("world", world, "otherUserIds", otherUserIds, "oneToOne", false, "roomInfo", roomInfo.toJSON()), new Reply() {
            @Override
            void onOK(JSONObject json) throws JSONException {
                String roomId = json.getString("roomId");
                List<String> failedUserIds = Util.convertJSONStringArray(json.getJSONArray("failedUserIds"));
                List<Boolean> onlineStates = Util.convertJSONBooleanArray(json.getJSONArray("onlineStates"));
                refreshRooms();
                callback.onSuccess(roomId, failedUserIds, onlineStates);
            }

            @Override
            public void onNG(int status) {
                callback.onError();
            }
        });
    }

    public void invite(String roomId, String[] userIds, final InviteCallback callback) {
        call("invite", json("roomId", roomId, "userIds", userIds), new Reply() {
            @Override
            void onOK(JSONObject json) throws JSONException {
                // Copies the reply's lists into the arrays that InviteCallback takes, unboxing
                // onlineStates element by element.
                String[] invited = Util.convertJSONStringArray(json.getJSONArray("userIds")).toArray(new String[0]);
                List<Boolean> online = Util.convertJSONBooleanArray(json.getJSONArray("onlineStates"));
                boolean[] onlineStates = new boolean[online.size()];
                for (int i = 0; i < onlineStates.length; i++) {
                    onlineStates[i] = online.get(i);
                }
                refreshRooms();
                callback.onSuccess(invited, onlineStates);
            }

            @Override
            public void onNG(int status) {
                callback.onError();
            }
        });
    }

    public void leave(String roomId) {
        call("leave", json("roomId", roomId), new Reply() {
            @Override
            void onOK(JSONObject json) {
                refreshRooms();
            }

            @Override
            public void onNG(int status) {
                // There is no callback: a failure is only logged, and the rooms stay as they were.
                Log.w(TAG, "leave: status " + status);
            }
        });
    }

    public void getAllRooms() {
        // Gives no result itself; the refreshed rooms show only through getRoomMembers and
        // getRoomUnreadCount.
        FileLoadUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                refreshRooms();
            }
        });
    }

    /**
     * The other members of the room, as the last getAllRooms gave them.
     */
    public List<String> getRoomMembers(String roomId) {
        Room room = findRoom(roomId);
        // An unknown room id gives a new empty list rather than null.
        return room == null ? new ArrayList<String>() : room.getOtherUserIds();
    }

    public int getRoomUnreadCount(String roomId) {
        Room room = findRoom(roomId);
        // An unknown room reads as 0, the same as a room with nothing unread.
        return room == null ? 0 : room.getUnreadCount();
    }

    public void read(String roomId, Callback callback) {
        callAndRefresh("read", roomId, callback);
    }

    public void clearUnreadCount(String roomId, Callback callback) {
        callAndRefresh("clearUnreadCount", roomId, callback);
    }

    public void getLatestMsgs(String roomId, int limit, String lastMsgId, final GetLatestMsgsCallback callback) {
        KcGetLatestMsgsCallback kcCallback = new KcGetLatestMsgsCallback() {
            @Override
            public void onOK(List<Msg> latestMsgs) {
                // Recorded so that later read, modified or deleted events for these messages reach
                // the listener.
                remember(latestMsgs);
                callback.onSuccess(latestMsgs);
            }

            @Override
            public void onNG(int status) {
                callback.onError();
            }
        };
        // Set before call queues the request, so the field is in place when the reply arrives on a
        // worker thread.
        kcCallback.roomId = roomId;
        // A null lastMsgId is left out of the body.
        call("getLatestMsgs", json("roomId", roomId, "limit", limit, "lastMsgId", lastMsgId), kcCallback);
    }

    public void getRoomsInfo(String[] roomIds, final GetRoomsInfoCallback callback) {
        call("getRoomsInfo", json("roomIds", roomIds), new Reply() {
            @Override
            void onOK(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("roomsInfo");
                RoomInfo[] roomsInfo = new RoomInfo[array.length()];
                for (int i = 0; i < roomsInfo.length; i++) {
                    // Kept in the reply's order.
                    roomsInfo[i] = new RoomInfo(array.getJSONObject(i));
                }
                callback.onSuccess(roomsInfo);
            }

            @Override
            public void onNG(int status) {
                callback.onError();
            }
        });
    }

    public void setRoomInfo(String roomId, RoomInfo roomInfo, final SetRoomInfoCallback callback) {
        call("setRoomInfo", json("roomId", roomId, "roomInfo", roomInfo.toJSON()), new Reply() {
            @Override
            void onOK(JSONObject json) {
                callback.onSuccess();
            }

            @Override
            public void onNG(int status) {
                // Only an NG word has its own callback; every other failure goes to onError.
                if (status == STATUS_NG_WORD) {
                    callback.onErrorDueToContainingNGWord();
                } else {
                    callback.onError();
                }
            }
        });
    }

    /**
     * The message stays in pendingMsgs, marked as sending, until the server takes it; one that
     * holds an NG word stays there marked.
     */
    public void sendTextMsg(String text, final String roomId, String[] toUsers, String reMsg, String senderName, String extra, final SendCallback callback) {
        // The row is written before the request, with the stored account as sender, so the message
        // is in pendingMsgs whatever happens next.
        final long pendingId = DBPendingMsg.insert(db, roomId, text, "text", null, toUsers, reMsg, DBUser.get(db).getId(), extra);
        SendingMsgs.add(pendingId);
        // toUsers is sent as one comma-joined string, e.g. [u1, u2] becomes u1,u2; text messages
        // send empty data.
        call("sendMsg", json("roomId", roomId, "body", text, "type", "text", "data", "", "toUsers", Util.join(toUsers, ","), "reMsg", reMsg, "senderName", senderName, "extra", extra), new Reply() {
            @Override
            void onOK(JSONObject json) throws JSONException {
                // Read first: if unixTime is missing, the JSONException reaches onNG with
                // STATUS_ERROR before the row is deleted, so the message stays pending and onError
                // gets its id.
                int unixTime = json.getInt("unixTime");
                SendingMsgs.remove(pendingId);
                DBPendingMsg.delete(db, pendingId);
                callback.onSuccess(roomId, unixTime);
            }

            @Override
            public void onNG(int status) {
                // Cleared on every failure; the row stays, and only an NG word marks it.
                SendingMsgs.remove(pendingId);
                if (status == STATUS_NG_WORD) {
                    DBPendingMsg.setContainsNGWord(db, pendingId);
                    callback.onErrorDueToContainingNGWord(pendingId);
                } else {
                    callback.onError(pendingId);
                }
            }
        });
    }

    /**
     * The server ends the session and its event stream, which gives onClose.
     */
    public void logout() {
        // An empty body: the stored cookie alone identifies the session.
        call("logout", json(), new Reply() {
            @Override
            void onOK(JSONObject json) {
            }

            @Override
            public void onNG(int status) {
                Log.w(TAG, "logout: status " + status);
            }
        });
    }

    /**
     * Takes the event stream away; its reader ends at the next line or as the connection closes,
     * and gives onClose. Closing may wait for a read in progress, so it is done off the caller's
     * thread.
     */
    public void disconnect() {
        final HttpURLConnection connection = events;
        // Cleared before closing so readEvents sees the stream is no longer current. It is copied
        // into a local so the task closes this connection even if a new login sets events
        // meanwhile.
        events = null;
        if (connection != null) {
            FileLoadUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }
    }

    /**
     * Shared by read and clearUnreadCount: it sends only the room id and refreshes rooms before
     * reporting success.
     */
    private void callAndRefresh(String command, String roomId, final Callback callback) {
        call(command, json("roomId", roomId), new Reply() {
            @Override
            void onOK(JSONObject json) {
                refreshRooms();
                callback.onSuccess();
            }

            @Override
            public void onNG(int status) {
                callback.onError();
            }
        });
    }

    private Room findRoom(String roomId) {
        // Scans whichever list was current when called; a null roomId finds nothing.
        for (Room room : rooms) {
            if (room.getId().equals(roomId)) {
                return room;
            }
        }
        return null;
    }

    private void remember(List<Msg> msgs) {
        for (Msg msg : msgs) {
            // Only user messages are kept, and a later one with the same id replaces the earlier
            // one.
            if (msg instanceof UserMsg) {
                seenMsgs.put(msg.getId(), (UserMsg) msg);
            }
        }
    }

    private List<Room> toRooms(JSONArray array) throws JSONException {
        List<Room> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Room room = new Room(array.getJSONObject(i));
            // Each room's latest messages are recorded as it is parsed.
            remember(room.getLatestMsgs());
            ret.add(room);
        }
        return ret;
    }

    /**
     * Fetches the rooms on the calling thread; a failure keeps the rooms that were there.
     */
    private void refreshRooms() {
        try {
            JSONObject json = request("getAllRooms", json());
            // A reply without a status counts as an error. rooms is assigned only after the whole
            // array has parsed, so a half-read reply changes nothing.
            if (json.optInt("status", STATUS_ERROR) == STATUS_OK) {
                rooms = toRooms(json.getJSONArray("rooms"));
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "getAllRooms: " + e, e);
        }
    }

    private HttpURLConnection openEvents() throws IOException {
        HttpURLConnection connection = open("events");
        // A zero read timeout makes an idle stream wait indefinitely instead of timing out.
        connection.setReadTimeout(0);
        // Forces the request and response now, so a failed connection or an HTTP error throws
        // here, before events is set or login is reported. With no method set, this is a GET.
        connection.getInputStream();
        events = connection;
        return connection;
    }

    /**
     * Reads the stream until it ends or is no longer the client's; blank lines only keep it alive.
     */
    private void readEvents(HttpURLConnection connection) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // The line is read before the check, so a line that arrives after disconnect is
            // dropped, not dispatched.
            while ((line = reader.readLine()) != null && events == connection) {
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    onEvent(new JSONObject(line));
                } catch (JSONException e) {
                    // A malformed line, or one without an event field, is logged and the stream
                    // goes on.
                    Log.w(TAG, "event: " + e, e);
                }
            }
        } catch (IOException e) {
            // This includes the failure a blocked read gets when disconnect closes the connection.
            Log.w(TAG, "events: " + e);
        } finally {
            connection.disconnect();
            // Runs however the loop ended, so each reader gives one onClose.
            listener.onClose();
        }
    }

    private void onEvent(JSONObject json) throws JSONException {
        String event = json.getString("event");
        // Missing fields read as empty strings or 0, and an unknown event name is ignored.
        String roomId = json.optString("roomId");
        if ("msg".equals(event)) {
            // The system code is 0 when absent, so such an event becomes a user message chosen by
            // type; readCount starts at 0.
            onMsgEvent(Msg.createMsg(
                    json.getString("id"),
                    roomId,
                    json.optString("userId"),
                    json.optString("body"),
                    json.optString("type"),
                    json.optString("data"),
                    Util.split(json.optString("toUsers"), ","),
                    json.optString("reMsg"),
                    json.optInt("system"),
                    json.optInt("read"),
                    json.optString("originMsg"),
                    0,
                    json.optString("extra")));
        } else if ("roomInfo".equals(event)) {
            // Both roomInfo and oldRoomInfo must be present, otherwise readEvents' catch logs the
            // event and drops it.
            listener.onRoomInfoUpdated(roomId, new RoomInfo(json.getJSONObject("roomInfo")), new RoomInfo(json.getJSONObject("oldRoomInfo")));
        } else if ("readUpdateId".equals(event)) {
            listener.onRoomReadUpdateIdChanged(roomId);
        } else if ("suspended".equals(event)) {
            listener.onSuspendedByAdmin();
        } else if ("maintenance".equals(event)) {
            listener.onServerMaintenance();
        }
    }

    /**
     * Read, modified and deleted messages reach the listener as the user message seen before; one
     * never seen is dropped.
     */
    private void onMsgEvent(Msg msg) {
        if (msg instanceof UserMsg) {
            // Stored before anything else so read events for it can be matched. Rooms are
            // refreshed before onMsg, so unread counts seen from onMsg are current.
            seenMsgs.put(msg.getId(), (UserMsg) msg);
            refreshRooms();
            listener.onMsg(msg);
        } else if (msg instanceof JoinedMsg) {
            refreshRooms();
            listener.onJoin(msg.getRoomId(), msg.getUserId(), ((JoinedMsg) msg).getInviterId());
        } else if (msg instanceof LeftMsg) {
            refreshRooms();
            listener.onLeave(msg.getRoomId(), msg.getUserId());
        } else {
            // Read, modified and deleted messages carry the original's id. The stored object is
            // updated in place, and that same object reaches the listener.
            UserMsg origin = seenMsgs.get(msg.getOriginMsgId());
            if (origin == null) {
                return;
            }
            if (msg instanceof ReadMsg) {
                // The read message's read value becomes the original's readCount.
                origin.readCount = msg.getRead();
                origin.setReadNotified(true);
                listener.onMsgRead(origin);
            } else if (msg instanceof ModifiedMsg) {
                origin.setBody(msg.getBody());
                origin.setData(msg.getData());
                origin.setToUsers(msg.getToUsers());
                origin.setExtra(msg.getExtra());
                origin.setModified(true);
                // The date comes from the modify message's own id, through getDate.
                origin.setModifiedAt(msg.getDate());
                listener.onMsgModified(origin);
            } else if (msg instanceof DeletedMsg) {
                origin.setDeleted(true);
                origin.setDeletedAt(msg.getDate());
                listener.onMsgDeleted(origin);
            }
        }
    }

    /**
     * Makes one call off the caller's thread: a failed connection or an unreadable reply reaches
     * onNG with STATUS_ERROR.
     */
    private void call(final String command, final JSONObject body, final KcBaseCallback callback) {
        // Each call is its own task, so replies may complete in any order.
        FileLoadUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = request(command, body);
                    // A missing status reads as STATUS_ERROR; a JSONException thrown inside invoke
                    // also lands in the catch.
                    callback.invoke(json.optInt("status", STATUS_ERROR), json);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, command + ": " + e, e);
                    callback.onNG(STATUS_ERROR);
                }
            }
        });
    }

    private JSONObject request(String command, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = open(command);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is sent as UTF-8 JSON, with the cookie that open added.
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // An HTTP error status makes getInputStream throw IOException, which callers report as
            // STATUS_ERROR.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates; an empty
                // reply throws JSONException.
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        } finally {
            // Disconnected on success and failure alike.
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String command) throws IOException {
        String url = server + command;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS URLs are cast to HttpsURLConnection here.
        if (SSLCertificateUtils.isHttpsUrl(url) && ! validateSSLCertificate) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(SSLCertificateUtils.getSSLSocketFactoryIgnoreSSLCertificate());
            } catch (GeneralSecurityException e) {
                // Wrapped so that callers treat it like any other connection failure.
                throw new IOException(e);
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(SSLCertificateUtils.getHostnameVerifierIgnoreSSLCertificate());
        }
        // Read from the database on each request, so a cookie stored at login applies to every
        // later call; no cookie is sent while it is null.
        String cookie = DBUser.get(db).getToken();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    /**
     * A JSON object of key, value pairs: arrays and lists become JSON arrays, null values are left
     * out.
     */
    static JSONObject json(Object... pairs) {
        JSONObject ret = new JSONObject();
        try {
            // Arguments alternate key and value and must come in pairs with String keys; e.g.
            // json("roomId", "r1", "toUsers", new String[] {"u1"}, "lastMsgId", null) gives
            // {"roomId":"r1","toUsers":["u1"]}.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    ret.put((String) pairs[i], JSONObject.wrap(pairs[i + 1]));
                }
            }
        } catch (JSONException e) {
            // A value that JSONObject rejects becomes an unchecked exception, so callers need no
            // try.
            throw new IllegalArgumentException(e);
        }
        return ret;
    }

}
