/*
 * Abstract base for system messages that passes every argument straight to Msg; the subclasses
 * here fix the system code (joined 1, left 2, read 3, modified 5).
 */
package jp.co.obbetec.konnect;

public abstract class SystemMsg extends Msg {

    SystemMsg(String id, String chatRoomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int systemCode, int read, String originMsgId, int readCount, String extra) {
        super(id, chatRoomId, userId, body, type, data, toUsers, reMsg, systemCode, read, originMsgId, readCount, extra);
    }

}
