// Stand-in for the AI service: an HTTP server on loopback that completes the typed prefix from the history it is sent.
package host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object AiServiceStandIn {
  /** Serves POST /complete on the given loopback port, or on a free one. */
  fun start(port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
      createContext("/complete") { exchange ->
        val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val body = Gson().toJson(complete(request)).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }

  /**
   * Completes the last partial word of the prefix from the newest message or selection text holding a longer
   * word that starts with it, on to the end of that sentence: the rest of the word, then each next word with
   * its leading space.
   */
  private fun complete(request: JsonObject): Map<String, Any> {
    val chunks = Regex("\\w+$").find(request["prefix"].asString)?.value?.let { partial ->
      val context = request["context"].asJsonObject
      val texts = (context["messages"].asJsonArray + context["attachments"].asJsonArray).map { it.asJsonObject["text"].asString }
      val word = Regex("\\b" + Regex.escape(partial) + "\\w+")
      texts.asReversed().firstNotNullOfOrNull { text ->
        word.find(text)?.let { match ->
          val end = text.indexOfAny(charArrayOf('.', '!', '?', '\n'), match.range.last + 1).let { if (it < 0) text.length else it + 1 }
          Regex("\\s*\\S+").findAll(text.substring(match.range.first + partial.length, end)).map { it.value }.toList()
        }
      }
    }.orEmpty()
    return mapOf("completion" to chunks.joinToString(""), "chunks" to chunks)
  }
}
