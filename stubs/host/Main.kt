// The start: does the host's part and no more. Starts the AI service stand-in, opens a project with a focused chat
// session, reads chat messages and typed chat-input lines from standard input and prints what comes back.
package host

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.DiagnosableContext
import com.intellij.ml.llm.chat.completion.CloudCompletionChatInputCompletionNetworkImpl
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.selection.ClientSelectionStrategy
import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.kit.*
import com.intellij.ml.llm.core.chat.attachments.ChatAttachment
import com.intellij.ml.llm.core.chat.context.selection.SelectionChatAttachment
import com.intellij.ml.llm.core.chat.messages.*
import com.intellij.ml.llm.core.chat.session.*
import com.intellij.openapi.editor.*
import com.intellij.openapi.project.Project
import com.jetbrains.ai.completion.filter.ModelHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.zip.ZipInputStream
import kotlin.time.Duration
import kotlin.time.measureTimedValue

/** The system property naming the experiment group the user is in. */
const val EXPERIMENT_GROUP_PROPERTY = "chat.input.experiment.group"

/** What the host gets for one typed text: the composed context and the first proposal, each null when there is none. */
class Completion(val context: MLCompletionContext?, val proposal: StreamingProposal.Data?, val timeToAssemble: Duration = Duration.ZERO)

/** The chat-input editor's request for a typed text, `|` marking the caret (at the end without one). */
fun chatInputRequest(project: Project, kit: CloudCompletionKit, typed: String, kind: Any? = InlineCompletionEditorType.AI_ASSISTANT_CHAT_INPUT) =
  CloudCompletionRequest(project, CloudCompletionRequest.Parameters(
    Editor(Document(typed.replaceFirst("|", "")), CaretModel(typed.indexOf('|').takeIf { it >= 0 } ?: typed.length), kind)), kit)

/** Asks the registered strategies, resolves the client, composes the context and gets the variants. */
suspend fun complete(request: CloudCompletionRequest): Completion {
  val strategy = ClientSelectionStrategy.EP_NAME.extensionList.firstOrNull { it.isApplicable(request, emptyList()) }
  return strategy?.let { completeWith(it.resolveClient(request, emptyList()), request) } ?: Completion(null, null)
}

private suspend fun <T : MLCompletionContext> completeWith(client: CloudCompletionClient<T>, request: CloudCompletionRequest): Completion {
  val (context, time) = measureTimedValue { client.composeContext(request) }
  return Completion(context, context?.let { client.getVariants(it).firstOrNull()?.variant?.first() }, time)
}

/** Runs the setup of the user's experiment group, collected from every registered connector, on the kit's settings. */
fun setUpExperiment(kit: CloudCompletionKit, group: Int?) {
  AIExperimentConnector.EP_NAME.extensionList.flatMap { it.connect(kit.languageSettings.language) }
    .filter { it.groupId == group }
    .forEach { with(it.experiment) { kit.languageSettings.settingsSetup() } }
}

fun main() = runBlocking {
  val service = AiServiceStandIn.start()
  System.setProperty(CloudCompletionChatInputCompletionNetworkImpl.SERVICE_URL_PROPERTY, "http://127.0.0.1:${service.address.port}/complete")
  ZipInputStream(ModelHolder.getStream()).use { zip -> println("filter model loaded: ${generateSequence { zip.nextEntry }.count()} entries") }

  val kit = CloudCompletionKit(CloudCompletionKitSettings("ChatInput"))
  setUpExperiment(kit, System.getProperty(EXPERIMENT_GROUP_PROPERTY)?.toInt())
  println("chat input settings: enabledByDefault=${kit.languageSettings.enabledByDefault}, limitModeIsSymbols=${kit.languageSettings.limitModeIsSymbols}")

  val project = Project()
  val session = ChatSession("session-1").also { FocusedChatSessionHost.getInstance(project).focusedChatSession = it }
  val selections = mutableListOf<ChatAttachment>()
  generateSequence(::readLine).forEach { line ->
    val text = line.substringAfter(": ")
    when (line.substringBefore(": ")) {
      "user" -> session.messages += ChatMessage("m${session.messages.size}", ChatText(text), ChatMessageAuthor.User, selections.toList()).also { selections.clear() }
      "assistant" -> session.messages += ChatMessage("m${session.messages.size}", ChatText(text), ChatMessageAuthor.Assistant)
      "selection" -> selections += SelectionChatAttachment(ChatText("selection"), ChatText(text), ChatText(text))
      else -> {
        val completion = complete(chatInputRequest(project, kit, line))
        val proposal = completion.proposal ?: return@forEach println("$line => no completion")
        val source = if (proposal.detailsHolder != null) "from the service" else "from the cache"
        val message = (completion.context as DiagnosableContext).provideDiagnosticMessage(completion.timeToAssemble)
        println("$line => \"${proposal.completion}\" ($source) | ${message.toString().replace("\n", "\\n")}")
      }
    }
  }
  project.dispose()
  service.stop(0)
}
