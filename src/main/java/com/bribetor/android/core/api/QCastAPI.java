/*
 * Declares the backend's HTTP endpoints as a Retrofit interface; QCastAPIMgr.init creates the
 * implementation, and each method returns a Call that callers enqueue. Every parameter travels as
 * a URL query parameter, including emails, passwords and auth tokens, except in exchangePass,
 * which sends its password in a form-encoded body. The startPartyAuth, joinParty and verifyLogin
 * paths are each shared by several variants that differ only in which query names they send and in
 * the type value, so the server tells the providers apart by those parameters. Paths start with a
 * slash, so Retrofit resolves them against the host of the base URL and drops any path the base
 * URL has.
 */
package com.bribetor.android.core.api;

import android.support.annotation.NonNull;

import com.bribetor.android.core.models.response.AlbumResponse;
import com.bribetor.android.core.models.response.AllPlaylistsResponse;
import com.bribetor.android.core.models.response.ArtistResponse;
import com.bribetor.android.core.models.response.ExchangePassResponse;
import com.bribetor.android.core.models.response.ExchangeTokenResponse;
import com.bribetor.android.core.models.response.JoinPartyResponse;
import com.bribetor.android.core.models.response.MusicImportResponse;
import com.bribetor.android.core.models.response.PlaylistResponse;
import com.bribetor.android.core.models.response.SearchResponse;
import com.bribetor.android.core.models.response.SongDetailsResponse;
import com.bribetor.android.core.models.response.SongResponse;
import com.bribetor.android.core.models.response.SoundCloudVerifyResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface QCastAPI {
    /**
     * PlayMusic calls this with type "google" and the token from loginWithToken.
     */
    @POST("/startPartyAuth")
    public Call<StartPartyResponse> startPartyGoogle(@Query("email") @NonNull String email, @Query("auth") @NonNull String authToken,
                                                     @Query("androidId") @NonNull String androidId, @Query("type") @NonNull String type);

    /**
     * Same path as the Google variant, but it sends username and password instead of email and
     * auth.
     */
    @POST("/startPartyAuth")
    public Call<StartPartyResponse> startPartySpotify(@Query("username") @NonNull String username, @Query("password") @NonNull String password,
                                                      @Query("androidId") @NonNull String androidId, @Query("type") @NonNull String type);

    /**
     * Adds a loginType query parameter to the Spotify variant.
     */
    @POST("/startPartyAuth")
    public Call<StartPartyResponse> startPartySpotifyFacebook(@Query("username") @NonNull String username, @Query("password") @NonNull String password,
                                                      @Query("androidId") @NonNull String androidId, @Query("type") @NonNull String type, @Query("loginType") @NonNull String loginType);

    /**
     * Sends only the device id and provider type; SoundCloud.startParty passes "soundcloud".
     */
    @POST("/startPartyAuth")
    public Call<StartPartyResponse> startPartySoundCloud(@Query("androidId") @NonNull String androidId, @Query("type") @NonNull String type);

    /**
     * code carries the party id. PlayMusic passes the saved gaePartyId, and Retrofit leaves a
     * query parameter out of the URL when its value is null.
     */
    @POST("/joinParty")
    public Call<JoinPartyResponse> joinPartyGoogle(@Query("email") @NonNull String email,
                                                   @Query("auth") @NonNull String token,
                                                   @Query("androidId") @NonNull String androidId,
                                                   @Query("code") @NonNull String code);

    @POST("/joinParty")
    public Call<JoinPartyResponse> joinPartySpotify(@Query("username") @NonNull String username,
                                                    @Query("password") @NonNull String password,
                                                    @Query("androidId") @NonNull String androidId,
                                                    @Query("code") @NonNull String code, @Query("loginType") @NonNull String loginType);

    /**
     * Second step of the password login; the password here is the value returned by exchangePass.
     */
    @POST("/exchangeToken")
    public Call<ExchangeTokenResponse> exchangeToken(@Query("email") @NonNull String email, @Query("password") @NonNull String password,
                                                     @Query("androidId") @NonNull String androidId);

    /**
     * FormUrlEncoded is required for the Field annotation, and it puts the password in the request
     * body.
     */
    @FormUrlEncoded
    @POST("/exchangePass")
    public Call<ExchangePassResponse> exchangePass(@Field("password") @NonNull String password);

    /**
     * Returns a JoinPartyResponse like joinParty, which is why PlayMusic handles it with the same
     * callback.
     */
    @POST("/verifyLogin")
    public Call<JoinPartyResponse> verifyLoginGoogle(@Query("email") @NonNull String email,
                                                     @Query("auth") @NonNull String authToken,
                                                     @Query("type") @NonNull String type);

    @POST("/verifyLogin")
    public Call<JoinPartyResponse> verifyLoginSpotify(@Query("username") @NonNull String username,
                                                     @Query("password") @NonNull String password,
                                                     @Query("type") @NonNull String type, @Query("loginType") @NonNull String loginType);

    /**
     * Its reply type carries the permalink and avatar that SoundCloud.signIn stores.
     */
    @POST("/verifyLogin")
    public Call<SoundCloudVerifyResponse> verifyLoginSoundCloud(@Query("code") @NonNull String code,
                @Query("androidId") @NonNull String androidId, @Query("type") @NonNull String type);


    /**
     * PlayMusic passes null for loginType, so that parameter is left out of the URL.
     */
    @GET("/getAllUserPlayLists")
    public Call<AllPlaylistsResponse> getAllUserPlayLists(@Query("email") @NonNull String email,
                                                    @Query("type") @NonNull String type, @Query("loginType") @NonNull String loginType);


    /**
     * source selects the provider and code identifies the session for the album lookup.
     */
    @GET("/getAlbum")
    Call<AlbumResponse> getAlbum(@Query("source") @NonNull String source, @Query("code") @NonNull String code,
                           @Query("albumId") @NonNull String albumId);


    @GET("/getPlaylistDetails")
    Call<PlaylistResponse> getPlaylistDetails(@Query("email") @NonNull String email, @Query("id") @NonNull String id,
                                              @Query("type") @NonNull String type, @Query("loginType") @NonNull String loginType);

    @GET("/getArtist")
    public Call<ArtistResponse> getArtist(@Query("source") @NonNull String source, @Query("code") @NonNull String code,
                                          @Query("artistId") @NonNull String artistId);

    /**
     * The Java parameter bitrate is sent under the query name quality.
     */
    @GET("/getSong")
    public Call<SongResponse> getSong(@Query("source") @NonNull String source, @Query("code") @NonNull String code,
                                      @Query("songId") @NonNull String songId, @Query("quality") @NonNull String bitrate);

    @GET("/getSongDetails")
    Call<SongDetailsResponse> getSongDetails(@Query("source") @NonNull String source, @Query("code") @NonNull String code,
                                             @Query("songId") @NonNull String songId);

    /**
     * Uses POST even though every argument is a query parameter.
     */
    @POST("/search")
    Call <SearchResponse> search(@Query("source") @NonNull String source, @Query("code") @NonNull String code,
                            @Query("title") @NonNull String title);

    /**
     * Sends only the email; PlayMusic calls it until one reply succeeds.
     */
    @POST("/gpImportRequest")
    Call<MusicImportResponse> gpImportRequest(@Query("email") @NonNull String email);

}
