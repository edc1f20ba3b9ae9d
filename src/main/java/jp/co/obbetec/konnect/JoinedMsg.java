/*
 * System message with code 1 recording that a user joined a room; the inviter's id is carried in
 * the body field and read back by getInviterId.
 */
package jp.co.obbetec.konnect;

public class JoinedMsg extends SystemMsg {

    JoinedMsg(String id, String chatRoomId, String userId, String inviterId) {
        super(id, chatRoomId, userId, inviterId, null, null, new String[0], null, 1, 0, null, 0, null);
    }

    @Override
    public String getUserId() {
        return super.getUserId();
    }

    public String getInviterId() {
        return body;
    }

}
