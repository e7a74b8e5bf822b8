/*
 * Reports whether the student's account is in arrears with payments.
 */
package com.valvirex.homeschool.student.data.remote

data class PaymentStatusResponse(
    val inArrears: Boolean
)
