package io.github.bralelor.ktormext

data class Page<T>(
    val total: Int = 0,
    val records: List<T> = emptyList(),
    val curSize: Int = records.size
) : PageReq()
