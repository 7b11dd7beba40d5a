/*
 * Implements the service contract on Ktorm by delegating inserts, updates, deletes and queries to
 * Ktorm's entity sequence and DSL functions over the given table. saveOrUpdate chooses between
 * save and update by reading the first primary key's property, and the three match checks reduce
 * to counts over a filtered sequence.
 */
package io.github.bralelor.ktormext.service

import io.github.bralelor.ktormext.PageReq
import io.github.bralelor.ktormext.Page
import io.github.bralelor.ktormext.deleteById
import io.github.bralelor.ktormext.page
import org.ktorm.database.Database
import org.ktorm.dsl.not
import org.ktorm.dsl.update
import org.ktorm.entity.Entity
import org.ktorm.entity.EntitySequence
import org.ktorm.entity.add
import org.ktorm.entity.count
import org.ktorm.entity.elementAtOrNull
import org.ktorm.entity.filter
import org.ktorm.entity.removeIf
import org.ktorm.entity.sequenceOf
import org.ktorm.entity.update
import org.ktorm.dsl.UpdateStatementBuilder
import org.ktorm.schema.ColumnDeclaring
import org.ktorm.schema.NestedBinding
import org.ktorm.schema.Table

abstract class KtormBaseServiceImpl<E : Entity<E>, T : Table<E>>(
  private val tableObj: T,
  val database: Database
) : KtormBaseService<E, T> {

  /**
   * A getter, so each access builds a new sequence from database and tableObj and keeps no query
   * state between calls.
   */
  val tableSequence: EntitySequence<E, T>
    get() = database.sequenceOf(tableObj)

  override fun save(entity: E): Int = tableSequence.add(entity)

  override fun saveOrUpdate(entity: E): Int {
    // Needs at least one primary key whose binding is a NestedBinding: first() throws on an empty
    // key list, and the cast fails for other binding types. A key bound to an id property leads to
    // a lookup of entity.properties["id"].
    val primaryKey = tableObj.primaryKeys.first()
    val binding = primaryKey.binding as NestedBinding
    val primaryKeyValue = entity.properties[binding.properties.first().name]
    // A null key value means insert; any other value means update by key.
    return if (primaryKeyValue == null) {
      save(entity)
    } else {
      update(entity)
    }
  }

  override fun update(entity: E): Int = tableSequence.update(entity)

  override fun update(block: (UpdateStatementBuilder, T) -> Unit): Int = database.update(tableObj, block)

  override fun deleteIf(predicate: (T) -> ColumnDeclaring<Boolean>): Int =
    tableSequence.removeIf(predicate)

  override fun deleteById(id: Any): Boolean = database.deleteById(tableObj, mutableListOf(id)) >= 1

  override fun deleteByIds(ids: List<Any>): Int = database.deleteById(tableObj, ids)

  override fun allMatched(predicate: (T) -> ColumnDeclaring<Boolean>): Boolean {
    // Every row matches exactly when no row satisfies the negated predicate, so an empty table
    // gives true.
    return tableSequence.filter { !predicate(it) }.count() == 0
  }

  override fun anyMatched(predicate: (T) -> ColumnDeclaring<Boolean>): Boolean {
    return tableSequence.filter(predicate).count() > 0
  }

  override fun noneMatched(predicate: (T) -> ColumnDeclaring<Boolean>): Boolean {
    return tableSequence.filter(predicate).count() == 0
  }

  override fun count(): Int = tableSequence.count()

  override fun count(predicate: (T) -> ColumnDeclaring<Boolean>): Int =
    tableSequence.filter(predicate).count()

  /**
   * Yields the first row of the filtered sequence, or null when no row matches.
   */
  override fun findOne(predicate: (T) -> ColumnDeclaring<Boolean>): E? = tableSequence
    .filter(predicate)
    .elementAtOrNull(0)

  override fun findIf(predicate: (T) -> ColumnDeclaring<Boolean>): Iterator<E> = tableSequence
    .filter(predicate)
    .iterator()

  override fun pageIf(pageReq: PageReq, predicate: (T) -> ColumnDeclaring<Boolean>): Page<E> = tableSequence
    .filter(predicate)
    .page(pageReq)

  override fun findAll(): Iterator<E> = tableSequence.iterator()
}
