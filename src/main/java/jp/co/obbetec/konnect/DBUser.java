/*
 * Keeps the signed-in account in a one-row SQLite table named user and reads it back as a User.
 * createTable inserts that row with default flags. None of the updates here has a WHERE clause, so
 * each one writes to every row the table holds. After enablePasswordEncrypt has been called, id,
 * password, tenantId and cookie pass through a PasswordCipher on write and on read; otherwise they
 * are stored as given. updateAccount compares new credentials with the stored ones and resets the
 * database when the account changes, and updateAtLogin stores the session data returned at login.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class DBUser {
    public static final String TAG = DBUser.class.getSimpleName();
    /**
     * Shared by all calls; until it is set, enc and dec return their input unchanged.
     */
    private static PasswordCipher cipher = null;

    public static void enablePasswordEncrypt(Context context, String appName) {
        // Later calls keep the first cipher, even when they pass a different appName.
        if (cipher == null) {
            cipher = new PasswordCipher(context, appName);
        }
    }

    private static String enc(String src) {
        return cipher != null ? cipher.encrypt(src) : src;
    }

    /**
     * Decryption failures surface as the checked exceptions below, which get and getIdPassTenantId
     * catch and log.
     */
    private static String dec(String src) throws IllegalBlockSizeException, BadPaddingException {
        return cipher != null ? cipher.decrypt(src) : src;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user("
            + "id             TEXT,"
            + "password       TEXT,"
            + "tenantId       TEXT,"
            + "cookie         TEXT,"
            + "contractClosed INTEGER,"
            + "chatEnabled    INTEGER,"
            + "pushEnabled    INTEGER,"
            + "domainId       TEXT,"
            + "permitLevel    INTEGER)");
        // This default row is what the WHERE-less updates change, and its flags match the defaults
        // that get returns when nothing can be read.
        ContentValues values = new ContentValues();
        values.put("contractClosed", false);
        values.put("chatEnabled",    true);
        values.put("pushEnabled",    true);
        db.insert("user", null, values);
    }
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user");
    }
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "user");
    }

    public static boolean updateAccount(SQLiteDatabase db, String id, String password, String tenantId) {
        boolean ret = true;
        // get falls back to a User with null fields when the row is missing or cannot be
        // decrypted, so that state counts as a different account unless the new values are null
        // too.
        User user = get(db);
        String oldId = user.getId();
        String oldPassword = user.getPassword();
        String oldTenantId = user.getTenantId();
        // An account is the pair of id and tenantId, so the same id under another tenant also
        // resets the database.
        boolean isSameId = TextUtils.equals(id, oldId) && TextUtils.equals(tenantId, oldTenantId);
        boolean isSamePassword = TextUtils.equals(password, oldPassword);

        if (! isSameId || ! isSamePassword) { // アカウント情報が変わった場合は保存して true を返す
            if (! isSameId) { // 別アカウントの場合は古いデータを一旦破棄して保存
                Log.w(TAG, "Reset DB on userId change: [" + oldTenantId + "," + oldId + "]=>[" + tenantId + "," + id + "]");
                // The update below takes effect only if the user table holds a row again after
                // this call, such as the default row createTable inserts.
                DB.dropAndCreateTable(db);
                ContentValues values = new ContentValues();
                values.put("id",       enc(id));
                values.put("password", enc(password));
                values.put("tenantId", enc(tenantId));
                db.update("user", values, null, null);
            } else { // 同じアカウントで password の変更が行われた場合
                ContentValues values = new ContentValues();
                values.put("id",       enc(id));
                values.put("password", enc(password));
                values.put("tenantId", enc(tenantId));
                // The old session cookie is cleared, so a new one has to be stored through
                // updateAtLogin.
                values.putNull("cookie");
                db.update("user", values, null, null);
            }
            ret = true;
        } else { // 同じアカウントの場合は何も更新しない
            ret = false;
        }
        return ret;
    }

    /**
     * Only cookie is encrypted here; domainId and permitLevel are stored as given, and get reads
     * them back without decryption.
     */
    public static void updateAtLogin(SQLiteDatabase db, String cookie, boolean chatEnabled, boolean pushEnabled, String subDomainName, int permitLevel) {
        ContentValues values = new ContentValues();
        values.put("cookie", enc(cookie));
        values.put("chatEnabled", chatEnabled);
        values.put("pushEnabled", pushEnabled);
        values.put("domainId", subDomainName);
        values.put("permitLevel", permitLevel);
        db.update("user", values, null, null);
    }

    public static void enablePush(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("pushEnabled", true);
        db.update("user", values, null, null);
    }

    public static void disablePush(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("pushEnabled", false);
        db.update("user", values, null, null);
    }

    /**
     * Reads the first row. An empty table, or a row whose encrypted fields fail to decrypt, yields
     * the default User with null strings, chat and push enabled, and permitLevel 0.
     */
    public static User get(SQLiteDatabase db) {
        Cursor cur = db.query("user",
                new String[] {
                        "id",
                        "password",
                        "tenantId",
                        "cookie",
                        "contractClosed",
                        "chatEnabled",
                        "pushEnabled",
                        "domainId",
                        "permitLevel"
                },
                null,
                null,
                null,
                null,
                null);

        User ret = new User(null, null, null, null, false, true, true, null, 0);

        if (cur.moveToNext()) {
            try {
                // Each flag is true only when stored as exactly 1; any other integer reads as
                // false.
                ret = new User(
                        dec(cur.getString(0)),
                        dec(cur.getString(1)),
                        dec(cur.getString(2)),
                        dec(cur.getString(3)),
                        cur.getInt(4) == 1,
                        cur.getInt(5) == 1,
                        cur.getInt(6) == 1,
                        cur.getString(7),
                        cur.getInt(8));
            } catch (IllegalBlockSizeException | RuntimeException | BadPaddingException e) {
                Log.w(TAG, "" + e, e);
            }
        }
        cur.close();
        return ret;
    }

    public static String[] getIdPassTenantId(SQLiteDatabase db) {
        // All columns are selected and found by name, so a column missing from the table leaves
        // its slot as the empty string.
        Cursor cur = db.query("user", null, null, null, null, null, null);
        // Slot 0 holds id, slot 1 password and slot 2 tenantId.
        String[] ret = new String[] {"", "", ""};

        if (cur.moveToNext())
        {
            int c_id = cur.getColumnIndex("id");
            int c_password = cur.getColumnIndex("password");
            int c_tenantId = cur.getColumnIndex("tenantId");
            // Decryption runs in slot order, so a failure on password still leaves id filled and
            // the rest empty; with no cipher set, a NULL column gives null.
            try {
                if(c_id >= 0) ret[0] = dec(cur.getString(c_id));
                if(c_password >= 0) ret[1] = dec(cur.getString(c_password));
                if(c_tenantId >= 0) ret[2] = dec(cur.getString(c_tenantId));
            } catch (IllegalBlockSizeException | RuntimeException | BadPaddingException e) {
                Log.w(TAG, "" + e, e);
            }
        }
        cur.close();
        return ret;
    }

}
