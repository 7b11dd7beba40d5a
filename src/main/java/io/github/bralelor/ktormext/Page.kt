/*
 * Pages entity sequences and raw queries by turning a PageReq's 1-based page number and size into
 * offset and limit. Paging applies only when both are non-null; otherwise all rows are fetched.
 * The result carries the records, the overall total and the request's values.
 */
package io.github.bralelor.ktormext

import org.ktorm.dsl.Query
import org.ktorm.dsl.limit
import org.ktorm.entity.EntitySequence
import org.ktorm.entity.toList
import org.ktorm.schema.BaseTable

/**
 * Extends PageReq so the result echoes pageNumber and pageSize; curSize defaults to records.size.
 */
data class Page<T>(
    val total: Int = 0,
    val records: List<T> = emptyList(),
    val curSize: Int = records.size
) : PageReq()

fun <E : Any, T :BaseTable<E>> EntitySequence<E, T>.page(pageReq: PageReq): Page<E> {
    val pageNumber = pageReq.pageNumber
    val pageSize = pageReq.pageSize

    var newExpression = this.expression
    if (pageNumber != null && pageSize != null) {
        // For example, pageNumber 3 and pageSize 20 give offset 40, i.e. rows 41 to 60.
        val offset = (pageNumber - 1) * pageSize
        newExpression = newExpression.copy(offset = offset, limit = pageSize)
    }
    val newSequence = this.withExpression(newExpression)
    /**
     * Counts matching rows across all pages, ignoring offset and limit.
     */
    val total = newSequence.totalRecordsInAllPages
    val entityList = newSequence.toList()
    return Page(total, entityList, entityList.size).apply {
        this.pageSize = pageSize
        this.pageNumber = pageNumber
    }
}

inline fun <reified R : Any> Query.page(pageReq: PageReq): Page<R> {
    val pageNumber = pageReq.pageNumber
    val pageSize = pageReq.pageSize

    var query = this
    if (pageNumber != null && pageSize != null) {
        val offset = (pageNumber - 1) * pageSize
        query = this.limit(offset, pageSize)
    }
    val records = query.mapToData(R::class)
    val total = query.totalRecordsInAllPages
    return Page(total, records, records.size).apply {
        this.pageNumber = pageNumber
        this.pageSize = pageSize
    }

}
