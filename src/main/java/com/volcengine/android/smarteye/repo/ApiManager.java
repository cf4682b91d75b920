/*
 * Builds the Retrofit implementation of SmartEyeApi, with Gson for JSON bodies and RxJava
 * Observables as return types. Each call to getSmartEyeApi creates a new OkHttpClient and Retrofit
 * instance and reads the host at that moment.
 */
package com.volcengine.android.smarteye.repo;

import com.volcengine.android.smarteye.utils.ConfigUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {


    public ApiManager() {

    }


    public SmartEyeApi getSmartEyeApi() {

        // Connecting may take 60 seconds, and reading or writing may take 180 seconds each.
        // retryOnConnectionFailure lets OkHttp retry some failed connections silently.
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        return new Retrofit.Builder()
                .baseUrl(ConfigUtils.getInstance().getHost())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpClient)
                .build().create(SmartEyeApi.class);
    }

}
