/*
 * Stamps the audit columns (creator, create time, updater, update time) with this scope's
 * operationBy and the current time before rows are written through Ktorm. The DSL variants let the
 * caller's block fill a builder first, then add the audit assignments, render an insert or update
 * expression with the database dialect and execute it. The entity variants set the audit
 * properties on the entity and hand it to Ktorm's add or update. The functions are member
 * extensions, so they are callable only with a DbAuditScope in scope.
 */
package io.github.bralelor.ktormext

import java.time.LocalDateTime
import org.ktorm.database.Database
import org.ktorm.dsl.AliasRemover
import org.ktorm.entity.EntitySequence
import org.ktorm.entity.add
import org.ktorm.entity.update
import org.ktorm.expression.InsertExpression
import org.ktorm.expression.UpdateExpression
import org.ktorm.schema.Table

data class DbAuditScope(
    // 操作人
    val operationBy: String,
) {

    fun <T : AuditTable<*>> Database.insertWithAuditing(
        table: T,
        block: LhAssignmentsBuilder.(T) -> Unit
    ): Int {
        val assignments = LhAssignmentsBuilder()
        block(assignments, table)

        // Set after the caller's block so that every insert carries these audit values.
        assignments.set(table.createBy, operationBy)
        assignments.set(table.createTime, LocalDateTime.now())
        assignments.set(table.updateBy, operationBy)
        assignments.set(table.updateTime, LocalDateTime.now())


        assignments.apply {
            require(this.assignments.isNotEmpty()) { "There are no columns to insert in the statement." }
            // AliasRemover drops table aliases, so the statement names the bare table.
            val expression = dialect
                .createExpressionVisitor(AliasRemover)
                .visit(
                    InsertExpression(
                        table = table.asExpression(),
                        assignments = this.assignments.toList()
                    )
                )

            // The labelled this selects the Database receiver, because inside apply this is the
            // builder.
            return this@insertWithAuditing.executeUpdate(expression)
        }
    }

    fun <T : AuditTable<*>> Database.updateWithAuditing(
        table: T,
        block: LhUpdateStatementBuilder.(T) -> Unit
    ): Int {
        val statement = LhUpdateStatementBuilder()
        block(statement, table)


        statement.set(table.updateBy, operationBy)
        statement.set(table.updateTime, LocalDateTime.now())

        statement.apply {
            require(this.assignments.isNotEmpty()) { "There are no columns to update in the statement." }

            val expression = dialect.createExpressionVisitor(AliasRemover)
                .visit(
                    UpdateExpression(
                        table = table.asExpression(),
                        assignments = this.assignments.toList(),
                        where = this.where?.asExpression()
                    )
                )

            return this@updateWithAuditing.executeUpdate(expression)
        }
    }

    fun <E : AuditEntity<E>, T : Table<E>> EntitySequence<E, T>.addWithAuditing(entity: E): Int {
        entity.createTime = LocalDateTime.now()
        entity.createBy = operationBy
        // Reuses createTime, so a new row's create and update timestamps are identical.
        entity.updateTime = entity.createTime
        entity.updateBy = operationBy

        return add(entity)
    }



    fun <E : AuditEntity<E>, T : Table<E>> EntitySequence<E, T>.updateWithAuditing(entity: E): Int {
        entity.updateTime = LocalDateTime.now()
        entity.updateBy = operationBy

        // Ktorm's update writes the entity's changed properties, matched by its primary key.
        return update(entity)
    }

}
