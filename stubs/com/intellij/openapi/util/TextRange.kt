// Stand-in for the IDE platform's TextRange.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
