/*
 * Holds a support ticket and its messages; question, messages and nextBefore default to empty or
 * null.
 */
package com.fenvero.app

data class SupportTicket(
    val id: String,
    val accountId: String,
    val topic: String,
    val createdAt: Long,
    val updatedAt: Long,
    val status: String,
    val question: String = "",
    val messages: List<SupportMessage> = emptyList(),
    val nextBefore: Long? = null,
)
