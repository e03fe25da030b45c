/*
 * Builds chat-input completions from a composed context. It first asks ChatInputChunksCache for a
 * continuation of the typed prefix, and a hit is returned without details. On a miss it sends the
 * request, stores the response's chunks and returns one proposal built from the first chunk.
 */
package com.intellij.ml.llm.chat.completion

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.textCompletion.buildDetailsHolder
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteRequest
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteResponse
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.flowOf

object ChatInputCloudCompletionClient : CloudCompletionClient<ChatInputCloudCompletionContext> {

  override suspend fun getVariants(context: ChatInputCloudCompletionContext): List<StreamingProposal> {
    val request = context.asChatCompleteRequest()

    val cache = ChatInputChunksCache.getInstance(context.requestSnapshot.project)
    cache.getCached(request)?.let { suggestion ->
      return listOf(StreamingProposal(variant = flowOf(StreamingProposal.Data(completion = suggestion, detailsHolder = null))))
    }

    // If no response comes back, there are no proposals and nothing is cached.
    val response = send(project = context.requestSnapshot.project, request = request) ?: return emptyList()
    // Caching comes before building the suggestion, so later keystrokes can be served from these
    // chunks.
    cache.cache(request, response)

    val suggestion = response.suggestedCompletion()
    val details = buildDetailsHolder(response = response, suggestion = suggestion)

    return listOf(
      StreamingProposal(variant = flowOf(StreamingProposal.Data(completion = suggestion, detailsHolder = details)))
    )
  }

  override suspend fun composeContext(request: CloudCompletionRequest): ChatInputCloudCompletionContext? =
    ChatInputCloudCompletionContext.composeFrom(request)

  override val name: String = "AI Chat Input"

  private suspend fun send(project: Project, request: TextCompleteRequest): TextCompleteResponse? =
    CloudCompletionChatInputCompletionNetworkImpl.completeAiChatMessage(project, request)
}

/**
 * Prefers the first chunk and falls back to the whole completion when there are no chunks.
 */
internal fun TextCompleteResponse.suggestedCompletion(): String =
  chunks.firstOrNull() ?: completion
