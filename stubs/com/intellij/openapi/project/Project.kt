// Stand-in for the IDE platform's project: holds the project services and disposes them with itself.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable

/**
 * Serves unregistered classes too, unlike the platform.
 */
class Project : Disposable {
  private val services = LinkedHashMap<Class<*>, Any>()

  /** Creates the service once through its (Project) constructor. */
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) })

  @Synchronized
  override fun dispose() {
    services.values.forEach { (it as? Disposable)?.dispose() }
  }
}
