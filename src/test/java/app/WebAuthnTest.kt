/*
 * Checks the JSON that toJson builds for PublicKeyRequestOptions and CredentialDescriptor: which
 * keys appear, their values, and how descriptor lists become arrays.
 */
package app

import app.webauthn.CredentialDescriptor
import app.webauthn.PublicKeyRequestOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.json.JSONObject

class WebAuthnTest {
    /**
     * Collects the key names so the tests compare key sets without depending on order.
     */
    private fun JSONObject.keyNames() = keys().asSequence().toSet()

    @Test
    fun requestOptionsBecomeJsonWithTheirDescriptors() {
        val options = PublicKeyRequestOptions(
            "Y2hhbGxlbmdl", 60000L, "evvotia.xyz",
            listOf(CredentialDescriptor("public-key", "a1", listOf("usb", "nfc")), CredentialDescriptor("public-key", "b2", listOf("internal"))),
            "preferred"
        )
        val json = options.toJson()
        assertEquals(setOf("challenge", "timeout", "rpId", "allowCredentials", "userVerification"), json.keyNames())
        // The timeout stays a Long in the JSON rather than becoming a string.
        assertEquals(60000L, json.get("timeout"))
        assertEquals("evvotia.xyz", json.getString("rpId"))
        val credentials = json.getJSONArray("allowCredentials")
        assertEquals(2, credentials.length())
        // A descriptor serializes its fields in type, id, transports order, with transports as an
        // array.
        assertEquals("""{"type":"public-key","id":"a1","transports":["usb","nfc"]}""", credentials.getJSONObject(0).toString())
        assertEquals("b2", credentials.getJSONObject(1).getString("id"))
    }

    @Test
    fun nullFieldsAreLeftOutAndAnEmptyListIsAnEmptyArray() {
        val json = PublicKeyRequestOptions("c", null, null, emptyList<Any>(), null).toJson()
        // Null fields are left out entirely, while an empty list still appears as an empty array.
        assertEquals(setOf("challenge", "allowCredentials"), json.keyNames())
        assertEquals(0, json.getJSONArray("allowCredentials").length())

        assertEquals(emptySet<String>(), PublicKeyRequestOptions(null, null, null, null, null).toJson().keyNames())
        assertEquals("""{"id":"a1"}""", CredentialDescriptor(null, "a1", null).toJson().toString())
    }
}
