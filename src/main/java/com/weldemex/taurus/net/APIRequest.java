/*
 * Wraps one Retrofit client for the live backend. Each public method passes its arguments to the
 * matching Api call and moves the result to the main thread through onMainThread. Requests run on
 * RxJava's io scheduler, where the call adapter subscribes them, and each one starts only when its
 * Observable is subscribed. BASE_URL is read once, when the instance is built; the token header is
 * read again for every request.
 */
package com.weldemex.taurus.net;

import com.weldemex.taurus.entity.RoomParams;
import com.weldemex.taurus.entity.StreamConfig;
import com.weldemex.taurus.utils.SDKParams;

import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The live backend's API. Every request carries SDKParams.TOKEN in its "token" header, and every
 * result arrives on the main thread. closeCamera and mute, subscribed with no observer, fail
 * quietly.
 */
public class APIRequest {
    /**
     * SDKParams.BASE_URL must be set before construction and must end with a slash, as Retrofit
     * requires. The interceptor adds the token to every request, or an empty header when TOKEN is
     * null, so a token set later still applies.
     */
    private final Api api = new Retrofit.Builder()
            .baseUrl(SDKParams.BASE_URL)
            .client(new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("token", SDKParams.TOKEN == null ? "" : SDKParams.TOKEN).build()))
                    .build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(Api.class);

    public Observable<RoomParams> getRoomParams() {
        return onMainThread(api.getRoomParams());
    }

    public Observable<Map<String, String>> start(boolean start) {
        return onMainThread(api.start(start));
    }

    public Observable<StreamConfig> createStream(String type, String protocol, String source, String resolution, String version) {
        return onMainThread(api.createStream(type, protocol, source, resolution, version));
    }

    public Observable<Map<String, String>> syncStream(int id, String hlsPlayUrl, String flvPlayUrl) {
        return onMainThread(api.syncStream(id, hlsPlayUrl, flvPlayUrl));
    }

    public Observable<Map<String, String>> finish() {
        return onMainThread(api.finish());
    }

    public Observable<Map<String, String>> close(int id) {
        return onMainThread(api.close(id));
    }

    /**
     * onErrorComplete turns a failed request into a completion with no item, so the observer sees
     * neither a result nor an error.
     */
    public Observable<Map<String, String>> closeCamera(boolean closed) {
        return onMainThread(api.closeCamera(closed).onErrorComplete());
    }

    public Observable<Map<String, String>> mute(boolean muted) {
        return onMainThread(api.mute(muted).onErrorComplete());
    }

    /**
     * Only delivery moves to the main thread; the request itself stays on the io scheduler chosen
     * by the call adapter.
     */
    private static <T> Observable<T> onMainThread(Observable<T> request) {
        return request.observeOn(AndroidSchedulers.mainThread());
    }

    interface Api {
        @GET("room/params")
        Observable<RoomParams> getRoomParams();

        @POST("room/start")
        Observable<Map<String, String>> start(@Query("start") boolean start);

        @POST("stream/create")
        Observable<StreamConfig> createStream(@Query("type") String type, @Query("protocol") String protocol,
                @Query("source") String source, @Query("resolution") String resolution, @Query("version") String version);

        @POST("stream/sync")
        Observable<Map<String, String>> syncStream(@Query("id") int id, @Query("hlsPlayUrl") String hlsPlayUrl,
                @Query("flvPlayUrl") String flvPlayUrl);

        @POST("room/finish")
        Observable<Map<String, String>> finish();

        @POST("stream/close")
        Observable<Map<String, String>> close(@Query("id") int id);

        @POST("room/camera")
        Observable<Map<String, String>> closeCamera(@Query("closed") boolean closed);

        @POST("room/mute")
        Observable<Map<String, String>> mute(@Query("muted") boolean muted);
    }
}
