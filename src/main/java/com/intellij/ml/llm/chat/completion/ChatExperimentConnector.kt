package com.intellij.ml.llm.chat.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.experiments

class ChatExperimentConnector : AIExperimentConnector {

  /**
   * The builder block is empty, so this connector defines no experiments of its own.
   */
  override fun connect(languageId: String): List<RawAIExperimentData> =
    experiments(
      connector = this,
      languageId = languageId,
    ) {

    }
}
