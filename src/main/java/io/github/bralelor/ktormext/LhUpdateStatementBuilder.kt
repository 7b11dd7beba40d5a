/*
 * Adds an optional WHERE condition for updates; calling where again replaces the previous one.
 */
package io.github.bralelor.ktormext

import org.ktorm.dsl.KtormDsl
import org.ktorm.schema.ColumnDeclaring

@KtormDsl
class LhUpdateStatementBuilder: LhAssignmentsBuilder() {
    var where: ColumnDeclaring<Boolean>? = null

    fun where(block: () -> ColumnDeclaring<Boolean>) {
        where = block()
    }
}
