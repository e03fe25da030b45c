/*
 * Declares two experiment groups for the "ChatInput" target language, ids 40 and 41. Each turns
 * completion on by default through its settings setup, and they differ only in whether the limit
 * mode counts symbols.
 */
package com.intellij.ml.llm.chat.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings

enum class ChatCompletionExperimentGroups(
  val id: Int,
  override val completionEnabled: Boolean? = null,
) : AIExperiment {

  LimitedSymbolsChatSuggestion(40) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      enabledByDefault = true
      limitModeIsSymbols = true
    }
  },
  EnabledChatSuggestionWithoutLimitedSymbols(41) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      enabledByDefault = true
      limitModeIsSymbols = false
    }
  }
  ;

  override val targetLanguageId: String = "ChatInput"
}
