/*
 * Cleans a JSON reply before mapping it to a ListResponse, the same way as ResultDeserializer
 * except that any result object holding a message key is removed whole, whatever else it contains.
 */
package com.we.cjwords.common.bean;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;

public class WordTypeAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseResponse(json, typeOfT, context);
    }

    public ListResponse parseResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jo = json.getAsJsonObject();
        if (jo.get("result") != null) {
            if (jo.get("result").isJsonObject()) {
                // For example {"result":{"message":"x","list":[]}} loses its result entirely here,
                // while ResultDeserializer would keep it.
                if (jo.getAsJsonObject("result").has("message")) {
                    jo.remove("result");
                }
            }
            // "result" may already have been removed above
            if (jo.get("result") != null && jo.get("result").toString().equals("{}")) {
                jo.remove("result");
            }
        }
        // The removals changed json itself; a fresh Gson has no custom adapters, so this does not
        // call back into this adapter, and typeOfT must describe ListResponse or a subclass.
        ListResponse rs = new Gson().fromJson(json, typeOfT);
        if (jo.has("success") && jo.get("success").getAsString().equals("true")) {
            rs.setSuccess(true);
        } else {
            rs.setSuccess(false);
        }
        if (jo.isJsonNull()) {
            rs.setSuccess(false);
        }
        rs.setErrorcode(jo.has("errorcode") ? jo.get("errorcode").getAsString() : "");
        rs.setError(jo.has("error") ? jo.get("error").getAsString() : "");
        return rs;
    }

}
