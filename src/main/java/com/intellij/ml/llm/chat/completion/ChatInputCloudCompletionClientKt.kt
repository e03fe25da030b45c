package com.intellij.ml.llm.chat.completion

import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteResponse

/**
 * Prefers the first chunk, so the proposal matches what the cache serves for the same prefix.
 */
internal fun TextCompleteResponse.suggestedCompletion(): String =
  chunks.firstOrNull() ?: completion
