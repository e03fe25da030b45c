// Stand-in for the assistant plug-in's cache factory, handing on to Caffeine.
package com.intellij.ml.inline.completion.impl.cache

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import java.util.concurrent.TimeUnit

object Caching {
  fun <K : Any, V : Any> default(size: Long, ttlMinutes: Long): Cache<K, V> =
    Caffeine.newBuilder().maximumSize(size).expireAfterWrite(ttlMinutes, TimeUnit.MINUTES).build()
}
