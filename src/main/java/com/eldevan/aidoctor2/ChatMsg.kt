package com.eldevan.aidoctor2

/** 一条聊天记录（Api.messages） */
data class ChatMsg(
    val id: Int,
    val role: String,
    val content: String,
    val photoPath: String,
    val voiceText: String,
    val createdAt: String
)
