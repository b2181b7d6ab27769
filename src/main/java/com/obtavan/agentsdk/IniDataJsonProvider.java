/*
 * Builds the JSON of one custom INI record: its "type", its "category" and its value, under
 * "action" for an event and under the type's own name (state, attribute, measurement) otherwise.
 * A null value is left out, so an event without an action has no "action" key.
 */
package com.obtavan.agentsdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

class IniDataJsonProvider {

    JSONObject getJsonObject(final IniDataType type, final String category, final EventAction action) {
        return getJsonObject(type, category, action == null ? null : action.name());
    }

    JSONObject getJsonObject(final IniDataType type, final String category, final String value) {
        return buildJsonObject(type, category, value);
    }

    JSONObject getJsonObject(final IniDataType type, final String category, final double measurement) {
        return buildJsonObject(type, category, measurement);
    }

    private JSONObject buildJsonObject(final IniDataType type, final String category, final Object value) {
        final String valueKey = type == IniDataType.EVENT ? "action" : type.name().toLowerCase(Locale.ROOT);
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type.name());
            jsonObject.put("category", category);
            jsonObject.put(valueKey, value);
        } catch (JSONException e) {
            // Only a measurement that is NaN or infinite gets here: JSON has no such number.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return jsonObject;
    }
}
