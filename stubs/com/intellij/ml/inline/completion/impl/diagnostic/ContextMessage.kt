// Stand-in for the assistant plug-in's diagnostic view message.
package com.intellij.ml.inline.completion.impl.diagnostic

import kotlin.time.Duration

data class ContextMessage(
  val timeToAssemble: Duration,
  val prefix: String,
  val suffix: String,
  val selected: String,
  val language: String,
  val contextItems: List<Item>,
) {
  data class Item(val name: String, val source: String, val text: String, val offset: Int)
}

interface DiagnosableContext {
  fun provideDiagnosticMessage(timeToAssemble: Duration): ContextMessage
}
