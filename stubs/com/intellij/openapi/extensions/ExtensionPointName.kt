// Stand-in for the IDE platform's extension points: reads META-INF/plugin.xml from the classpath and creates the classes it names.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(private val name: String) {
  /** Read and created once, on first use. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> by lazy {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val elements = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName(name)
      (0 until elements.length).map { i ->
        Class.forName((elements.item(i) as org.w3c.dom.Element).getAttribute("implementation")).getConstructor().newInstance() as T
      }
    }
  }
}
