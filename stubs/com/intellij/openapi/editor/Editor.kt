// Stand-in for the IDE platform's editor, document and caret, over a fixed text.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class Document(val text: String) {
  val textLength: Int get() = text.length
  val charsSequence: CharSequence get() = text
  fun getText(range: TextRange): String = text.substring(range.startOffset, range.endOffset)
}

class CaretModel(val offset: Int)

/** [kind] is what the host marks the editor as, e.g. the assistant chat input. */
class Editor(val document: Document, val caretModel: CaretModel, val kind: Any? = null)
