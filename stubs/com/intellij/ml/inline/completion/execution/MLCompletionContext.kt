// Stand-in for the assistant plug-in's completion context base.
package com.intellij.ml.inline.completion.execution

abstract class MLCompletionContext {
  abstract val requestSnapshot: Any
}
