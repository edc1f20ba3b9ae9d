/*
 * Plain text message with type "text" and system code 0, its text kept in Msg's body. The public
 * constructor leaves id and data null and the read count at 0.
 */
package jp.co.obbetec.konnect;

public class TextMsg extends UserMsg {

    TextMsg(String id, String chatRoomId, String senderId, String text, String data, String[] toUsers, String reMsg, int readCount, String extra) {
        super(id, chatRoomId, senderId, text, "text", data, toUsers, reMsg, 0, 0, null, readCount, extra);
    }

    public TextMsg(String chatRoomId, String senderId, String text, String[] toUsers, String reMsg, String extra) {
        this(null, chatRoomId, senderId, text, null, toUsers, reMsg, 0, extra);
    }

}
