// Stand-in for the IDE platform's read action: the stand-in documents are immutable, so it runs the block directly.
package com.intellij.openapi.application

/**
 * No read lock is taken, unlike the platform's readAction.
 */
suspend fun <T> readAction(action: () -> T): T = action()
