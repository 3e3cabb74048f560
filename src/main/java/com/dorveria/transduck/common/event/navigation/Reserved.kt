package com.dorveria.transduck.common.event.navigation

/**
 * Empty marker class with no members.
 */
class Reserved
