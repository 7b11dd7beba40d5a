/*
 * Collects column assignments for the insert and update DSL; each set call builds a
 * ColumnAssignmentExpression and adds it to a hash set that DbAuditScope reads.
 */
package io.github.bralelor.ktormext

import org.ktorm.dsl.KtormDsl
import org.ktorm.expression.ColumnAssignmentExpression
import org.ktorm.schema.Column
import org.ktorm.schema.ColumnDeclaring

@KtormDsl
open class LhAssignmentsBuilder {
    val assignments: MutableSet<ColumnAssignmentExpression<*>> = hashSetOf()

    fun <C : Any> set(column: Column<C>, expr: ColumnDeclaring<C>) {
        assignments += ColumnAssignmentExpression(column.asExpression(), expr.asExpression())
    }

    fun <C : Any> set(column: Column<C>, value: C?) {
        // wrapArgument binds the value as a parameter of the column's SQL type; null is accepted.
        assignments += ColumnAssignmentExpression(column.asExpression(), column.wrapArgument(value))
    }
}
