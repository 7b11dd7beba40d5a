/*
 * Declares a generic create, read, update and delete contract over one Ktorm table, with most
 * filters given as lambdas that map the table object to a boolean column expression. Only
 * saveBatch has a default body, and it builds on save.
 */
package io.github.bralelor.ktormext.service

import io.github.bralelor.ktormext.Page
import io.github.bralelor.ktormext.PageReq
import org.ktorm.dsl.UpdateStatementBuilder
import org.ktorm.entity.Entity
import org.ktorm.schema.ColumnDeclaring
import org.ktorm.schema.Table

interface KtormBaseService<E : Entity<E>, T : Table<E>> {

  fun save(entity: E): Int

  /**
   * Calls save once per entity and adds up the results, so an empty list returns 0 and no single
   * batch statement is issued.
   */
  fun saveBatch(entities: List<E>): Int = entities.sumOf { save(it) }

  fun saveOrUpdate(entity: E): Int

  fun update(entity: E): Int

  fun update(block: (UpdateStatementBuilder, T) -> Unit): Int

  fun deleteIf(predicate: (T) -> ColumnDeclaring<Boolean>): Int

  fun deleteById(id: Any): Boolean

  fun deleteByIds(ids: List<Any>): Int

  fun allMatched(predicate: (T) -> ColumnDeclaring<Boolean>): Boolean

  fun anyMatched(predicate: (T) -> ColumnDeclaring<Boolean>): Boolean

  fun noneMatched(predicate: (T) -> ColumnDeclaring<Boolean>): Boolean

  fun count(): Int

  fun count(predicate: (T) -> ColumnDeclaring<Boolean>): Int

  fun findOne(predicate: (T) -> ColumnDeclaring<Boolean>): E?

  fun findIf(predicate: (T) -> ColumnDeclaring<Boolean>): Iterator<E>

  fun pageIf(pageReq: PageReq, predicate: (T) -> ColumnDeclaring<Boolean>): Page<E>

  fun findAll(): Iterator<E>

}
