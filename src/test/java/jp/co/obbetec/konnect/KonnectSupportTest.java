/*
 * Robolectric tests for the support code of the konnect package. They check which Msg subclass
 * createMsg picks for each system code and type, and Util's splitting and JSON conversion. They
 * check DBUser storing an encrypted account and clearing state when the user id changes, and
 * DBPendingMsg filtering by room, with the sending flag taken from SendingMsgs. The last test runs
 * DownloadEngine against a local HTTP server and then reads the file back from its cache after the
 * server stops.
 */
package jp.co.obbetec.konnect;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KonnectSupportTest {

    /**
     * Builds a message whose id begins with the hex digits the date check reads. Only the system
     * code and type vary; the other arguments stay fixed, including body "body", the two-line
     * field "img\nthumb", read count 2 and origin id "orig".
     */
    private static Msg msg(int system, String type) {
        return Msg.createMsg("5f5e1000000000000000000a", "r1", "u1", "body", type, "img\nthumb", new String[0], "", system, 2, "orig", 0, "ex");
    }

    @Test
    public void createMsgChoosesTheSubclassAndDatesFromTheId() {
        // With system code 0 the type chooses the class, and an empty or null type gives TextMsg.
        assertTrue(msg(0, "text") instanceof TextMsg);
        assertTrue(msg(0, "") instanceof TextMsg);
        assertTrue(msg(0, null) instanceof TextMsg);
        // Image takes its thumbnail from the second line of the two-line field, file takes its id
        // from the first line, and stamp keeps the whole field as its code.
        assertEquals("thumb", ((ImageMsg) msg(0, "image")).getThumbnailId());
        assertEquals("img", ((FileMsg) msg(0, "file")).getFileId());
        assertEquals("img\nthumb", ((StampMsg) msg(0, "stamp")).getCode());
        // System code 1 reads the inviter from the body, 2 gives LeftMsg, 3 keeps the read count,
        // 4 gives DeletedMsg with the origin id, and 5 gives ModifiedMsg with the body.
        assertEquals("body", ((JoinedMsg) msg(1, "")).getInviterId());
        assertTrue(msg(2, "") instanceof LeftMsg);
        assertEquals(2, msg(3, "").getRead());
        assertEquals("orig", msg(4, "").getOriginMsgId());
        assertTrue(msg(4, "") instanceof DeletedMsg);
        assertEquals("body", msg(5, "").getBody());
        assertTrue(msg(5, "") instanceof ModifiedMsg);
        // The expected date is the first eight hex digits of the id read as seconds and multiplied
        // by 1000 to give milliseconds.
        assertEquals(0x5f5e1000L * 1000L, msg(0, "text").getDate());
    }

    @Test
    public void utilSplitsJoinsAndConverts() throws Exception {
        assertArrayEquals(new String[0], Util.split(null, ","));
        assertArrayEquals(new String[0], Util.split("", ","));
        // Empty fields between two separators are kept.
        assertArrayEquals(new String[] {"a", "", "b"}, Util.split("a,,b", ","));
        // "|" is a regex metacharacter, but the quoted split treats it literally, and "." is not
        // treated as a wildcard.
        assertArrayEquals(new String[] {"a.b", "c"}, Util.split("a.b|c", "|"));
        assertEquals("a,b", Util.join(new String[] {"a", "b"}, ","));
        assertEquals(List.of(1, 2), Util.convertJSONIntegerArray(new JSONArray("[1,2]")));
        assertEquals(List.of(true, false), Util.convertJSONBooleanArray(new JSONArray("[true,false]")));
    }

    @Test
    public void dbUserKeepsTheAccountEncryptedAndResetsOnANewId() {
        // Turns on DBUser password encryption under the app name "app", so the stored password
        // column differs from the plain text checked below.
        DBUser.enablePasswordEncrypt(RuntimeEnvironment.getApplication(), "app");
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertTrue(DBUser.updateAccount(db, "alice", "pw", "t"));
        DBUser.updateAtLogin(db, "cookie", true, false, "d", 1);
        // A pending message queued under the first account; the later steps show it survives a
        // password change but not a change of user id.
        long pending = DBPendingMsg.insert(db, "r1", "hi", "text", null, new String[] {"bob"}, "", "alice", "x");
        android.database.Cursor cur = db.rawQuery("SELECT password FROM user", null);
        cur.moveToNext();
        assertNotEquals("pw", cur.getString(0));
        cur.close();
        assertEquals("cookie", DBUser.get(db).getToken());
        assertArrayEquals(new String[] {"alice", "pw", "t"}, DBUser.getIdPassTenantId(db));

        // Same id, password and tenant return false; a new password returns true and clears the
        // stored token.
        assertFalse(DBUser.updateAccount(db, "alice", "pw", "t"));
        assertTrue(DBUser.updateAccount(db, "alice", "pw2", "t"));
        assertNull(DBUser.get(db).getToken());
        assertNotNull(DBPendingMsg.get(db, pending));

        // A different user id returns true, removes the pending rows and leaves the table in
        // place.
        assertTrue(DBUser.updateAccount(db, "bob", "pw", "t"));
        assertNull(DBPendingMsg.get(db, pending));
        assertEquals("bob", DBUser.get(db).getId());
        assertTrue(DBPendingMsg.isTableExists(db));
    }

    @Test
    public void dbPendingMsgKeepsMessagesUntilDeleted() {
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long first = DBPendingMsg.insert(db, "r1", "one", "text", null, new String[] {"a", "b"}, "", "me", "x");
        // Null type and null recipients; this row later reads back as a TextMsg.
        long second = DBPendingMsg.insert(db, "r1", "two", null, null, null, "", "me", "y");
        DBPendingMsg.insert(db, "r2", "other", "text", null, null, "", "me", "z");
        // Marks the second message as sending before the read, so isSending on the loaded message
        // reflects SendingMsgs.
        SendingMsgs.add(second);
        assertTrue(DBPendingMsg.setContainsNGWord(db, first));

        // Only the rows of r1 come back, and the first two asserts show insertion order.
        List<UserMsg> msgs = DBPendingMsg.getAllOfRoom(db, "r1");
        assertEquals(2, msgs.size());
        assertEquals("one", msgs.get(0).getText());
        assertArrayEquals(new String[] {"a", "b"}, msgs.get(0).getToUsers());
        assertTrue(msgs.get(0).containsNGWord());
        assertFalse(msgs.get(0).isSending());
        assertTrue(msgs.get(1) instanceof TextMsg);
        assertTrue(msgs.get(1).isSending());

        SendingMsgs.remove(second);
        DBPendingMsg.delete(db, first);
        msgs = DBPendingMsg.getAllOfRoom(db, "r1");
        assertEquals(1, msgs.size());
        // After the first is deleted and the second leaves the sending set, only the second
        // remains.
        assertEquals(Long.valueOf(second), msgs.get(0).getPendingId());
    }

    @Test
    public void downloadEngineCachesAndReportsErrors() throws Exception {
        // Port 0 picks a free loopback port. The handler serves "file data" on /file and answers
        // 404 with no body anywhere else, since a length of -1 means no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] data = "file data".getBytes();
            boolean found = exchange.getRequestURI().getPath().equals("/file");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
            if (found) exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("ok file data", download("key", base + "/file"));
            // The cached copy is named "konnect_" followed by the key.
            assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "konnect_key").exists());
            // A null key with a 404 gives onError and writes nothing to the stream.
            assertEquals("error ", download(null, base + "/missing"));
        } finally {
            server.stop(0);
        }
        // With the server already stopped, the same key still succeeds, so this download comes
        // from the cached file.
        assertEquals("ok file data", download("key", base + "/file"));
    }

    /**
     * Runs one download and blocks until a callback ends it. It returns "ok" or "error", a space,
     * and the bytes written to out, and fails the test if no callback comes within 10 seconds.
     */
    private static String download(String key, String url) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        DownloadEngine.download(RuntimeEnvironment.getApplication(), key, out, url, Collections.<String, String>emptyMap(), true, new KONNECT.DownloadCallback() {
            @Override public void onProgress(int progress) {}
            @Override public void onSuccess() { result[0] = "ok"; done.countDown(); }
            @Override public void onError() { result[0] = "error"; done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0] + " " + out.toString();
    }

}
