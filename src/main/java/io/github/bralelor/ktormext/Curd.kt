/*
 * Provides Ktorm helpers that map query rows into data class instances and delete rows by primary
 * key. The row mapper camel-cases column names to match constructor parameters and property names,
 * and takes reflection data from the shared cache.
 */
package io.github.bralelor.ktormext

import kotlin.reflect.KClass
import org.ktorm.database.Database
import org.ktorm.dsl.AliasRemover
import org.ktorm.dsl.Query
import org.ktorm.dsl.forEach
import org.ktorm.dsl.inList
import org.ktorm.expression.DeleteExpression
import org.ktorm.expression.SqlExpression
import org.ktorm.schema.BaseTable
import org.ktorm.schema.Column

/**
 * Each underscore is dropped and the next character is uppercased: "user_id" gives "userId",
 * "a__b" gives "aB", and a trailing underscore vanishes.
 */
fun String.underlineToCamel(): String {
    if (!this.contains("_")) {
        return this
    }
    val sb = StringBuilder()
    var nextUpperCase = false
    for (c in this) {
        if (c == '_') {
            nextUpperCase = true
        } else {
            if (nextUpperCase) {
                sb.append(c.uppercaseChar())
                nextUpperCase = false
            } else {
                sb.append(c)
            }
        }
    }
    return sb.toString()
}

/**
 * @param clazz 目标类型
 * 可以将与[clazz]类型的属性名一致的column值set给[clazz]类型的属性
 *
 * like
 * ```
 * public data class Family(
 *     val id:String,
 *     val userId:String
 * )
 *
 * --------------
 *
 * SELECT
 *     `family.id` AS `id`,
 *     `family.user_id` AS `userId`
 * FROM
 *     `family`
 * +-----------------+
 * |id|userId        |
 * +-------+---------+
 * |1 | 11            |
 * +-----------------+
 * ```
 */
@Suppress("UNCHECKED_CAST")
fun <R : Any> Query.mapToData(clazz: KClass<R>): List<R> {
    if (!clazz.isData) {
        throw IllegalArgumentException("target source must be data class")
    }
    val classMetaInfo = ClassMetaPropertyCache.get(clazz)
    val constructor = classMetaInfo.constructor
    val memberPropertiesMap = classMetaInfo.properties
    // Reused and cleared after every row, so one row's values never carry into the next.
    val valuesMap = mutableMapOf<String, Any?>()
    val destination: MutableList<R> = mutableListOf()
    forEach { row ->
        val columnCount = row.metaData.columnCount
        (1..columnCount).forEach { index ->
            // the alias names the value; Ktorm's own "table_column" label falls back to the column name
            val columnLabel = row.metaData.getColumnLabel(index)
            val underlyingName = row.metaData.getColumnName(index)
            // With table family, column user_id and label family_user_id, the result is user_id,
            // which becomes userId. An explicit alias such as userId is kept as written.
            val columnName = if (columnLabel == "${row.metaData.getTableName(index)}_$underlyingName") underlyingName else columnLabel
            val columnValue = row.getObject(index)
            valuesMap[columnName.underlineToCamel()] = columnValue
        }
        // Each constructor parameter takes the value of the same-named column, or null when no
        // column matches.
        val args = constructor.parameters.map { valuesMap[it.name] }
        val o = constructor.call(*args.toTypedArray()) as R
        // Mutable properties are then assigned, but only with non-null values.
        memberPropertiesMap.forEach { (name, setter) ->
            valuesMap[name]?.let {
                setter.call(o, it)
            }
        }
        valuesMap.clear()
        destination.add(o)
    }
    return destination
}

@Suppress("UNCHECKED_CAST")
fun <T : BaseTable<*>> Database.deleteById(table: T, id: List<Any>): Int {
    // Only the first primary key column is matched, and first() throws if the table declares none.
    val primaryKey = table.primaryKeys.first() as Column<Any>
    // AliasRemover strips the table alias from the delete statement before the dialect renders it.
    val expression: SqlExpression = dialect.createExpressionVisitor(AliasRemover)
        .visit(
            DeleteExpression(
                table = table.asExpression(),
                where = primaryKey inList id
            )
        )
    return executeUpdate(expression = expression)
}
