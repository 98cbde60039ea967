/*
 * Retrofit declaration of the backend's REST paths, resolved against the base URL Repository
 * builds with. Each method returns a Single that performs the call when subscribed, with Gson
 * mapping the body into a NewResponse envelope.
 */
package com.android.devicecontrol.repository;

import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.newapiretrofit.responses.NewResponse;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * The box services backend's calls beside the handshake (BoxApiService); every answer is the
 * backend's envelope.
 */
public interface RepositoryApi {

    /**
     * Paths have no leading slash, so they resolve relative to the base URL and keep its path when
     * it ends with a slash.
     */
    @GET("bootstrap")
    Single<NewResponse<BootstrapData>> getBootstrap();

    @GET("apps")
    Single<NewResponse<List<AppData>>> getApps();

    @GET("self-update")
    Single<NewResponse<SelfUpdateData>> getSelfUpdate();

    @GET("lock-status")
    Single<NewResponse<Device>> getLockStatus();

    /**
     * Shares its path with getLockStatus: GET reads the box's lock state, and PUT sends the new
     * one.
     */
    @PUT("lock-status")
    Single<NewResponse<Device>> putLockStatus(@Body Device device);

    @PUT("push-token")
    Single<NewResponse<PushyData>> putPushToken(@Body PushyData pushyData);

    @POST("failures/push")
    Single<NewResponse<ErrorFailure>> postPushFailure(@Body ErrorFailure errorFailure);

    @POST("failures/install")
    Single<NewResponse<ErrorFailure>> postInstallFailure(@Body ErrorFailure errorFailure);
}
