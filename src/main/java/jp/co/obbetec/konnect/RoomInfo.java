/*
 * Holds a room's name and extra text, read from a JSON object and written back to one under the
 * keys "name" and "extra" through KONNECT.json.
 */
package jp.co.obbetec.konnect;

import org.json.JSONObject;

public class RoomInfo {

    private String name;
    private String extra;

    public RoomInfo() {
    }

    RoomInfo(JSONObject json) {
        // optString gives an empty string, not null, when the key is missing.
        name = json.optString("name");
        extra = json.optString("extra");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    JSONObject toJSON() {
        return KONNECT.json("name", name, "extra", extra);
    }

}
