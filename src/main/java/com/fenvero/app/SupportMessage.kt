package com.fenvero.app

/** One message of a support ticket; fromSupport tells the service's replies from the user's. */
data class SupportMessage(
    val id: String,
    val text: String,
    val createdAt: Long,
    val fromSupport: Boolean,
)
