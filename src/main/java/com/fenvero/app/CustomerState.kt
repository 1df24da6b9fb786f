/*
 * Immutable customer state whose defaults describe a signed-out, empty account: flags, e-mail,
 * unit and micro-unit counters, and messages.
 */
package com.fenvero.app

data class CustomerState(
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val email: String = "",
    val balanceUnits: Long = 0,
    val spentUnits: Long = 0,
    val purchasedUnits: Long = 0,
    val balanceMicroUnits: Long = 0,
    val spentMicroUnits: Long = 0,
    val trialClaimed: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val emailPending: Boolean = false,
)
