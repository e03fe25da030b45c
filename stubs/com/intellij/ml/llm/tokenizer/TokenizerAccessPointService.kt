// Stand-in for the assistant plug-in's tokenizer service, handing on to JTokkit's cl100k_base.
package com.intellij.ml.llm.tokenizer

import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.EncodingType

object TokenizerAccessPointService {
  fun getInstance(): TokenizerAccessPointService = this
  fun getTokenizer(): Tokenizer = Tokenizer

  object Tokenizer {
    private val encoding = Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.CL100K_BASE)
    fun count(text: String): Int = encoding.countTokens(text)
  }
}
