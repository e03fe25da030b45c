// Stand-in for the assistant plug-in's per-language completion kit and its settings.
package com.intellij.ml.llm.completion.cloud.kit

class CloudCompletionKitSettings(val language: String) {
  var enabledByDefault: Boolean = false
  var limitModeIsSymbols: Boolean = false
}

class CloudCompletionKit(val languageSettings: CloudCompletionKitSettings)
