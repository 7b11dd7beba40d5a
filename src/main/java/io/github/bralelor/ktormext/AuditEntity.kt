/*
 * Declares four nullable audit fields that entities mapped through an audit table must carry.
 */
package io.github.bralelor.ktormext

import java.time.LocalDateTime
import org.ktorm.entity.Entity

interface AuditEntity<E : AuditEntity<E>> : Entity<E> {
    var createTime: LocalDateTime?
    var createBy: String?
    var updateTime: LocalDateTime?
    var updateBy: String?
}
