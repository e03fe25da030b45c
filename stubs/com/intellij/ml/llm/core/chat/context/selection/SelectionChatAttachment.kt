// Stand-in for the assistant plug-in's attachment of an editor selection.
package com.intellij.ml.llm.core.chat.context.selection

import com.intellij.ml.llm.core.chat.attachments.ChatAttachment
import com.intellij.ml.llm.core.chat.messages.ChatText

class SelectionChatAttachment(val name: ChatText, val text: ChatText, val rawText: ChatText) : ChatAttachment
