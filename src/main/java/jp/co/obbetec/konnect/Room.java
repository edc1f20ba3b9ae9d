/*
 * Builds a chat room snapshot from the server's room JSON and then only exposes it through
 * getters. The constructor copies flags, unread counters and the other members, then rebuilds the
 * latest messages from parallel arrays indexed by message, using Msg.createMsg with this room's
 * id, as KcGetLatestMsgsCallback does. A missing required key makes the constructor throw
 * JSONException, so no Room is returned from that JSON.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Room {

    private String id;
    private boolean isPrivate;
    private boolean oneToOne;
    /**
     * Two separate unread counters, read from clientUnreadCount and clientUnreadCount2; the second
     * defaults to 0 when absent.
     */
    private int unreadCount;
    private int unreadCount2;
    private String world;
    private String domainId;
    private String readUpdateId;
    private List<String> otherUserIds;
    private List<Boolean> otherUserOnlines;
    private List<Msg> latestMsgs;

    public Room(JSONObject json) throws JSONException {

        id = json.getString("id");
        // A room without a "private" key counts as private.
        isPrivate = json.optBoolean("private", true);
        oneToOne = json.getBoolean("oneToOne");
        unreadCount = json.getInt("clientUnreadCount");
        unreadCount2 = json.optInt("clientUnreadCount2", 0);
        // optString falls back to an empty string when the key is missing.
        world = json.optString("world");
        domainId = json.optString("domainId");
        readUpdateId = json.optString("readUpdateId");
        // otherUserIds and otherUserOnlines are required and stored as two separate lists, as
        // received.
        otherUserIds = Util.convertJSONStringArray(json.getJSONArray("otherUserIds"));
        otherUserOnlines = Util.convertJSONBooleanArray(json.getJSONArray("otherUserOnlines"));

        // Ids, senders and bodies of the latest messages are required; the id list sets how many
        // messages are built.
        List<String> latestMsgIds = Util.convertJSONStringArray(json.getJSONArray("latestMsgIds"));
        List<String> latestMsgUserIds = Util.convertJSONStringArray(json.getJSONArray("latestMsgUserIds"));
        List<String> latestMsgBodies = Util.convertJSONStringArray(json.getJSONArray("latestMsgBodies"));

        List<String> latestMsgTypes = null;
        List<String> latestMsgData = null;
        List<String> latestMsgToUsers = null;
        List<String> latestMsgReMsgs = null;
        List<Integer> latestMsgSystems = null;
        List<Integer> latestMsgReads = null;
        List<String> latestMsgOriginMsgs = null;
        List<String> latestMsgExtras = null;

        // Every other per-message array, including latestMsgSystems, is optional and falls back to
        // "" or 0 per message, e.g. with no latestMsgTypes each message gets type "".
        if (json.has("latestMsgTypes")) {
            latestMsgTypes = Util.convertJSONStringArray(json.getJSONArray("latestMsgTypes"));
        }
        if (json.has("latestMsgData")) {
            latestMsgData = Util.convertJSONStringArray(json.getJSONArray("latestMsgData"));
        }
        if (json.has("latestMsgToUsers")) {
            latestMsgToUsers = Util.convertJSONStringArray(json.getJSONArray("latestMsgToUsers"));
        }
        if (json.has("latestMsgReMsgs")) {
            latestMsgReMsgs = Util.convertJSONStringArray(json.getJSONArray("latestMsgReMsgs"));
        }
        if (json.has("latestMsgSystems")) {
            latestMsgSystems = Util.convertJSONIntegerArray(json.getJSONArray("latestMsgSystems"));
        }
        if (json.has("latestMsgReads")) {
            latestMsgReads = Util.convertJSONIntegerArray(json.getJSONArray("latestMsgReads"));
        }
        if (json.has("latestMsgOriginMsgs")) {
            latestMsgOriginMsgs = Util.convertJSONStringArray(json.getJSONArray("latestMsgOriginMsgs"));
        }
        if (json.has("latestMsgExtras")) {
            latestMsgExtras = Util.convertJSONStringArray(json.getJSONArray("latestMsgExtras"));
        }

        latestMsgs = new ArrayList<Msg>();
        // Each optional array that is present must be at least as long as latestMsgIds, or get(i)
        // throws IndexOutOfBoundsException. Recipients come as a comma-joined string per message
        // and pass through Util.split; the 0 before extras is the read count.
        for (int i = 0; i < latestMsgIds.size(); i++) {
            latestMsgs.add(Msg.createMsg(
                    latestMsgIds.get(i),
                    id,
                    latestMsgUserIds.get(i),
                    latestMsgBodies.get(i),
                    latestMsgTypes == null ? "" : latestMsgTypes.get(i),
                    latestMsgData == null ? "" : latestMsgData.get(i),
                    Util.split(latestMsgToUsers == null ? "" : latestMsgToUsers.get(i), ","),
                    latestMsgReMsgs == null ? "" : latestMsgReMsgs.get(i),
                    latestMsgSystems == null ? 0 : latestMsgSystems.get(i),
                    latestMsgReads == null ? 0 : latestMsgReads.get(i),
                    latestMsgOriginMsgs == null ? "" : latestMsgOriginMsgs.get(i),
                    0,
                    latestMsgExtras == null ? "" : latestMsgExtras.get(i)
            ));
        }

    }

    public String getId() {
        return id;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isOneToOne() {
        return oneToOne;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getUnreadCount2() {
        return unreadCount2;
    }

    public List<String> getOtherUserIds() {
        return otherUserIds;
    }

    public List<Boolean> getOtherUserOnlines() {
        return otherUserOnlines;
    }

    /**
     * Returns the list the constructor built, not a copy.
     */
    public List<Msg> getLatestMsgs() {
        return latestMsgs;
    }
    
    public String getWorld() {
        return world;
    }
    
    public String getDomainId() {
        return domainId;
    }

    @Override
    public String toString() {
        // Lists id, flags, counters, world, domain, users and latest messages; isPrivate and
        // readUpdateId are not included.
        return "{id: " + id + ", oneToOne: " + oneToOne + ", unreadCount: " + unreadCount + ", unreadCount2: " + unreadCount2 + ", world: " + world + ", domainId: " + domainId + ", otherUserIds: " + otherUserIds + ", otherUserOnlines: " + otherUserOnlines + ", latestMsgs: " + latestMsgs + "}";
    }

    public String getReadUpdateId() {
        return readUpdateId;
    }

}
