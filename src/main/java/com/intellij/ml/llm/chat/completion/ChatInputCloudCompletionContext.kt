/*
 * Builds the context for cloud completion in the chat input field: the text typed before the
 * caret, plus the latest messages of the focused chat session, trimmed to a message count and a
 * token budget. composeFrom reads the editor under a read action and decides whether completion
 * applies at all. It then collects the history. The resulting context is turned into a
 * TextCompleteRequest by asChatCompleteRequest, or into a diagnostic ContextMessage. When
 * converting, only selection attachments are kept.
 */
package com.intellij.ml.llm.chat.completion

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.DiagnosableContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.core.chat.attachments.ChatAttachment
import com.intellij.ml.llm.core.chat.context.selection.SelectionChatAttachment
import com.intellij.ml.llm.core.chat.messages.ChatMessage
import com.intellij.ml.llm.core.chat.messages.ChatMessageAuthor
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.FocusedChatSessionHost
import com.intellij.ml.llm.core.models.api.completion.commitMessages.AiChatAttachment
import com.intellij.ml.llm.core.models.api.completion.commitMessages.AiChatMessage
import com.intellij.ml.llm.core.models.api.completion.commitMessages.AiChatRole
import com.intellij.ml.llm.core.models.api.completion.commitMessages.ChatCompleteContext
import com.intellij.ml.llm.core.models.api.completion.commitMessages.SelectionChatInputAttachment
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteRequest
import com.intellij.ml.llm.tokenizer.TokenizerAccessPointService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.TextRange
import org.jetbrains.annotations.VisibleForTesting
import kotlin.time.Duration

class ChatInputCloudCompletionContext(
  val typedPrefix: String,
  val chatHistorySummary: String,
  val chatHistory: List<ChatMessage>,
  override val requestSnapshot: CloudCompletionRequest.Snapshot,
) : MLCompletionContext(),
    DiagnosableContext {

  /**
   * Recomputed on each access. All history texts are joined with blank lines into a single item.
   */
  private val chatInputContextItems: List<ContextMessage.Item>
    get() = listOf(ContextMessage.Item("Chat history", "Chat history", chatHistory.joinToString("\n\n") { it.text.unwrap() }, 0))

  /**
   * Suffix and selection are always empty here, so the report shows only the typed prefix and the
   * joined history.
   */
  override fun provideDiagnosticMessage(timeToAssemble: Duration): ContextMessage {
    return ContextMessage(
      timeToAssemble = timeToAssemble,
      prefix = typedPrefix,
      suffix = "",
      selected = "",
      language = requestSnapshot.languageKit.languageSettings.language,
      contextItems = chatInputContextItems,
    )
  }

  fun asChatCompleteRequest(): TextCompleteRequest {
    // Attachments from all messages are flattened into one list in message order, so the request
    // no longer records which message each attachment came from.
    val chatInputCloudContext = ChatCompleteContext(
      chatHistory.map(::asAiAssistantChatMessage),
      getSupportedAttachmentsAsAiAssistantChatAttachments(chatHistory.flatMap { it.attachments }),
    )
    return TextCompleteRequest(typedPrefix, "", chatInputCloudContext)
  }


  private fun asAiAssistantChatMessage(message: ChatMessage): AiChatMessage = AiChatMessage(
    asAiAssistantChatContextRole(message.author),
    message.text.unwrap()
  )

  /**
   * With no else branch, this when expression compiles only while User and Assistant cover every
   * ChatMessageAuthor value.
   */
  private fun asAiAssistantChatContextRole(author: ChatMessageAuthor): AiChatRole {
    return when (author) {
      ChatMessageAuthor.User -> AiChatRole.User
      ChatMessageAuthor.Assistant -> AiChatRole.Assistant
    }
  }

  private fun getSupportedAttachmentsAsAiAssistantChatAttachments(attachments: List<ChatAttachment>): List<AiChatAttachment> {
    return attachments.mapNotNull(::asAiAssistantChatAttachmentOrNull)
  }

  /**
   * Only SelectionChatAttachment is converted; any other attachment yields null and is skipped by
   * mapNotNull.
   */
  private fun asAiAssistantChatAttachmentOrNull(attachment: ChatAttachment): AiChatAttachment? {
    return when (attachment) {
      is SelectionChatAttachment -> SelectionChatInputAttachment(
        attachment.name.unwrap(),
        attachment.text.unwrap(),
        attachment.rawText.unwrap()
      )

      else -> null
    }
  }

  companion object {

    suspend fun composeFrom(request: CloudCompletionRequest): ChatInputCloudCompletionContext? {
      val project = request.project
      val editor = request.parameters.editor
      // Only complete when the caret is at the end of the input or right before a single closing character
      val typedPrefix = readAction {
        val document = editor.document
        val offset = editor.caretModel.offset
        // With document "fix bug)" of length 8, caret at 8 gives the whole text and caret at 7
        // (before ')') gives "fix bug". Caret at 3 gives null, so no completion. An empty document
        // matches the first branch and yields an empty prefix, not null.
        when (offset) {
          document.textLength -> document.text
          document.textLength - 1 -> {
            if (")]}'`\"".contains(document.charsSequence[offset])) {
              document.getText(TextRange(0, offset))
            }
            else {
              null
            }
          }
          else -> null
        }
      } ?: return null

      // With no focused session there is no history to draw on, so no context is produced.
      val chatSession = FocusedChatSessionHost.getInstance(project).focusedChatSession ?: return null

      val chatHistory = provideChatHistoryWithinTokenLimit(chatSession, CHAT_HISTORY_LIMIT, CHAT_HISTORY_TOKEN_LIMIT)
      // The history summary is passed as an empty string.
      return ChatInputCloudCompletionContext(typedPrefix, "", chatHistory, request.snapshot())
    }

    @VisibleForTesting
    suspend fun provideChatHistoryWithinTokenLimit(
      chatSession: ChatSession,
      messagesLimit: Int,
      tokenLimit: Int,
    ): List<ChatMessage> {
      // Only the newest messagesLimit messages are considered (4 from composeFrom).
      var chatHistory = chatSession.messages.takeLast(messagesLimit)
      // The oldest message is dropped and the rest re-tokenized until the total fits. An empty
      // list ends the loop even if the limit can't be met. For example, four messages totaling
      // 9000 tokens whose first has 1500: dropping it leaves 7500 < 8000, and the loop stops.
      while (!fitWithTokenLimit(chatHistory, tokenLimit) && chatHistory.isNotEmpty()) {
        chatHistory = chatHistory.drop(1)
      }
      return chatHistory
    }

    private suspend fun fitWithTokenLimit(
      messages: List<ChatMessage>,
      tokenLimit: Int,
    ): Boolean {
      val tokenizer = TokenizerAccessPointService.getInstance().getTokenizer()
      // Texts are joined with no separator before counting. A total exactly equal to the limit
      // counts as not fitting.
      return tokenizer.count(messages.joinToString(separator = "") { it.text.unwrap() }) < tokenLimit
    }

    private const val CHAT_HISTORY_TOKEN_LIMIT = 8_000
    private const val CHAT_HISTORY_LIMIT = 4
  }

}
