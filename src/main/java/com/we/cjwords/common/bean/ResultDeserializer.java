/*
 * Cleans a JSON reply before mapping it to an ApiResult: an empty or message-only result is
 * dropped, then a default Gson fills the object, and success, errorcode and error are set from the
 * raw JSON.
 */
package com.we.cjwords.common.bean;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;

public class ResultDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseResult(json, typeOfT, context);
    }

    public ApiResult parseResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jo = json.getAsJsonObject();
        if(jo.get("result")!=null ){
            if(jo.get("result").isJsonObject()){
                // A result holding only "message" is emptied, e.g. {"result":{"message":"x"}}
                // becomes {"result":{}}, which the next check then removes.
                if(jo.getAsJsonObject("result").has("message")&&jo.getAsJsonObject("result").entrySet().size() == 1){
                    jo.getAsJsonObject("result").remove("message");
                }
            }
            if(jo.get("result").toString().equals("{}")){
                jo.remove("result");
            }
        }
        // The removals above changed json itself; a fresh Gson has no custom adapters, so this
        // does not call back into this class, and typeOfT must describe ApiResult or a subclass or
        // the assignment fails.
        ApiResult rs = new Gson().fromJson(json, typeOfT);
        // Both the JSON boolean true and the string "true" read as "true" here; any other value,
        // or no key at all, counts as failure.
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
