/*
 * Caches reflection metadata per class, so row mapping looks up constructors and setters once per
 * class, not once per row.
 */
package io.github.bralelor.ktormext

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

object ClassMetaPropertyCache {
    private val cache = ConcurrentHashMap<KClass<*>, ClassMetaInfo>()

    fun get(clazz: KClass<*>): ClassMetaInfo {
        return cache.getOrPut(clazz) {
            // Throws when the class has no primary constructor.
            val constructor = clazz.primaryConstructor!!
            // Only mutable properties declared in the class itself are kept, and vals and
            // inherited properties are skipped.
            val memberPropertiesMap =
                clazz.declaredMemberProperties.filterIsInstance<KMutableProperty1<*, *>>()
                    .associateBy({ it.name }, { it.setter })
            ClassMetaInfo(clazz, memberPropertiesMap, constructor)
        }
    }
}
