/*
 * Base for messages sent by users, adding state to Msg: deleted and modified flags with their
 * times, NG-word and sending flags, a read-notified flag and a pending id. Its getters rename
 * Msg's fields for user messages (sender for userId, text for body), while the package-private
 * setters let package code change state and rewrite body, data, recipients and extra in place.
 */
package jp.co.obbetec.konnect;

public abstract class UserMsg extends Msg {

    private boolean isDeleted;
    private boolean isModified;
    /**
     * Both times stay 0 until setDeletedAt or setModifiedAt is called.
     */
    private long deletedAt;
    private long modifiedAt;
    private boolean containsNGWord;
    private boolean sending;
    private boolean readNotified;
    /**
     * Boxed so it can be null; it stays null until setPendingId is called.
     */
    private Long pendingId;

    UserMsg(String id, String chatRoomId, String senderId, String text, String type, String data, String[] toUsers, String reMsg, int systemCode, int read, String originMsgId, int readCount, String extra) {
        super(id, chatRoomId, senderId, text, type, data, toUsers, reMsg, systemCode, read, originMsgId, readCount, extra);
    }

    public String getSenderId() {
        return super.getUserId();
    }

    @Override
    public String[] getToUsers() {
        return super.getToUsers();
    }

    @Override
    public String getReMsg() {
        return super.getReMsg();
    }

    public String getText() {
        return super.getBody();
    }

    @Override
    public String getExtra() {
        return super.getExtra();
    }

    public Long getPendingId() {
        return pendingId;
    }

    public void setPendingId(Long pendingId) {
        this.pendingId = pendingId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isModified() {
        return isModified;
    }

    void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * These setters write Msg's fields directly, changing the message in place.
     */
    void setBody(String body) {
        this.body = body;
    }

    /**
     * An ImageMsg parses its ids from data only in its constructor, so this leaves getImageId and
     * getThumbnailId unchanged.
     */
    void setData(String data) {
        this.data = data;
    }

    void setToUsers(String[] toUsers) {
        this.toUsers = toUsers;
    }

    void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Exposes Msg's read count, which the public constructors of TextMsg, ImageMsg and StampMsg
     * set to 0.
     */
    public int getReadCount() {
        return readCount;
    }

    public boolean containsNGWord() {
        return containsNGWord;
    }

    void setContainsNGWord(boolean containsNGWord) {
        this.containsNGWord = containsNGWord;
    }

    public boolean isSending() {
        return sending;
    }

    void setSending(boolean sending) {
        this.sending = sending;
    }

    boolean isReadNotified() {
        return readNotified;
    }

    void setReadNotified(boolean readNotified) {
        this.readNotified = readNotified;
    }

}
