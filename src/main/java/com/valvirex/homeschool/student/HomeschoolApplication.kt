/*
 * Builds the app-wide Room database and three repositories once in onCreate, then exposes them
 * through lateinit properties, with the Application itself reachable through the companion. All
 * three repositories share one Retrofit API service. The subject and exam repositories also take
 * DAOs from the database, so the database must be built before them. Startup ends by enqueuing a
 * SyncWorker that repeats hourly and runs only while a network connection is available.
 */
package com.valvirex.homeschool.student

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.valvirex.homeschool.student.data.local.AppDatabase
import com.valvirex.homeschool.student.data.remote.RetrofitClient
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.data.repository.ExamRepository
import com.valvirex.homeschool.student.data.repository.SubjectRepository
import com.valvirex.homeschool.student.worker.SyncWorker
import java.util.concurrent.TimeUnit

/**
 * Homeschool App Application
 *
 * Application class for dependency injection with Room database.
 * Initializes Room database and Repositories for the entire app.
 * Schedules the background sync; WorkManager is initialized on demand from this Configuration.Provider.
 */
class HomeschoolApplication : Application(), Configuration.Provider {

    companion object {
        /**
         * Set at the start of onCreate. Reading it, or any lateinit property below, before
         * onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: HomeschoolApplication
            private set
    }

    // Room Database
    lateinit var database: AppDatabase

    // Repositories
    lateinit var authRepository: AuthRepository

    lateinit var subjectRepository: SubjectRepository

    lateinit var examRepository: ExamRepository

    override fun onCreate() {
        super.onCreate()
        instance = this

        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            AppDatabase.DATABASE_NAME
        )
            // Recreates the database if a migration is missing
            .fallbackToDestructiveMigration()
            .build()

        val apiService = RetrofitClient.apiService

        // Initialize Repositories with Context
        authRepository = AuthRepository(
            apiService,
            applicationContext
        )

        // Built after the database because it takes a DAO from it; the AuthRepository above takes
        // no DAO.
        subjectRepository = SubjectRepository(
            apiService = apiService,
            subjectDao = database.subjectDao(),
            context = applicationContext
        )

        examRepository = ExamRepository(
            apiService = apiService,
            examDao = database.examDao(),
            examQuestionDao = database.examQuestionDao(),
            pendingExamSubmissionDao = database.pendingExamSubmissionDao(),
            context = applicationContext
        )

        // KEEP leaves an already enqueued "homeschool_sync" request in place, so each app start
        // does not restart its hourly schedule. The CONNECTED constraint holds each run back until
        // a network is available.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "homeschool_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /**
     * Returns the default configuration, so SyncWorker is created by WorkManager's default worker
     * factory.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
