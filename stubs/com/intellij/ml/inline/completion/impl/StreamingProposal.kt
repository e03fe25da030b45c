// Stand-in for the assistant plug-in's streamed proposal.
package com.intellij.ml.inline.completion.impl

import kotlinx.coroutines.flow.Flow

class StreamingProposal(val variant: Flow<Data>) {
  data class Data(val completion: String, val detailsHolder: Any?)
}
