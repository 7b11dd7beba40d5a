/*
 * Adds four audit columns to a Ktorm table, each bound to the matching entity property, so
 * subclass tables need not declare them.
 */
package io.github.bralelor.ktormext

import kotlin.reflect.KClass
import org.ktorm.schema.Table
import org.ktorm.schema.datetime
import org.ktorm.schema.varchar

abstract class AuditTable<E : AuditEntity<E>>(
    tableName: String, alias: String? = null,
    catalog: String? = null, schema: String? = null, entityClass: KClass<E>? = null
) : Table<E>(tableName, alias, catalog, schema, entityClass) {
    /**
     * Column names are snake case while properties are camel case, e.g. create_time maps to
     * createTime.
     */
    val createTime = datetime("create_time").bindTo { it.createTime }
    val createBy = varchar("create_by").bindTo { it.createBy }
    val updateTime = datetime("update_time").bindTo { it.updateTime }
    val updateBy = varchar("update_by").bindTo { it.updateBy }
}
