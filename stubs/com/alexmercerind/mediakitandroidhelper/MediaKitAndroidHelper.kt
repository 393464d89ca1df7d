/*
 * Stand-in for media_kit's Android helper (not served), whose JNI global references are kept here
 * in a handle table: each new reference gets a distinct non-zero handle until it is deleted.
 */
package com.alexmercerind.mediakitandroidhelper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MediaKitAndroidHelper {
    private val next = AtomicLong()

    /** The live references by handle. */
    val references = ConcurrentHashMap<Long, Any>()

    @JvmStatic
    fun newGlobalObjectRef(obj: Any): Long = next.incrementAndGet().also { references[it] = obj }

    @JvmStatic
    fun deleteGlobalObjectRef(ref: Long) {
        references.remove(ref)
    }
}
