/*
 * Holds the fields every chat message shares and builds the right subclass from raw server values.
 * KONNECT changes the protected fields of stored messages as read, modify and delete events
 * arrive. getDate derives the time from the id, not from a stored field.
 */
package jp.co.obbetec.konnect;

/**
 * Base of every message; createMsg picks the subclass from the system code and the type, so the
 * subclass stands for both.
 */
public abstract class Msg {

    private String id;
    private String roomId;
    private String userId;
    protected String body;
    protected String data;
    protected String[] toUsers;
    private String reMsg;
    private int read;
    private String originMsgId;
    /**
     * Set directly by KONNECT from a read event's read value; read itself belongs to the read
     * message.
     */
    protected int readCount;
    protected String extra;

    Msg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int systemCode, int read, String originMsgId, int readCount, String extra) {
        this.id = id;
        this.roomId = roomId;
        this.userId = userId;
        this.body = body;
        this.data = data;
        this.toUsers = toUsers;
        this.reMsg = reMsg;
        this.read = read;
        this.originMsgId = originMsgId;
        this.readCount = readCount;
        this.extra = extra;
    }

    static Msg createMsg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int systemCode, int read, String originMsgId, int readCount, String extra) {
        // System codes 1 to 5 take precedence over type, and 0 or any other code falls through to
        // the type checks. Each system subclass gets only its own fields; e.g. code 4 keeps only
        // id, room and origin id.
        switch (systemCode) {
            case 1:
                return new JoinedMsg(id, roomId, userId, body);
            case 2:
                return new LeftMsg(id, roomId, userId);
            case 3:
                return new ReadMsg(id, roomId, userId, originMsgId, read);
            case 4:
                return new DeletedMsg(id, roomId, originMsgId);
            case 5:
                return new ModifiedMsg(id, roomId, body, data, toUsers, reMsg, originMsgId, extra);
        }
        // With the literal first, a null type falls through to TextMsg, as does any unknown type.
        if ("image".equals(type)) {
            return new ImageMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
        }
        if ("file".equals(type)) {
            return new FileMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
        }
        if ("stamp".equals(type)) {
            return new StampMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
        }
        return new TextMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
    }

    public String getId() {
        return id;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBody() {
        return body;
    }

    public String getData() {
        return data;
    }

    public String[] getToUsers() {
        return toUsers;
    }

    public String getReMsg() {
        return reMsg;
    }

    public int getRead() {
        return read;
    }

    public String getOriginMsgId() {
        return originMsgId;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * The first 8 hex digits of a message id are its Unix seconds; a message without an id (still
     * pending) has no date and gives 0.
     */
    public long getDate() {
        // Needs at least 8 hex digits at the start; e.g. an id starting 5f5e1000 gives 1600000000
        // seconds, returned as 1600000000000 milliseconds.
        return id == null ? 0 : Long.parseLong(id.substring(0, 8), 16) * 1000L;
    }

}
