/*
 * Sends cloud completion requests from the AI Assistant chat input editor to
 * ChatInputCloudCompletionClient. Applicability depends only on the editor type, and the profile
 * list is ignored. Resolution always returns that single client object.
 */
package com.intellij.ml.llm.chat.completion

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.selection.ClientSelectionStrategy

class ChatInputClientSelectionStrategy : ClientSelectionStrategy() {
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean {
    return request.parameters.editor.let(InlineCompletionEditorType::get) == InlineCompletionEditorType.AI_ASSISTANT_CHAT_INPUT
  }

  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*> {
    return ChatInputCloudCompletionClient
  }
}
