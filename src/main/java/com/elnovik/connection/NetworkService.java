/*
 * Declares the Retrofit endpoints for follow lists and for the community (soapbox) features. Each
 * method maps to one relative URL under api7 and returns an RxJava Observable or Single whose body
 * is deserialised into a response class. Path segments come from the @Path arguments, so the
 * caller supplies network names, named types and ids. userName is marked encoded, so Retrofit
 * inserts it without escaping and the caller must pass it already URL-encoded. Write calls post a
 * Gson JsonObject that the caller builds, mostly the user's identity json plus fields for the
 * action. No request is made until a returned stream is subscribed.
 */
package com.elnovik.connection;

import com.google.gson.JsonObject;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.follow.GetFollowingFollowersResponse;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.api.PollResultResponse;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NetworkService {

    /**
     * Requests carrying this header are sent to the static content host (see LocaleManager.interceptURL)
     */
    String HOST_NAME_STATIC_NAME = "X-Elnovik-Static-Host";

    // Follow

    @GET("api7/community/get_following/{networkName}/{userName}.json")
    Observable<GetFollowingFollowersResponse> getFollowing(@Path("networkName") String networkName, @Path(value = "userName", encoded = true) String userName);

    @GET("api7/community/get_followers/{networkName}/{userName}.json")
    Observable<GetFollowingFollowersResponse> getFollowers(@Path("networkName") String networkName, @Path(value = "userName", encoded = true) String userName);

    /**
     * Returns the raw body, so the caller decides how to read the outcome.
     */
    @POST("api7/community/follow_user.json")
    Single<ResponseBody> followUser(@Body JsonObject body);

    @POST("api7/community/unfollow_user.json")
    Single<ResponseBody> unfollowUser(@Body JsonObject body);

    // Community feeds

    @Headers(HOST_NAME_STATIC_NAME + ": 1")
    @GET("api7/community/get_mailboxes.json")
    Single<List<String>> getMailBoxes();

    /**
     * Carries the static-host header like the mailbox list, so the feed of a mailbox is also read
     * from the static content host. The mailbox is escaped as a normal path segment.
     */
    @Headers(HOST_NAME_STATIC_NAME + ": 1")
    @GET("api7/community/get_feed/{mailbox}.json")
    Single<List<SoapboxEntry>> getFeed(@Path("mailbox") String mailbox);

    /**
     * Uses POST so the user identity json can travel in the body. SoapboxManager extracts the
     * images of the returned entries.
     */
    @POST("api7/community/get_user_content.json")
    Single<List<SoapboxEntry>> getUserGeneratedContent(@Body JsonObject user);

    // Community entries

    @GET("api7/community/get_post/{id}.json")
    Single<PostResponse> getPost(@Path("id") long postId);

    @GET("api7/community/get_question/{id}.json")
    Single<QuestionResponse> getQuestion(@Path("id") long questionId);

    /**
     * SoapboxManager passes a null readToken when it has no metadata for the poll, and Retrofit
     * then omits the query parameter.
     */
    @GET("api7/community/get_poll_result/{id}.json")
    Single<PollResultResponse> getPollResult(@Path("id") long pollId, @Query("readToken") String readToken);

    /**
     * namedType picks the kind of entry whose comments are read, and it is sent as a path segment
     * rather than a query.
     */
    @GET("api7/community/get_comments/{namedType}/{id}.json")
    Single<CommentsResponse> communityGetComments(@Path("namedType") String namedType, @Path("id") long id);

    @POST("api7/community/create_poll.json")
    Single<PollResultResponse> createPoll(@Body JsonObject body);

    @POST("api7/community/create_post.json")
    Single<PostResponse> createPost(@Body JsonObject body);

    @POST("api7/community/create_question.json")
    Single<QuestionResponse> createQuestion(@Body JsonObject body);

    /**
     * The reply holds the question with its answers, and SoapboxManager.createAnswer takes the
     * answer with the highest id as the new one.
     */
    @POST("api7/community/answer_question/{questionId}.json")
    Single<QuestionResponse> createAnswer(@Path("questionId") long questionId, @Body JsonObject body);

    @POST("api7/community/edit_post/{id}.json")
    Single<PostResponse> editPost(@Path("id") long postId, @Body JsonObject body);

    @POST("api7/community/edit_question/{id}.json")
    Single<QuestionResponse> editQuestion(@Path("id") long questionId, @Body JsonObject body);

    @POST("api7/community/edit_answer/{id}.json")
    Single<QuestionResponse> editAnswer(@Path("id") long answerId, @Body JsonObject body);

    // Community actions (body: the user's BASE identity json)

    @POST("api7/community/{action}/{namedType}/{id}.json")
    Single<BaseResponse> vote(@Path("action") String action, @Path("namedType") String namedType, @Path("id") long id, @Query("topic") String topic, @Body JsonObject user);

    /**
     * The body is the identity json plus an "option" field. The reply may carry the poll with a
     * read token for its results.
     */
    @POST("api7/community/cast_poll_vote/{id}.json")
    Single<PollResultResponse> castPollVote(@Path("id") long pollId, @Body JsonObject body);

    @POST("api7/community/delete/{namedType}/{id}.json")
    Single<BaseResponse> delete(@Path("namedType") String namedType, @Path("id") long id, @Body JsonObject user);

    @POST("api7/community/report/{namedType}/{id}.json")
    Single<BaseResponse> report(@Path("namedType") String namedType, @Path("id") long id, @Body JsonObject user);

    /**
     * Both ids are in the path; the body only identifies the user.
     */
    @POST("api7/community/accept_answer/{questionId}/{answerId}.json")
    Single<BaseResponse> acceptAnswer(@Path("questionId") long questionId, @Path("answerId") long answerId, @Body JsonObject user);

    /**
     * A reply whose answerID is not positive means there is no bot answer, and fetchAutoAnswer
     * filters it out.
     */
    @GET("api7/community/get_auto_answer/{questionId}.json")
    Single<SoapboxAnswer> getAutoAnswer(@Path("questionId") long questionId);

    /**
     * The body is the identity json plus an "accepted" boolean.
     */
    @POST("api7/community/auto_answer_engaged/{answerId}.json")
    Single<BaseResponse> autoAnswerEngaged(@Path("answerId") long answerId, @Body JsonObject body);
}
