// Stand-in for the assistant plug-in's chat session.
package com.intellij.ml.llm.core.chat.session

import com.intellij.ml.llm.core.chat.messages.ChatMessage

class ChatSession(val uid: String) {
  val messages: MutableList<ChatMessage> = mutableListOf()
}
