/*
 * Gson deserializer that picks the concrete SoapboxEntry subclass from the id field the JSON
 * object carries, checked in the order postID, pollID, questionID, answerID. It then hands the
 * same JSON back to Gson to build that class.
 */
package com.elnovik.features.soapbox.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxTip;

import java.lang.reflect.Type;

public class SoapboxEntryGsonAdapter implements JsonDeserializer<SoapboxEntry> {

    @Override
    public SoapboxEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws if the element is an array or primitive, so only objects get past
        // this line.
        JsonObject jsonObject = json.getAsJsonObject();

        // If no id field is present, no subclass is chosen and the class lookup below fails, which
        // surfaces as a JsonParseException.
        String typeName = "";

        // A post whose title starts with the literal "[TIP]" becomes a SoapboxTip. A missing or
        // non-string title raises inside the try and falls back to SoapboxPost.
        if (jsonObject.has("postID")) {
            try {
                String title = jsonObject.get("title").getAsString();
                if (title.startsWith("[TIP]")) {
                    typeName = SoapboxTip.class.getName();
                } else {
                    typeName = SoapboxPost.class.getName();
                }
            } catch (Exception e) {
                // Title can't be read, fall back to SoapboxPost
                typeName = SoapboxPost.class.getName();
            }
        } else if (jsonObject.has("pollID")) {
            typeName = SoapboxPoll.class.getName();
        } else if (jsonObject.has("questionID")) {
            typeName = SoapboxQuestion.class.getName();
        } else if (jsonObject.has("answerID")) {
            typeName = SoapboxAnswer.class.getName();
        }

        try {
            // The order of the checks above decides ties, so an object carrying both postID and
            // pollID is read as a post.
            return context.deserialize(json, Class.forName(typeName));
        } catch (ClassNotFoundException cnfe) {
            throw new JsonParseException("Unknown element type: " + typeName, cnfe);
        }
    }
}
