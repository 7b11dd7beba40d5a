/*
 * Bundles a class with its primary constructor and its mutable property setters by name.
 */
package io.github.bralelor.ktormext

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty1

data class ClassMetaInfo(
    val clazz: KClass<*>,
    val properties: Map<String, KMutableProperty1.Setter<*, *>>,
    val constructor: KFunction<*>
)
