/*
 * Holds one credential's type, id and transports list and turns them into a JSON object, leaving
 * out any field that is null.
 */
package app.webauthn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialDescriptor {

    private String type;
    private String id;
    private List transports;

    public CredentialDescriptor(String type, String id, List transports) {
        this.type = type;
        this.id = id;
        this.transports = transports;
    }

    /**
     * An empty transports list still yields an empty "transports" array; only a null list omits
     * the key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (type != null)
            json.put("type", type);
        if (id != null)
            json.put("id", id);
        if (transports != null)
            json.put("transports", new JSONArray(transports));
        return json;
    }
}
