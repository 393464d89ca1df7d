/*
 * Reaches two static methods of media_kit's Android helper by reflection and caches the class and
 * methods after the first lookup. create turns a Surface into a long global-reference handle, and
 * destroy releases such a handle. supported probes both lookups and also requires API 29 or newer.
 */
package com.prirorel.app

import android.os.Build
import android.view.Surface
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Reflective access to media_kit's Android helper for creating and deleting
 * JNI global references to a [Surface].
 */
internal object SurfaceReferences {
    /**
     * Volatile makes a lookup done on one thread visible to others; concurrent first calls may
     * each repeat the lookup.
     */
    @Volatile private var helper: Class<*>? = null
    @Volatile private var create: Method? = null
    @Volatile private var destroy: Method? = null

    private fun helper(): Class<*> {
        return helper ?: Class.forName("com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper")
        .also { helper = it }
    }

    private fun create(): Method {
        return create ?: helper().getDeclaredMethod("newGlobalObjectRef", Any::class.java)
            .also { create = it }
    }

    private fun destroy(): Method {
        return destroy
            ?: helper().getDeclaredMethod("deleteGlobalObjectRef", java.lang.Long.TYPE).also {
                destroy = it
            }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun create(surface: Surface): Long {
        // The receiver is null because the methods are static, and the boxed result is read
        // through Number to get a Long.
        return (create().invoke(null, surface) as Number).toLong()
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun destroy(reference: Long) {
        // Meant for a handle returned by create, passed as a primitive long to match the looked-up
        // signature.
        destroy().invoke(null, reference)
    }

    fun supported(): Boolean {
        return try {
            // The lookups run before the SDK check, so they are cached even on older versions; any
            // lookup failure, including a missing class, yields false.
            create().name.isNotEmpty() && destroy().name.isNotEmpty() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        } catch (_: Throwable) {
            false
        }
    }
}
