/*
 * Declares the server's HTTP endpoints as a Retrofit 1 interface, plus the base address and fixed
 * page links built from it. Each method's annotations set the HTTP verb, the relative path and how
 * each argument is sent: as a query parameter, a path segment, a JSON body, form fields or
 * multipart parts. All methods return the Response class from this package. Several methods share
 * a verb and path and differ only in their arguments.
 */
package com.obrera.library.api;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface ObreRa {

    /**
     * The other address constants append to this base; for example, URI_API is this value plus
     * "/api".
     */
    String URI = "https://homedesign.example";
    String URI_API = URI + "/api";
    String URI_OAUTH_CALLBACK = URI + "/oauth2callback";

    String URI_PAGE_SUPPORT = URI + "/forum/faq";
    String URI_PAGE_WITHDRAW = URI + "/pages/withdraw";

    /**
     * Value for the "from" query parameter of signIn and startTask.
     */
    String DEFAULT_FROM = "android";

    /**
     * Unlike its overload, this method does not declare RetrofitError, but RetrofitError is
     * unchecked, so it can still be thrown here.
     */
    @GET("/user")
    Response signIn(@Query("hash") String hash, @Query("from") String from);

    /**
     * Same verb and path as remind; only the JSON body differs.
     */
    @PUT("/user")
    Response signIn(@Body JSONObject request) throws RetrofitError;

    @POST("/auth")
    Response signInExternal(@Body JSONObject request) throws RetrofitError;

    @DELETE("/user")
    Response signOut() throws RetrofitError;

    @POST("/user")
    Response signUp(@Body JSONObject request) throws RetrofitError;

    /**
     * Same GET /user as the hash-based signIn, but with no query parameters.
     */
    @GET("/user")
    Response userInfo() throws RetrofitError;

    @PUT("/user")
    Response remind(@Body JSONObject request) throws RetrofitError;

    /**
     * Same request as accountInfo.
     */
    @GET("/account")
    Response userProfileInfo() throws RetrofitError;

    @PUT("/account")
    Response accountSave(@Body JSONObject request) throws RetrofitError;

    /**
     * Sends the picture file as the "userpic" part and the hash as a text part of one multipart
     * request.
     */
    @Multipart
    @POST("/user")
    Response userImage(@Part("userpic") TypedFile file, @Part("hash") TypedString hash) throws RetrofitError;

    @GET("/account")
    Response accountInfo() throws RetrofitError;

    @GET("/sync")
    Response remoteToLocal(@Query("date") String lastSyncDate) throws RetrofitError;

    /**
     * Adds a "start" query holding the user id to the date-based sync request.
     */
    @GET("/sync")
    Response remoteToLocal(@Query("date") String lastSyncDate, @Query("start") String userId) throws RetrofitError;

    @POST("/sync")
    Response localToRemote(@Body JSONObject object) throws RetrofitError;

    @POST("/textures")
    Response createTextureUser(@Body JSONObject object) throws RetrofitError;

    @GET("/textures")
    Response getTexturesUser() throws RetrofitError;

    /**
     * The literal "?deleted" becomes a fixed query string, and userId fills the path segment.
     */
    @GET("/screens/{userId}/?deleted")
    Response getDeletedSnapshots(@Path("userId") long userId) throws RetrofitError;

    /**
     * Pages through snapshots by page number; the overload below fetches by an "ids" string
     * instead.
     */
    @GET("/screens/{userId}")
    Response getSnapshots(@Path("userId") long userId, @Query("page") int page) throws RetrofitError;

    @GET("/screens/{userId}")
    Response getSnapshots(@Path("userId") long userId, @Query("ids") String ids) throws RetrofitError;

    /**
     * A snapshot is created under a hash in its path, but it is moved by numeric id in the path
     * and deleted by id as a query.
     */
    @POST("/screenshot/{hash}")
    Response createSnapshot(@Path("hash") String hash, @Body JSONObject object) throws RetrofitError;

    @PUT("/screenshot/{id}")
    Response moveSnapshotToFolder(@Path("id") long id, @Body JSONObject object) throws RetrofitError;

    @DELETE("/screens")
    Response deleteSnapshot(@Query("id") long id) throws RetrofitError;

    /**
     * Each argument becomes a form field; note is sent as "notes" and id as "installation_hash".
     */
    @FormUrlEncoded
    @POST("/feedback")
    Response feedback(
            @Field("version") String version,
            @Field("tag") String tag,
            @Field("message") String message,
            @Field("notes") String note,
            @Field("system") String system,
            @Field("application") String application,
            @Field("application_version") int application_version,
            @Field("installation_hash") String id,
            @Field("email") String email
    ) throws RetrofitError;

    /**
     * Everything goes in the query and there is no body; taskType is sent as "task" and
     * optimization as "mode".
     */
    @PUT("/renders")
    Response startTask(
            @Query("task") long taskType,
            @Query("mode") int optimization,
            @Query("from") String from,
            @Query("application") String application,
            @Query("application_version") long applicationVersion
    ) throws RetrofitError;

    @POST("/log")
    Response log(@Body JSONObject request) throws RetrofitError;

    @GET("/favourites")
    Response favorites(@Query("path") String path) throws RetrofitError;

    @POST("/favourites")
    Response favoritesAdd(@Body JSONObject object) throws RetrofitError;

    /**
     * The favourite to remove is identified by both cid and path.
     */
    @DELETE("/favourites")
    Response favoritesRemove(@Query("cid") String cid, @Query("path") String path) throws RetrofitError;

    /**
     * Retrofit 1 leaves out query parameters whose value is null, so any of last, list, tag or
     * sort can be skipped; tag is a boxed Long for that reason.
     */
    @GET("/v2/feed/{type}")
    Response gallery(@Path("type") String type, @Query("last") String last, @Query("list") String list, @Query("tag") Long tag, @Query("sort") String sort) throws RetrofitError;

    @GET("/v2/feed/{type}")
    Response galleryByUrl(@Path("type") String type, @Query("url") String url) throws RetrofitError;

    @GET("/sets")
    Response userPaid() throws RetrofitError;

    @GET("/project/{id}")
    Response project(@Path("id") String id) throws RetrofitError;

    @POST("/v2/payments")
    Response payments(@Body JSONObject request) throws RetrofitError;

    @PUT("/v2/procodes")
    Response consumePromoCode(@Body JSONObject request) throws RetrofitError;

    /**
     * Uses the same device description as getProducts and messagesToUser, plus database_version.
     */
    @GET("/v2/updates")
    Response data(@Query("application") String application, @Query("application_version") long applicationVersion, @Query("device") String device, @Query("operating_system") String operatingSystem, @Query("architecture") String architecture, @Query("database_version") String databaseVersion) throws RetrofitError;

    @GET("/v2/products")
    Response getProducts(@Query("application") String application, @Query("application_version") long applicationVersion, @Query("device") String device, @Query("operating_system") String operatingSystem, @Query("architecture") String architecture) throws RetrofitError;

    @GET("/v2/messages")
    Response messagesToUser(@Query("application") String application, @Query("application_version") long applicationVersion, @Query("device") String device, @Query("operating_system") String operatingSystem) throws RetrofitError;

    @DELETE_WITH_BODY("/v2/id")
    Response deletePrivateData(@Body JSONObject object) throws RetrofitError;

    /**
     * Same verb and path as updateInstallation, which adds a "hash" query.
     */
    @PUT("/v2/id")
    Response createInstallation(@Body JSONObject object) throws RetrofitError;

    @GET("/v2/id")
    Response getInstallationInfo(@Query("id") String id) throws RetrofitError;

    /**
     * The id argument is sent under the query name "hash".
     */
    @PUT("/v2/id")
    Response updateInstallation(@Query("hash") String id, @Body JSONObject object) throws RetrofitError;

    /**
     * The installation id goes in the query and the code data in the JSON body.
     */
    @POST("/v2/id")
    Response consumeInstallationCode(@Query("id") String id, @Body JSONObject object) throws RetrofitError;

}
