/*
 * Describes one soapbox server call as a small value object: the entry type, the string name used
 * for it, an optional JSON payload, an optional vote action and an optional topic. The constructor
 * is private, so instances come only from the static factories. The create and edit factories for
 * posts, questions, polls and answers build the payload with Gson, and each edit variant returns
 * exactly the same shape as its create counterpart.
 */
package com.elnovik.features.soapbox.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;

import java.util.ArrayList;

public class SoapboxApiHelper {

    public static final String NAMED_TYPE_POLL = "poll";
    public static final String NAMED_TYPE_POST = "post";
    public static final String NAMED_TYPE_QUESTION = "question";
    public static final String NAMED_TYPE_ANSWER = "answer";
    private static final String ACTION_UP_VOTE = "up_vote";
    private static final String ACTION_DOWN_VOTE = "down_vote";

    private int type;
    /**
     * Holds the payload for the create and edit factories. It stays null for the action-less and
     * vote factories.
     */
    private JsonObject jsonObject;
    private String namedType;
    private String topic;
    private String action;

    private SoapboxApiHelper(int type) {
        this.type = type;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public String getNamedType() {
        return namedType;
    }

    public String getAction() {
        return action;
    }

    /**
     * create, delete and report all delegate to createWithoutAction, so for the same type their
     * results are identical.
     */
    public static SoapboxApiHelper create(int type) {
        return createWithoutAction(type);
    }

    public static SoapboxApiHelper delete(int type) {
        return createWithoutAction(type);
    }

    public static SoapboxApiHelper report(int type) {
        return createWithoutAction(type);
    }

    public static SoapboxApiHelper createWithoutAction(int type) {
        SoapboxApiHelper result = new SoapboxApiHelper(type);
        result.namedType = namedTypeOf(type);
        return result;
    }

    /**
     * Only vote sets topic and action, and every other factory leaves both null.
     */
    public static SoapboxApiHelper vote(int type, boolean isUpvote, String topic) {
        SoapboxApiHelper result = new SoapboxApiHelper(type);
        result.topic = topic;
        result.namedType = namedTypeOf(type);
        result.action = isUpvote ? ACTION_UP_VOTE : ACTION_DOWN_VOTE;
        return result;
    }

    /**
     * Produces {poll:{title, expirationDate, options:[...]}, author:user}. Options keep list
     * order, and an empty list gives an empty array.
     */
    public static SoapboxApiHelper createPoll(JsonObject user, String title, ArrayList<String> options, long expiration) {
        SoapboxApiHelper result = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_POLL);

        result.jsonObject = new JsonObject();
        JsonObject pollBody = new JsonObject();
        JsonArray array = new JsonArray();
        for (String option : options) {
            array.add(option);
        }
        pollBody.addProperty("title", title);
        pollBody.addProperty("expirationDate", expiration);
        pollBody.add("options", array);
        result.jsonObject.add("poll", pollBody);
        result.jsonObject.add("author", user);
        return result;
    }

    public static SoapboxApiHelper createPost(JsonObject user, String title, String body) {
        SoapboxApiHelper result = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_POST);
        result.jsonObject = new JsonObject();
        JsonObject postJson = new JsonObject();
        postJson.addProperty("title", title);
        postJson.addProperty("body", body);
        result.jsonObject.add("post", postJson);
        result.jsonObject.add("author", user);

        return result;
    }

    public static SoapboxApiHelper createQuestion(JsonObject user, String title, String body) {
        SoapboxApiHelper result = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_QUESTION);
        result.jsonObject = new JsonObject();
        result.jsonObject.add("author", user);
        JsonObject question = new JsonObject();
        question.addProperty("title", title);
        question.addProperty("body", body);
        result.jsonObject.add("question", question);
        return result;
    }

    /**
     * Unlike the other payloads, the answer JSON is flat: the answer text and author sit at the
     * top level with no wrapping object.
     */
    public static SoapboxApiHelper createQuestionAnswer(JsonObject user, String answer) {
        SoapboxApiHelper result = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_ANSWER);
        JsonObject answerBody = new JsonObject();
        answerBody.addProperty("answer", answer);
        answerBody.add("author", user);
        result.jsonObject = answerBody;
        return result;
    }

    public static SoapboxApiHelper editQuestion(JsonObject user, String title, String body) {
        return createQuestion(user, title, body);
    }

    public static SoapboxApiHelper editPost(JsonObject user, String title, String body) {
        return createPost(user, title, body);
    }

    public static SoapboxApiHelper editAnswer(JsonObject user, String answer) {
        return createQuestionAnswer(user, answer);
    }

    public String getTopic() {
        // Topic is returned only while ElnoVikApplication.supportTopics is true. Otherwise callers
        // get null even if vote stored a topic.
        if (ElnoVikApplication.supportTopics) {
            return topic;
        } else {
            return null;
        }
    }

    private static String namedTypeOf(int type) {
        switch (type) {
            case SoapboxEntry.TYPE_POST:
                return NAMED_TYPE_POST;
            case SoapboxEntry.TYPE_POLL:
                return NAMED_TYPE_POLL;
            case SoapboxEntry.TYPE_QUESTION:
                return NAMED_TYPE_QUESTION;
            case SoapboxEntry.TYPE_ANSWER:
                return NAMED_TYPE_ANSWER;
            // Unknown type codes fall back to the post name rather than failing.
            default:
                return NAMED_TYPE_POST;
        }
    }


}
