/*
 * Contract for a suspending request built from string parameters, with suspending handlers for
 * JSON or text.
 */
package unnamed

import org.json.JSONObject

interface NetworkRequester {
    suspend fun request(params: Map<String, String>, onJson: suspend (JSONObject) -> Unit, onText: suspend (String) -> Unit)
}
