/*
 * Holds an optional 1-based page number and page size; null values leave results unpaged.
 */
package io.github.bralelor.ktormext

open class PageReq(pageNumber: Int? = null, pageSize: Int? = null) {
    var pageNumber: Int? = pageNumber
    var pageSize: Int? = pageSize
}
