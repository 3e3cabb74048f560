/*
 * A field-less event type whose only information is its class.
 */
package com.dorveria.transduck.common.event.navigation;

public final class ResetEvent {
}
