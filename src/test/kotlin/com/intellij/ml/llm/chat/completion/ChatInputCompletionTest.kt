package com.intellij.ml.llm.chat.completion

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.kit.*
import com.intellij.ml.llm.core.chat.attachments.ChatAttachment
import com.intellij.ml.llm.core.chat.context.selection.SelectionChatAttachment
import com.intellij.ml.llm.core.chat.messages.*
import com.intellij.ml.llm.core.chat.session.*
import com.intellij.ml.llm.core.models.api.completion.commitMessages.*
import com.intellij.ml.llm.tokenizer.TokenizerAccessPointService
import com.intellij.openapi.project.Project
import com.jetbrains.ai.completion.filter.ModelHolder
import host.*
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.*
import kotlin.time.Duration

class ChatInputCompletionTest {
  private val project = Project()
  private val kit = CloudCompletionKit(CloudCompletionKitSettings("ChatInput"))

  private fun message(uid: String, text: String, author: ChatMessageAuthor = ChatMessageAuthor.User, attachments: List<ChatAttachment> = emptyList()) =
    ChatMessage(uid, ChatText(text), author, attachments)

  /**
   * Returns the session so a test can append messages later and change the history the cache is
   * keyed on.
   */
  private fun focus(vararg messages: ChatMessage) =
    ChatSession("s").apply { this.messages += messages }.also { FocusedChatSessionHost.getInstance(project).focusedChatSession = it }

  /**
   * A path the server does not serve gets an error status, which the network call turns into null,
   * so only cached answers remain.
   */
  private fun useService(path: String = "/complete") =
    System.setProperty(CloudCompletionChatInputCompletionNetworkImpl.SERVICE_URL_PROPERTY, "http://127.0.0.1:${service.address.port}$path")

  /**
   * Null when no strategy applies, no context is composed or no proposal comes back.
   */
  private suspend fun proposal(typed: String) = complete(chatInputRequest(project, kit, typed)).proposal

  @Test
  fun `a typed line is completed by the service from the history it is sent`() = runBlocking {
    useService()
    val selection = SelectionChatAttachment(ChatText("sel"), ChatText("val x = 4"), ChatText("raw"))
    focus(message("1", "Raise the daemon memory to four gigabytes.", attachments = listOf(selection, object : ChatAttachment {})),
          message("2", "Sure, set the heap.", ChatMessageAuthor.Assistant))
    val completion = complete(chatInputRequest(project, kit, "How much mem"))
    // Only the first chunk is proposed. A non-null detailsHolder marks an answer from the service,
    // not from the cache.
    assertEquals("ory", completion.proposal?.completion)
    assertNotNull(completion.proposal?.detailsHolder)
    // The attachment that is not a selection is dropped, and the suffix is empty because the caret
    // is at the end.
    val expected = TextCompleteRequest("How much mem", "", ChatCompleteContext(
      listOf(AiChatMessage(AiChatRole.User, "Raise the daemon memory to four gigabytes."), AiChatMessage(AiChatRole.Assistant, "Sure, set the heap.")),
      listOf(SelectionChatInputAttachment("sel", "val x = 4", "raw"))))
    assertEquals(expected, (completion.context as ChatInputCloudCompletionContext).asChatCompleteRequest())
  }

  @Test
  fun `typing along the served chunks is answered from the cache until it leaves them`() = runBlocking {
    useService()
    val session = focus(message("1", "Raise the daemon memory to four gigabytes."))
    assertEquals("ory", proposal("How much mem")?.completion)
    useService("/missing")
    // "memo" eats the "o" of the cached chunk "ory", leaving "ry"; detailsHolder is null because
    // the service is now unreachable.
    assertEquals(StreamingProposal.Data("ry", null), proposal("How much memo"))
    // The typed text covers "ory" and " to", so the next chunk is proposed.
    assertEquals(" four", proposal("How much memory to")?.completion)
    assertNull(proposal("How much memx"), "moved off the chunk, and the service fails")
    assertNull(proposal("How much memory to four gigabytes. And"), "past the last chunk")
    session.messages += message("2", "Sure.")
    assertNull(proposal("How much memo"), "a new message starts afresh")
  }

  @Test
  fun `the cache keeps five entries per history, longest prefix first, until the project closes`() {
    focus(message("1", "x"))
    val cache = ChatInputChunksCache.getInstance(project)
    fun request(prefix: String) = TextCompleteRequest(prefix, "", ChatCompleteContext(emptyList(), emptyList()))
    (6 downTo 1).forEach { cache.cache(request("a".repeat(it)), TextCompleteResponse("", listOf("a".repeat(7 - it) + it))) }
    // The chunk stored under "aaa" itself wins over the one under the shorter "aa".
    assertEquals("aaaa3", cache.getCached(request("aaa")))
    assertNull(cache.getCached(request("a")))
    // Disposing the project disposes its services, which empties the cache.
    project.dispose()
    assertNull(cache.getCached(request("aaa")))
  }

  @Test
  fun `a context is composed at the end of the chat input or before one closing character`() = runBlocking {
    suspend fun compose(typed: String) = ChatInputCloudCompletionClient.composeContext(chatInputRequest(project, kit, typed))
    assertNull(compose("foo"), "no focused session")
    focus(message("1", "a"), message("2", "b", ChatMessageAuthor.Assistant))
    // A single closing character after the caret is allowed; the prefix stops at the caret.
    assertEquals("foo(", compose("foo(|)")?.typedPrefix)
    assertNull(compose("foo|x"))
    assertNull(compose("fo|o)"))
    // Outside the chat-input editor, no context is returned.
    assertNull(complete(chatInputRequest(project, kit, "foo", InlineCompletionEditorType.MAIN_EDITOR)).context)
    // The history is joined with blank lines, and the language comes from the kit settings.
    assertEquals(ContextMessage(Duration.ZERO, "foo", "", "", "ChatInput", listOf(ContextMessage.Item("Chat history", "Chat history", "a\n\nb", 0))),
      compose("foo")?.provideDiagnosticMessage(Duration.ZERO))
  }

  @Test
  fun `the history keeps the last four messages and drops the oldest until under the token limit`() = runBlocking {
    val session = ChatSession("s").apply { messages += (1..6).map { message("$it", "word $it") } }
    suspend fun kept(tokenLimit: Int) = ChatInputCloudCompletionContext.provideChatHistoryWithinTokenLimit(session, 4, tokenLimit).map { it.uid }
    val lastTokens = TokenizerAccessPointService.getInstance().getTokenizer().count("word 6")
    assertEquals(listOf("3", "4", "5", "6"), kept(8_000))
    // With a limit of one more than "word 6" needs, only that message fits. At exactly its count
    // it does not fit, so the total must stay strictly under the limit.
    assertEquals(listOf("6"), kept(lastTokens + 1))
    assertEquals(emptyList(), kept(lastTokens))
  }

  @Test
  fun `the registered connector hands on both chat input groups`() {
    val settings = listOf(40, 41, null).map { group ->
      CloudCompletionKit(CloudCompletionKitSettings("ChatInput")).also { setUpExperiment(it, group) }.languageSettings
        .let { it.enabledByDefault to it.limitModeIsSymbols }
    }
    // Group 40 turns on symbol limits, group 41 does not, and no group leaves both defaults false.
    assertEquals(listOf(true to true, true to false, false to false), settings)
    // No experiment is given for the kotlin language id.
    assertEquals(emptyList(), AIExperimentConnector.EP_NAME.extensionList.flatMap { it.connect("kotlin") })
  }

  @Test
  fun `the filter model reads as a zip archive`() {
    val file = Files.write(Files.createTempFile("filter", ".zip"), ModelHolder.getStream().use { it.readAllBytes() })
    // The archive has no entries, but it must still open as a valid zip.
    ZipFile(file.toFile()).use { assertEquals(0, it.size()) }
  }

  companion object {
    /**
     * The server starts once for the class on a free loopback port, and its port goes into every
     * URL that useService builds.
     */
    private val service = AiServiceStandIn.start()
  }
}
