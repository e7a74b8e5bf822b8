/*
 * Loads subject groups and subjects from the remote ApiService and keeps subjects in a local cache
 * through SubjectDao, running every call on the IO dispatcher and returning a Result instead of
 * throwing. getSubjects reads the cache first unless forceRefresh is set, goes to the network when
 * the cache has no matching rows, writes what it fetches back to the cache, and falls back to
 * cached rows when the response fails or an exception is thrown. syncSubjects only refreshes the
 * cache, and getSubjectById reads only the cache, so it finds a subject only after one of those
 * two has stored it.
 */
package com.valvirex.homeschool.student.data.repository

import android.content.Context
import com.valvirex.homeschool.student.data.local.dao.SubjectDao
import com.valvirex.homeschool.student.data.local.entity.SubjectEntity
import com.valvirex.homeschool.student.data.local.entity.toEntity
import com.valvirex.homeschool.student.data.local.entity.toModel
import com.valvirex.homeschool.student.data.model.Subject
import com.valvirex.homeschool.student.data.model.SubjectGroup
import com.valvirex.homeschool.student.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubjectRepository(
    private val apiService: ApiService,
    private val subjectDao: SubjectDao,
    private val context: Context
) {
    
    /**
     * Subject groups come only from the network and are never cached; a failed response or a null
     * body becomes a failure with a generic message.
     */
    suspend fun getSubjectGroups(token: String, grade: String? = null, language: String? = null): Result<List<SubjectGroup>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getSubjectGroups(token, grade, language)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.subjectGroups)
            } else {
                Result.failure(Exception("Failed to fetch subject groups"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * For example, grade "5" with a null language reads every cached subject and keeps only grade
     * 5 rows of any language, while the API call still receives the null language.
     */
    suspend fun getSubjects(token: String, grade: String? = null, language: String? = null, forceRefresh: Boolean = false): Result<List<Subject>> = withContext(Dispatchers.IO) {
        try {
            // First, try to get from local database if not forcing refresh
            if (!forceRefresh) {
                // The filtered query is used only when both grade and language are given; with
                // just one of them, the cached subjects are filtered by that one.
                val localSubjects = if (grade != null && language != null) {
                    subjectDao.getSubjectsByGradeAndLanguage(grade, language)
                } else {
                    subjectDao.getAllSubjects().matching(grade, language)
                }
                
                // An empty result counts as a cache miss, so a filter that matches no cached rows
                // always goes on to the network.
                if (localSubjects.isNotEmpty()) {
                    return@withContext Result.success(localSubjects.map { it.toModel() })
                }
            }
            
            // Fetch from API
            val response = apiService.getSubjects(token, grade, language)
            if (response.isSuccessful && response.body() != null) {
                val subjects = response.body()!!.subjects
                
                // Cache the subjects locally
                subjectDao.insertSubjects(subjects.map { it.toEntity() })
                
                // The fetched list is returned directly rather than read back from the cache.
                Result.success(subjects)
            } else {
                // If API fails, try to return cached data
                val localSubjects = if (grade != null && language != null) {
                    subjectDao.getSubjectsByGradeAndLanguage(grade, language)
                } else {
                    subjectDao.getAllSubjects().matching(grade, language)
                }
                
                if (localSubjects.isNotEmpty()) {
                    Result.success(localSubjects.map { it.toModel() })
                } else {
                    Result.failure(Exception("Failed to fetch subjects and no cached data available"))
                }
            }
        } catch (e: Exception) {
            // If there's an exception, try to return cached data
            val localSubjects = if (grade != null && language != null) {
                subjectDao.getSubjectsByGradeAndLanguage(grade, language)
            } else {
                subjectDao.getAllSubjects().matching(grade, language)
            }
            
            if (localSubjects.isNotEmpty()) {
                Result.success(localSubjects.map { it.toModel() })
            } else {
                // The original exception is kept when there is nothing cached to fall back on.
                Result.failure(e)
            }
        }
    }
    
    /**
     * There is no network lookup here, so an id that was never cached fails with "Subject not
     * found".
     */
    suspend fun getSubjectById(id: String): Result<Subject> = withContext(Dispatchers.IO) {
        try {
            val localSubject = subjectDao.getSubjectById(id)
            if (localSubject != null) {
                Result.success(localSubject.toModel())
            } else {
                Result.failure(Exception("Subject not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Repeats the network branch of getSubjects with no cache read and no fallback, and grade and
     * language must be passed explicitly here.
     */
    suspend fun syncSubjects(token: String, grade: String?, language: String?): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getSubjects(token, grade, language)
            if (response.isSuccessful && response.body() != null) {
                val subjects = response.body()!!.subjects
                subjectDao.insertSubjects(subjects.map { it.toEntity() })
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to sync subjects"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The cached subjects of a grade and a language; a null one matches any value.
     */
    private fun List<SubjectEntity>.matching(grade: String?, language: String?) =
        filter { (grade == null || it.grade == grade) && (language == null || it.language == language) }
}
