/*
 * Builds the OkHttp client and the Retrofit instance once, and exposes the generated QCastAPI as a
 * static field that PlayMusic and SoundCloud call directly. init must run before any request. The
 * base URL is read from default shared preferences under the key named by the app_engine_url
 * string resource, so it must be stored there first, because Retrofit's baseUrl throws on null.
 */
package com.bribetor.android.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bribetor.android.core.QLog;
import com.bribetor.android.core.R;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class QCastAPIMgr {
    public static final String TAG = "QCastAPIMgr";
    public static QCastAPI QCastAPI;
    public static Cache responseCache;
    private static OkHttpClient client;

    public static void init(Context c) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // request URLs carry passwords and auth tokens as query parameters
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging);
        // The cache lives in the app cache directory and is capped at 256,000,000 bytes; if it
        // cannot be created, the failure is logged and the client is built without one.
        try {
            //256 meg disk cache
            responseCache = new Cache(c.getCacheDir(), 256 * 1000 * 1000);
            okHttpClientBuilder.cache(responseCache);
        } catch (Exception e) {
            QLog.d(TAG, "Unable to set http cache");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Kept so that getClient hands other code the same client, with its connection pool and
        // cache.
        client = okHttpClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sharedPref.getString(c.getString(R.string.app_engine_url), null))
                .addConverterFactory(JacksonConverterFactory.create())
                .client(client)
                .build();

        QCastAPI = retrofit.create(QCastAPI.class);
    }

    public static OkHttpClient getClient() { return client; }
}
