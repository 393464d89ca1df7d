/*
 * Reports support by delegating to SurfaceReferences.supported().
 */
package com.prirorel.app

fun nativeVideoSurfaceSupported(): Boolean = SurfaceReferences.supported()
