/*
 * Guice module of the app. It binds the Application both as itself and as Context, and provides
 * the tablet flag, one shared Retrofit and the services built from it. Retrofit, the tasks API
 * service and the draft repository are singletons, so every injection shares one instance. The
 * tablet flag is read from resources on each injection.
 */
package com.elberex.app

import android.app.Application
import android.content.Context
import com.elberex.core.di.annotations.IsTablet
import com.elberex.tasks.data.db.providers.TasksAnswerDraftProvider
import com.elberex.tasks.data.db.providers.TasksDraftProvider
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks.screens.process.GsonFactory
import com.elberex.tasks.services.TasksApiService
import com.google.inject.AbstractModule
import com.google.inject.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Bindings that need a provider; every other class is made by Guice from its constructor. */
class AppModule(private val application: Application) : AbstractModule() {

    override fun configure() {
        bind(Application::class.java).toInstance(application)
        bind(Context::class.java).toInstance(application)
    }

    /**
     * Qualified by IsTablet, so only injections that ask for that qualifier get this Boolean.
     */
    @Provides
    @IsTablet
    fun isTablet(): Boolean = application.resources.getBoolean(R.bool.is_tablet)

    @Provides
    @Singleton
    fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(application.getString(R.string.base_url))
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
        .build()

    @Provides
    @Singleton
    fun tasksApiService(retrofit: Retrofit): TasksApiService = retrofit.create(TasksApiService::class.java)

    /**
     * Built by hand from the two injected draft providers and kept as one instance for the app.
     */
    @Provides
    @Singleton
    fun draftRepository(answersDB: TasksAnswerDraftProvider, draftsDB: TasksDraftProvider) =
        TaskDraftRepository(answersDB, draftsDB)
}
