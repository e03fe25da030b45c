// Stand-in for the assistant plug-in's chat messages and their wrapped texts.
package com.intellij.ml.llm.core.chat.messages

import com.intellij.ml.llm.core.chat.attachments.ChatAttachment

class ChatText(private val text: String) {
  fun unwrap(): String = text
}

enum class ChatMessageAuthor { User, Assistant }

class ChatMessage(val uid: String, val text: ChatText, val author: ChatMessageAuthor, val attachments: List<ChatAttachment> = emptyList())
