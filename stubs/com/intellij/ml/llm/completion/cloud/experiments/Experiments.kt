// Stand-in for the assistant plug-in's experiments: the connector extension and the builder of experiment data.
package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.openapi.extensions.ExtensionPointName

interface AIExperiment {
  val completionEnabled: Boolean?
  val targetLanguageId: String
  fun CloudCompletionKitSettings.settingsSetup()
}

class RawAIExperimentData(val groupId: Int, val experiment: AIExperiment)

interface AIExperimentConnector {
  fun connect(languageId: String): List<RawAIExperimentData>

  companion object {
    val EP_NAME = ExtensionPointName<AIExperimentConnector>("aiExperimentConnector")
  }
}

class AIExperimentsBuilder(private val languageId: String) {
  val data = mutableListOf<RawAIExperimentData>()

  /** Declares the experiment for this group; kept only when it targets the language asked for. */
  fun group(groupId: Int, experiment: AIExperiment) {
    if (experiment.targetLanguageId == languageId) data += RawAIExperimentData(groupId, experiment)
  }
}

fun experiments(connector: AIExperimentConnector, languageId: String, block: AIExperimentsBuilder.() -> Unit): List<RawAIExperimentData> =
  AIExperimentsBuilder(languageId).apply(block).data
