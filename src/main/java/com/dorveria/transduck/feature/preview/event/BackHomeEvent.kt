/*
 * Carries no data, so a receiver can tell it apart only by type.
 */
package com.dorveria.transduck.feature.preview.event

class BackHomeEvent
