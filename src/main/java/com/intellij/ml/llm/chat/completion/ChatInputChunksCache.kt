/*
 * Caches completion chunks returned for the chat input, so that further typing can be answered
 * without a new request. Entries are keyed by the focused session's uid plus the uids of all its
 * messages, so adding a message gives a new key. Each key keeps at most five entries, one per
 * request prefix. Lookups find the focused session and try that key's entries longest prefix
 * first.
 */
package com.intellij.ml.llm.chat.completion

import com.github.benmanes.caffeine.cache.Cache
import com.intellij.ml.inline.completion.impl.cache.Caching
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.FocusedChatSessionHost
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteRequest
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Service(Service.Level.PROJECT)
class ChatInputChunksCache(private val project: Project): Disposable {
  private data class HistoryKey(
    val chatSessionId: String,
    val messageUids: List<String>
  )

  private data class Entry(
    val prefix: String,
    val chunks: List<String>
  ) {
    /**
     * Walks the chunks after this entry's prefix and returns what is left of the chunk the typed
     * text stops in. With prefix "Hel" and chunks ["lo", " world"], typing "Hello w" leaves " w"
     * after "lo", which gives "orld". Typing exactly "Hel" gives "lo". Text that runs past all the
     * chunks, or that breaks away from a chunk, gives null.
     */
    fun getCached(prefix: String): String? {
      if (!prefix.startsWith(this.prefix)) return null

      var unmatchedPrefix = prefix.removePrefix(this.prefix)
      for (chunk in chunks) {
        if (unmatchedPrefix.isEmpty()) return chunk

        if (unmatchedPrefix.startsWith(chunk)) {
          unmatchedPrefix = unmatchedPrefix.removePrefix(chunk)
        } else {
          return chunk.takeIf { it.startsWith(unmatchedPrefix) }?.removePrefix(unmatchedPrefix)
        }
      }

      return null
    }
  }

  private val cache: Cache<HistoryKey, List<Entry>> = Caching.default(CACHE_SIZE, CACHE_TTL.inWholeMinutes)

  fun getCached(request: TextCompleteRequest): String? {
    val chatSession = getFocusedChatSession() ?: return null
    val entries = cache.getIfPresent(buildHistoryKey(chatSession)) ?: return null

    for (entry in entries) {
      entry.getCached(request.prefix)?.let { chunk -> return chunk }
    }

    return null
  }

  fun cache(request: TextCompleteRequest, response: TextCompleteResponse?) {
    val chatSession = getFocusedChatSession() ?: return

    val chunks = response?.chunks ?: emptyList()
    // A null response or one without chunks leaves the cache unchanged.
    if (chunks.isEmpty()) return

    val historyKey = buildHistoryKey(chatSession)
    val entry = listOf(Entry(request.prefix, chunks))

    val chunksByPrefix = cache.getIfPresent(historyKey) ?: emptyList()
    // A new entry for the same prefix replaces the old one instead of sitting beside it.
    val updatedChunks = entry + chunksByPrefix.filterNot { it.prefix == request.prefix }

    // Sorting by prefix length means the most specific entry is tried first. When more than five
    // entries exist, the ones with the shortest prefixes are dropped.
    cache.put(historyKey, updatedChunks.sortedByDescending { it.prefix.length }.take(MAX_ENTRIES_PER_KEY))
  }

  override fun dispose() {
    cache.invalidateAll()
  }

  private fun getFocusedChatSession(): ChatSession? =
    FocusedChatSessionHost.getInstance(project).getFocusedChatSession()

  companion object {
    fun getInstance(project: Project): ChatInputChunksCache = project.service()

    private fun buildHistoryKey(chatSession: ChatSession): HistoryKey {
      return HistoryKey(chatSession.uid, chatSession.messages.map { it.uid })
    }

    private const val CACHE_SIZE = 30L
    private val CACHE_TTL = 2.toDuration(DurationUnit.MINUTES)
    private const val MAX_ENTRIES_PER_KEY = 5
  }
}
