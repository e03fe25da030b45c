// Stand-in for the assistant plug-in's cloud completion request.
package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKit
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class CloudCompletionRequest(val project: Project, val parameters: Parameters, val languageKit: CloudCompletionKit) {
  class Parameters(val editor: Editor)
  class Snapshot(val project: Project, val languageKit: CloudCompletionKit)

  fun snapshot(): Snapshot = Snapshot(project, languageKit)
}
