/*
 * System message with code 3 recording that reader read the message originMsgId; the read value is
 * passed through as Msg's read field.
 */
package jp.co.obbetec.konnect;

class ReadMsg extends SystemMsg {

    ReadMsg(String id, String chatRoomId, String reader, String originMsgId, int read) {
        super(id, chatRoomId, reader, null, null, null, new String[0], null, 3, read, originMsgId, 0, null);
    }

    @Override
    public String getUserId() {
        return super.getUserId();
    }

}
