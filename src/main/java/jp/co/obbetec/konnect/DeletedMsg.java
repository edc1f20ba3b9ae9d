/*
 * A SystemMsg for a deleted message, holding only id, room and originMsg.
 */
package jp.co.obbetec.konnect;

/**
 * 削除済メッセージを表す内部スタブクラス
 */
class DeletedMsg extends SystemMsg {
    DeletedMsg(String id, String roomId, String originMsg) {
        super(id, roomId, null, null, null, null, new String[0], null, 4, 0, originMsg, 0, null);
    }
}
