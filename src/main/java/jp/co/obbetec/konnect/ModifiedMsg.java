/*
 * System message with code 5 carrying a modified message's new text, data, recipients, reply and
 * extra, linked to the original message id.
 */
package jp.co.obbetec.konnect;

class ModifiedMsg extends SystemMsg {

    ModifiedMsg(String id, String chatRoomId, String text, String data, String[] toUsers, String reMsg, String originalMsgId, String extra) {
        super(id, chatRoomId, null, text, null, data, toUsers, reMsg, 5, 0, originalMsgId, 0, extra);
    }

}
