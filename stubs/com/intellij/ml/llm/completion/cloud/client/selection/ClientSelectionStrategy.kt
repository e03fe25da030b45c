// Stand-in for the assistant plug-in's client selection strategy extension.
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.openapi.extensions.ExtensionPointName

abstract class ClientSelectionStrategy {
  abstract suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean
  abstract suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>

  companion object {
    val EP_NAME = ExtensionPointName<ClientSelectionStrategy>("clientSelectionStrategy")
  }
}
