package com.eldevan.aidoctor2

/** 一条会话 */
data class SessionItem(
    val id: String,
    val title: String,
    val createdAt: String,
    val status: String,
    val report: String,
    val riskLevel: String,
    val memberId: Int
)
