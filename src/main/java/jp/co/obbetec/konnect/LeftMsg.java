/*
 * System message with code 2 recording that the given user left a room; it carries no body, data
 * or recipients.
 */
package jp.co.obbetec.konnect;

public class LeftMsg extends SystemMsg {

    LeftMsg(String id, String chatRoomId, String userId) {
        super(id, chatRoomId, userId, null, null, null, new String[0], null, 2, 0, null, 0, null);
    }

    @Override
    public String getUserId() {
        return super.getUserId();
    }

}
