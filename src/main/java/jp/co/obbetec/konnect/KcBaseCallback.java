package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the reply of one server call: invoke with its status and JSON, onNG when it failed.
 */
interface KcBaseCallback {

    /**
     * A JSONException thrown here reaches onNG as STATUS_ERROR.
     */
    void invoke(int status, JSONObject json) throws JSONException;

    /**
     * Also called with STATUS_ERROR when the request itself failed.
     */
    void onNG(int status);

}
