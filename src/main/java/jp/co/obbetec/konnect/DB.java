/*
 * Opens the client's SQLite file and leaves building its two tables to DBUser and DBPendingMsg; a
 * version change drops both and builds them anew, so no rows survive an upgrade.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The client's database: the account (user) and the messages not yet sent (pendingMsgs).
 */
class DB extends SQLiteOpenHelper {

    private static final String NAME = "konnect.db";
    /**
     * Raising this makes onUpgrade run on the next open, which empties both tables.
     */
    private static final int VERSION = 1;

    DB(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAndCreateTable(db);
    }

    static boolean isTableExists(SQLiteDatabase db, String table) {
        // The name is a bind argument; any matching row means the table exists.
        Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
        boolean ret = cur.moveToNext();
        cur.close();
        return ret;
    }

    static void dropAndCreateTable(SQLiteDatabase db) {
        DBUser.dropTable(db);
        DBPendingMsg.dropTable(db);
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        DBUser.createTable(db);
        DBPendingMsg.createTable(db);
    }

}
