// Stand-in for the assistant plug-in's AI service request and response models.
package com.intellij.ml.llm.core.models.api.completion.commitMessages

data class TextCompleteRequest(val prefix: String, val suffix: String, val context: ChatCompleteContext)

data class TextCompleteResponse(val completion: String, val chunks: List<String>)

data class ChatCompleteContext(val messages: List<AiChatMessage>, val attachments: List<AiChatAttachment>)

data class AiChatMessage(val role: AiChatRole, val text: String)

enum class AiChatRole { User, Assistant }

sealed interface AiChatAttachment

data class SelectionChatInputAttachment(val name: String, val text: String, val rawText: String) : AiChatAttachment
