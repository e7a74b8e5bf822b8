package com.valvirex.homeschool.student

import android.app.Application
import androidx.room.Room
import com.valvirex.homeschool.student.data.local.AppDatabase
import com.valvirex.homeschool.student.data.remote.RetrofitClient
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.data.repository.ExamRepository
import com.valvirex.homeschool.student.data.repository.SubjectRepository

/**
 * Homeschool App Application
 *
 * Application class for dependency injection with Room database.
 * Initializes Room database and Repositories for the entire app.
 */
class HomeschoolApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it before the Application's onCreate has run throws
         * UninitializedPropertyAccessException. The private setter keeps other classes from
         * reassigning it.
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

        // This file name must stay equal to AppDatabase.DATABASE_NAME; if the two differ, code
        // using the constant opens a different, empty database.
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "homeschool_student_db"
        )
            // Recreates the database if a migration is missing
            .fallbackToDestructiveMigration()
            .build()

        // One apiService instance is shared by all three repositories.
        val apiService = RetrofitClient.apiService

        // Initialize Repositories with Context
        authRepository = AuthRepository(
            apiService,
            applicationContext
        )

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
    }
}
