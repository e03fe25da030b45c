// Stand-in for the assistant plug-in's proposal details: the service's response and the suggestion taken from it.
package com.intellij.ml.llm.completion.cloud.client.textCompletion

import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteResponse

fun buildDetailsHolder(response: TextCompleteResponse, suggestion: String): Any = response to suggestion
