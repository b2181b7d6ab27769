/*
 * Builds the JSON text of a diagnostic result: the request's "id", its "result" and its "data".
 */
package com.obtavan.agentsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

class BaseJsonManager {

    String getDiagnosticResultJsonString(final String id, final String result, final String data) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("result", result);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and neither can occur here.
            throw new IllegalStateException(e);
        }
        return jsonObject.toString();
    }
}
