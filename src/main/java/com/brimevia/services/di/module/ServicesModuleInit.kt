/*
 * Registers a Koin module that wires the app's preferences, two HTTP stacks and the repositories
 * built on them. There are two OkHttpClient/Retrofit pairs: the default pair adds AuthInterceptor,
 * and a second pair qualified by HandshakeScope does not. AuthApi uses the HandshakeScope pair,
 * while SyncApi and NotificationApi use the default one. Clients, APIs and preferences are
 * singletons created lazily on first lookup. Repositories are factories, so each one is rebuilt
 * per injection.
 */
package com.brimevia.services.di.module

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.brimevia.services.R
import com.brimevia.services.data.api.AuthApi
import com.brimevia.services.data.api.NotificationApi
import com.brimevia.services.data.api.SyncApi
import com.brimevia.services.data.repository.AuthRepository
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.INotificationRepository
import com.brimevia.services.data.repository.ISyncRepository
import com.brimevia.services.data.repository.ITimeRepository
import com.brimevia.services.data.repository.NotificationRepository
import com.brimevia.services.data.repository.SyncRepository
import com.brimevia.services.data.repository.TimeRepository
import com.brimevia.services.di.scope.HandshakeScope
import com.brimevia.services.network.AuthInterceptor
import com.brimevia.services.utils.GsonInstance
import com.brimevia.services.utils.Preferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val servicesModule = module {
    single<SharedPreferences> {
        PreferenceManager.getDefaultSharedPreferences(get<Context>())
    }
    // Preferences receives the same singleton SharedPreferences defined above.
    single<Preferences> {
        Preferences(get())
    }
    // The qualified lookup routes AuthApi calls through the HandshakeScope client, so they carry
    // no AuthInterceptor and get the 60-second connect timeout.
    single<AuthApi> {
        get<Retrofit>(HandshakeScope).create(AuthApi::class.java)
    }
    // An unqualified get resolves the default Retrofit, so every SyncApi request passes through
    // AuthInterceptor.
    single<SyncApi> {
        get<Retrofit>().create(SyncApi::class.java)
    }
    single<NotificationApi> {
        get<Retrofit>().create(NotificationApi::class.java)
    }
    // A new repository is built on each injection, but the Preferences and AuthApi it holds are
    // shared singletons.
    factory<IAuthRepository> {
        AuthRepository(get<Preferences>(), get<AuthApi>())
    }
    factory<INotificationRepository> {
        NotificationRepository(get<NotificationApi>())
    }
    factory<ISyncRepository> {
        SyncRepository(get<SyncApi>())
    }
    factory<ITimeRepository> {
        TimeRepository()
    }
    single<AuthInterceptor> {
        AuthInterceptor(get<Context>())
    }
    // OkHttp runs application interceptors in the order they are added, so the BASIC log shows
    // each request as it was before AuthInterceptor handled it.
    single<OkHttpClient> {
        OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor(get<AuthInterceptor>())
            .build()
    }
    // Handshake client: no auth interceptor, longer connect timeout
    single<OkHttpClient>(HandshakeScope) {
        OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .connectTimeout(60L, TimeUnit.SECONDS)
            .build()
    }
    single<Retrofit> {
        Retrofit.Builder()
            .baseUrl(get<Context>().getString(R.string.box_services_url2))
            .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().gson))
            .client(get<OkHttpClient>())
            .build()
    }
    // This uses the same base URL and Gson converter as the default Retrofit and differs only in
    // the qualified client it takes.
    single<Retrofit>(HandshakeScope) {
        Retrofit.Builder()
            .baseUrl(get<Context>().getString(R.string.box_services_url2))
            .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().gson))
            .client(get<OkHttpClient>(HandshakeScope))
            .build()
    }
}
