package com.velsano.app.ui.chat

/** 聊天快捷任务：展示标题与对应的提示词。 */
data class ChatShortcut(
    val id: String,
    val title: String,
    val prompt: String
)
