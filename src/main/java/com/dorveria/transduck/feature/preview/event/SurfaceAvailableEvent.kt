package com.dorveria.transduck.feature.preview.event

/**
 * Posted by PreviewTextureView when its surface becomes available; it has no fields.
 */
class SurfaceAvailableEvent
