/*
 * Stores messages that have not been sent yet in the SQLite table pendingMsgs, one row per
 * message, and rebuilds them as UserMsg objects. insert writes a row and returns its auto-assigned
 * id. getAllOfRoom and get attach that id to each rebuilt message as its pending id, along with
 * its current sending state from SendingMsgs, and delete removes the row by the same id.
 * Recipients are kept as one comma-joined string and split back on read. The NG-word flag starts
 * at 0 and is raised only by setContainsNGWord.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBPendingMsg {
    public static void createTable(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when insert leaves it out, and that
        // value becomes the message's pending id.
        db.execSQL("CREATE TABLE pendingMsgs("
            + "id          INTEGER PRIMARY KEY,"
            + "roomId      TEXT,"
            + "body        TEXT,"
            + "type        TEXT,"
            + "data        TEXT,"
            + "toUsers     TEXT,"
            + "reMsg       TEXT,"
            + "senderId    TEXT,"
            + "extra       TEXT,"
            + "containsNGWord INTEGER DEFAULT 0)");
        // The index serves the roomId lookups in deleteAllOfRoom and getAllOfRoom.
        db.execSQL("CREATE INDEX pendingMsgs_roomId_idx ON pendingMsgs(roomId)");
    }
    public static void dropTable(SQLiteDatabase db) {
        // The index is dropped before its table, and both statements use IF EXISTS so running this
        // on a database without the table does not fail.
        db.execSQL("DROP INDEX IF EXISTS pendingMsgs_roomId_idx");
        db.execSQL("DROP TABLE IF EXISTS pendingMsgs");
    }
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "pendingMsgs");
    }

    /**
     * Returns the new row id, which SQLiteDatabase.insert gives as -1 when the row could not be
     * written; containsNGWord is not set here and takes its default 0.
     */
    public static long insert(
            SQLiteDatabase db,
            String roomId,
            String body,
            String type,
            String data,
            String[] toUsers,
            String reMsg,
            String senderId,
            String extra) {

        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("body", body);
        values.put("type", type);
        values.put("data", data);
        // Recipients are stored as one string, e.g. {"u1","u2"} becomes "u1,u2"; the readers split
        // on commas, so the list comes back intact only when no id contains a comma.
        values.put("toUsers", Util.join(toUsers, ","));
        values.put("reMsg", reMsg);
        values.put("senderId", senderId);
        values.put("extra", extra);

        return db.insert("pendingMsgs", null, values);
    }

    public static void delete(SQLiteDatabase db, long id) {
        // The id is bound as a string; because the column has INTEGER affinity, SQLite converts it
        // to a number before comparing.
        db.delete("pendingMsgs", "id = ?", new String[] {"" + id});
    }

    public static void deleteAllOfRoom(SQLiteDatabase db, String roomId) {
        db.delete("pendingMsgs", "roomId = ?", new String[] {roomId});
    }

    public static List<UserMsg> getAllOfRoom(SQLiteDatabase db, String roomId) {
        Cursor cur = db.query(
                "pendingMsgs",
                new String[] {
                        "id",
                        "body",
                        "type",
                        "data",
                        "toUsers",
                        "reMsg",
                        "senderId",
                        "extra",
                        "containsNGWord"
                },
                "roomId = ?",
                new String[] {roomId},
                null,
                null,
                "id ASC");
        List<UserMsg> ret = new ArrayList<>();

        // Columns are read by position, so the indexes below must stay in step with the order of
        // the projection above.
        while (cur.moveToNext()) {
            long pendingId = cur.getLong(0);
            String body = cur.getString(1);
            String type = cur.isNull(2) ? null : cur.getString(2);
            String data = cur.isNull(3) ? null : cur.getString(3);
            String toStr = cur.isNull(4) ? null : cur.getString(4);
            String reMsg = cur.isNull(5) ? null : cur.getString(5);
            String senderId = cur.isNull(6) ? null : cur.getString(6);
            String extra = cur.isNull(7) ? null : cur.getString(7);
            // The flag is stored as an integer, so any value above 0 counts as set.
            boolean containsNGWord = cur.getInt(8) > 0;

            // The rebuilt message has a null server id and zero counters, and the result is cast
            // to UserMsg, so createMsg has to return a UserMsg for every type stored here.
            UserMsg m = (UserMsg)Msg.createMsg(
                    null,
                    roomId,
                    senderId,
                    body,
                    type,
                    data,
                    Util.split(toStr, ","),
                    reMsg,
                    0,
                    0,
                    null,
                    0,
                    extra);
            m.setContainsNGWord(containsNGWord);
            m.setPendingId(pendingId);
            // Sending state is not kept in the table; it is looked up from SendingMsgs by pending
            // id each time a message is rebuilt.
            m.setSending(SendingMsgs.isSending(m.getPendingId()));
            ret.add(m);
        }
        cur.close();
        return ret;
    }

    /**
     * Rebuilds the one row with this id the same way getAllOfRoom does, or returns null when no
     * row has it.
     */
    public static UserMsg get(SQLiteDatabase db, Long pId) {
        Cursor cur = db.query(
                "pendingMsgs",
                new String[] {
                        "roomId",
                        "body",
                        "type",
                        "data",
                        "toUsers",
                        "reMsg",
                        "senderId",
                        "extra",
                        "containsNGWord"
                },
                "id = ?",
                new String[] {"" + pId},
                null,
                null,
                null);
        UserMsg ret = null;

        if (cur.moveToNext()) {
            String roomId = cur.getString(0);
            String body = cur.getString(1);
            String type = cur.isNull(2) ? null : cur.getString(2);
            String data = cur.isNull(3) ? null : cur.getString(3);
            String toStr = cur.isNull(4) ? null : cur.getString(4);
            String reMsg = cur.isNull(5) ? null : cur.getString(5);
            String senderId = cur.isNull(6) ? null : cur.getString(6);
            String extra = cur.isNull(7) ? null : cur.getString(7);
            boolean containsNGWord = cur.getInt(8) > 0;

            ret = (UserMsg)Msg.createMsg(
                    null,
                    roomId,
                    senderId,
                    body,
                    type,
                    data,
                    Util.split(toStr, ","),
                    reMsg,
                    0,
                    0,
                    null,
                    0,
                    extra);
            ret.setContainsNGWord(containsNGWord);
            // The projection leaves id out, so the pending id comes from the argument.
            ret.setPendingId(pId);
            ret.setSending(SendingMsgs.isSending(ret.getPendingId()));
        }
        cur.close();
        return ret;
    }
    /**
     * ContentValues stores true as 1, which the readers treat as set; returns false when no row
     * has this id.
     */
    public static boolean setContainsNGWord(SQLiteDatabase db, long pendingId) {
        ContentValues values = new ContentValues();

        values.put("containsNGWord", true);

        return db.update(
                "pendingMsgs",
                values,
                "id = ?",
                new String[] {String.valueOf(pendingId)}) > 0;
    }
}
