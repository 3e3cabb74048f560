/*
 * Marker type with no fields, constructor arguments or members.
 */
package com.dorveria.transduck.feature.account.model

class EmptyAccountBean
