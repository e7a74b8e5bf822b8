/*
 * Declares an empty class with no properties or methods.
 */
package com.valvirex.homeschool.student.data.model

class ExamResultExternalSyntheticBackport0
