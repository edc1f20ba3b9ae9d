/*
 * Callback that turns a server reply listing a room's latest messages into Msg objects. On
 * STATUS_OK it reads parallel JSON arrays, one entry per message, builds each message with
 * Msg.createMsg under roomId, and hands the list to onOK; any other status goes to onNG. roomId
 * must be set before invoke runs, since every built message takes it.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcGetLatestMsgsCallback implements KcBaseCallback {

    /**
     * Assigned by the caller and copied into each built message as its room id.
     */
    public String roomId;

    @Override
    public void invoke(int status, JSONObject json) throws JSONException {

        if (status == KONNECT.STATUS_OK) {

            // msgIds, msgUserIds, msgBodies and msgSystems are required: getJSONArray throws
            // JSONException when a key is absent.
            List<String> msgIds = Util.convertJSONStringArray(json.getJSONArray("msgIds"));
            List<String> msgUserIds = Util.convertJSONStringArray(json.getJSONArray("msgUserIds"));
            List<String> msgBodies = Util.convertJSONStringArray(json.getJSONArray("msgBodies"));

            List<String> msgTypes = null;
            List<String> msgData = null;
            List<String> msgTos = null;
            List<String> msgReMsgs = null;
            List<Integer> msgSystems = Util.convertJSONIntegerArray(json.getJSONArray("msgSystems"));
            List<Integer> msgReads = null;
            List<String> msgOriginMsgs = null;
            List<String> msgExtras = null;

            // The remaining arrays are optional; a missing one yields "" for its string field, or
            // 0 for reads, in every message.
            if (json.has("msgTypes")) {
                msgTypes = Util.convertJSONStringArray(json.getJSONArray("msgTypes"));
            }
            if (json.has("msgData")) {
                msgData = Util.convertJSONStringArray(json.getJSONArray("msgData"));
            }
            if (json.has("msgToUsers")) {
                msgTos = Util.convertJSONStringArray(json.getJSONArray("msgToUsers"));
            }
            if (json.has("msgReMsgs")) {
                msgReMsgs = Util.convertJSONStringArray(json.getJSONArray("msgReMsgs"));
            }
            if (json.has("msgReads")) {
                msgReads = Util.convertJSONIntegerArray(json.getJSONArray("msgReads"));
            }
            if (json.has("msgOriginMsgs")) {
                msgOriginMsgs = Util.convertJSONStringArray(json.getJSONArray("msgOriginMsgs"));
            }
            if (json.has("msgExtras")) {
                msgExtras = Util.convertJSONStringArray(json.getJSONArray("msgExtras"));
            }

            List<Msg> latestMsgs = new ArrayList<Msg>();
            // The count comes from msgIds, so each present array needs at least that many entries
            // or get(i) throws IndexOutOfBoundsException. Recipients arrive as one comma-joined
            // string per message and go through Util.split; the 0 passed before extras is the read
            // count.
            for (int i = 0; i < msgIds.size(); i++) {
                latestMsgs.add(Msg.createMsg(
                        msgIds.get(i),
                        roomId,
                        msgUserIds.get(i),
                        msgBodies.get(i),
                        msgTypes == null ? "" : msgTypes.get(i),
                        msgData == null ? "" : msgData.get(i),
                        Util.split(msgTos == null ? "" : msgTos.get(i), ","),
                        msgReMsgs == null ? "" : msgReMsgs.get(i),
                        msgSystems.get(i),
                        msgReads == null ? 0 : msgReads.get(i),
                        msgOriginMsgs == null ? "" : msgOriginMsgs.get(i),
                        0,
                        msgExtras == null ? "" : msgExtras.get(i)
                ));
            }

            onOK(latestMsgs);

        } else {

            onNG(status);

        }

    }

    public abstract void onOK(List<Msg> latestMsgs);

}
