/*
 * Holds request options and serializes them to a JSON object, leaving out null fields and nesting
 * each allowed credential as the object its CredentialDescriptor.toJson builds.
 */
package app.webauthn;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicKeyRequestOptions {

    private String challenge;
    private Long timeout;
    private String rpId;
    private List allowCredentials; // CredentialDescriptor[]
    private String userVerification;

    public PublicKeyRequestOptions(String challenge, Long timeout, String rpId, List allowCredentials, String userVerification) {
        this.challenge = challenge;
        this.timeout = timeout;
        this.rpId = rpId;
        this.allowCredentials = allowCredentials;
        this.userVerification = userVerification;
    }

    /**
     * Wraps the checked JSONException in a RuntimeException so the conversion can run inside the
     * stream lambda below; an element that is not a CredentialDescriptor throws
     * ClassCastException.
     */
    private static JSONObject toJsonUnchecked(Object elm) {
        try {
            return ((CredentialDescriptor)elm).toJson();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject toJson() throws JSONException {
        HashMap map = new HashMap();
        if (challenge != null)
            map.put("challenge", challenge);
        if (timeout != null)
            map.put("timeout", timeout);
        if (rpId != null)
            map.put("rpId", rpId);
        if (userVerification != null)
            map.put("userVerification", userVerification);
        JSONObject json = new JSONObject(map);
        // Added after the map is wrapped, as a JSONArray of nested objects; an empty list still
        // yields an empty array.
        if (this.allowCredentials != null)
            json.put("allowCredentials", new JSONArray(allowCredentials.stream()
                    .map(t -> toJsonUnchecked(t)).toArray()));
        return json;
    }
}
