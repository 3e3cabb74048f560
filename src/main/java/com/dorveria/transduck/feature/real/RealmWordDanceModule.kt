/*
 * Declares an empty class carrying Realm's RealmModule annotation, with no arguments.
 */
package com.dorveria.transduck.feature.real

import io.realm.annotations.RealmModule

@RealmModule
class RealmWordDanceModule
