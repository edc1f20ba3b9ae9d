/*
 * User message of type "stamp" whose stamp code is stored in Msg's data field and read back by
 * getCode.
 */
package jp.co.obbetec.konnect;

public class StampMsg extends UserMsg {

    StampMsg(String id, String chatRoomId, String senderId, String text, String code, String[] toUsers, String reMsg, int readCount, String extra) {
        super(id, chatRoomId, senderId, text, "stamp", code, toUsers, reMsg, 0, 0, null, readCount, extra);
    }

    /**
     * Takes code before text, unlike the package-private constructor; id stays null and the read
     * count is 0.
     */
    public StampMsg(String chatRoomId, String senderId, String code, String text, String[] toUsers, String reMsg, String extra) {
        this(null, chatRoomId, senderId, text, code, toUsers, reMsg, 0, extra);
    }

    public String getCode() {
        return super.getData();
    }

}
