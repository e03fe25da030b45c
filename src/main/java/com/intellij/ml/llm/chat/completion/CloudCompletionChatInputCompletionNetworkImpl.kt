package com.intellij.ml.llm.chat.completion

import com.google.gson.Gson
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteRequest
import com.intellij.ml.llm.core.models.api.completion.commitMessages.TextCompleteResponse
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The URL is read on every call, so changing the property redirects the next request.
 */
object CloudCompletionChatInputCompletionNetworkImpl {
  /** The system property that holds the AI service's URL. */
  const val SERVICE_URL_PROPERTY = "chat.input.completion.url"

  private val gson = Gson()
  private val httpClient = HttpClient.newHttpClient()

  /**
   * Posts the request as JSON to the AI service. Null when the service fails or answers with an error
   * status, which the client takes as no proposals.
   */
  suspend fun completeAiChatMessage(project: Project, request: TextCompleteRequest): TextCompleteResponse? =
    withContext(Dispatchers.IO) {
      // An unset property (URI rejects null), a refused connection or an unparsable body all end
      // as null here.
      runCatching {
        val httpRequest = HttpRequest.newBuilder(URI(System.getProperty(SERVICE_URL_PROPERTY)))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(request)))
          .build()
        // send blocks the calling thread, hence the IO dispatcher.
        val response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() in 200..299) gson.fromJson(response.body(), TextCompleteResponse::class.java) else null
      }.getOrNull()
    }
}
