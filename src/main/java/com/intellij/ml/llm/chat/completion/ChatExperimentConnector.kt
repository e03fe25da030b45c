package com.intellij.ml.llm.chat.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.experiments

class ChatExperimentConnector : AIExperimentConnector {

  /**
   * Declares this module's experiment groups; those for other languages are left out.
   */
  override fun connect(languageId: String): List<RawAIExperimentData> =
    experiments(
      connector = this,
      languageId = languageId,
    ) {
      ChatCompletionExperimentGroups.entries.forEach { group(it.id, it) }
    }
}
