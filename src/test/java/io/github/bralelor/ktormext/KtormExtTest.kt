/*
 * Integration tests that run the ktorm extension helpers against a live MariaDB/MySQL database,
 * reached through DB_URL, DB_USER and DB_PASSWORD or local defaults. Before every test, seed
 * rebuilds the same five-row table, so each test can hard-code ids 1 to 5, names ann to eve and
 * ages 20 to 60. Each test calls one group of helpers: row mapping, deletion, audited insert and
 * update, paging, or the generic service. It then checks the returned counts and reads the table
 * back, mostly through users(), ordered by id.
 */
package io.github.bralelor.ktormext

import io.github.bralelor.ktormext.service.KtormBaseServiceImpl
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.ktorm.database.Database
import org.ktorm.dsl.asc
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.greater
import org.ktorm.dsl.greaterEq
import org.ktorm.dsl.less
import org.ktorm.dsl.orderBy
import org.ktorm.dsl.select
import org.ktorm.dsl.where
import org.ktorm.entity.Entity
import org.ktorm.entity.first
import org.ktorm.entity.sequenceOf
import org.ktorm.entity.sortedBy
import org.ktorm.entity.toList
import org.ktorm.schema.int
import org.ktorm.schema.varchar
import org.ktorm.support.mysql.MySqlDialect

interface User : AuditEntity<User> {
    companion object : Entity.Factory<User>()
    /**
     * Nullable so a new entity has no key until an insert fills it; saveOrUpdate and the
     * sequence-update test rely on that.
     */
    var id: Int?
    var name: String
    var age: Int
}

/**
 * The name property maps to column user_name, so the mapToData tests depend on that column label
 * being paired with UserRow.userName.
 */
object Users : AuditTable<User>("t_user") {
    val id = int("id").primaryKey().bindTo { it.id }
    val name = varchar("user_name").bindTo { it.name }
    val age = int("age").bindTo { it.age }
}

/**
 * Mixes constructor properties with a mutable body property so mapToData is tested on both; age
 * stays null unless a selected column fills it.
 */
data class UserRow(val id: Int, val userName: String) {
    var age: Int? = null
}

/**
 * Binds the generic service to Users and this database; tests use it without any audit scope.
 */
class UserService(database: Database) : KtormBaseServiceImpl<User, Users>(Users, database)

class KtormExtTest {
    private val db = Database.connect(
        url = System.getenv("DB_URL") ?: "jdbc:mariadb://localhost:3306/ktorm_ext",
        user = System.getenv("DB_USER") ?: "ktorm",
        password = System.getenv("DB_PASSWORD") ?: "ktorm",
        dialect = MySqlDialect()
    )
    /**
     * Shares the test's connection, so service calls see the rows seed just wrote.
     */
    private val service = UserService(db)

    @BeforeTest
    fun seed() {
        // Runs raw SQL on one pooled connection before each test, so every test starts from
        // identical rows.
        db.useConnection { conn ->
            conn.createStatement().use {
                it.execute(
                    "create table if not exists t_user (id int auto_increment primary key, " +
                        "user_name varchar(64) not null, age int not null, create_time datetime, " +
                        "create_by varchar(64), update_time datetime, update_by varchar(64))"
                )
                // Truncate also restarts auto-increment, which is what keeps the seeded ids at 1
                // to 5.
                it.execute("truncate table t_user")
                // The seed rows leave create_time and update_time null, so later assertions can
                // tell audited rows apart by non-null times.
                it.execute(
                    "insert into t_user (user_name, age, create_by, update_by) values ('ann', 20, 'seed', 'seed'), " +
                        "('bob', 30, 'seed', 'seed'), ('cid', 40, 'seed', 'seed'), ('dan', 50, 'seed', 'seed'), ('eve', 60, 'seed', 'seed')"
                )
            }
        }
    }

    /**
     * Reads the whole table ordered by id, so list assertions follow the insertion order.
     */
    private fun users() = db.sequenceOf(Users).sortedBy { it.id }.toList()

    @Test
    fun mapToDataFillsConstructorAndBodyProperties() {
        // Ages above 30 keep ids 3, 4 and 5.
        val query = db.from(Users).select(Users.id, Users.name, Users.age).where { Users.age greater 30 }
        val rows = query.orderBy(Users.id.asc()).mapToData(UserRow::class)
        assertEquals(listOf(UserRow(3, "cid"), UserRow(4, "dan"), UserRow(5, "eve")), rows)
        assertEquals(listOf(40, 50, 60), rows.map { it.age })
        // String has no constructor matching the selected columns, so mapping is expected to be
        // rejected.
        assertFailsWith<IllegalArgumentException> { query.mapToData(String::class) }
        // Aliasing create_by as userName puts that column's value, 'seed', into UserRow.userName.
        val aliased = db.from(Users).select(Users.id, Users.createBy.aliased("userName")).where { Users.id eq 1 }
        assertEquals(listOf(UserRow(1, "seed")), aliased.mapToData(UserRow::class))
    }

    @Test
    fun deleteByIdDeletesThoseKeys() {
        // Keys 2 and 4 both exist, so two rows go and ann, cid and eve remain.
        assertEquals(2, db.deleteById(Users, listOf(2, 4)))
        assertEquals(listOf("ann", "cid", "eve"), users().map { it.name })
    }

    @Test
    fun insertWithAuditingSetsAuditColumns() {
        // DbAuditScope supplies "alice" as the audit user for the calls inside this block.
        with(DbAuditScope("alice")) {
            assertEquals(1, db.insertWithAuditing(Users) { set(it.name, "fay"); set(it.age, 70) })
        }
        val fay = db.sequenceOf(Users).first { it.name eq "fay" }
        assertEquals(70, fay.age)
        assertEquals(listOf("alice", "alice"), listOf(fay.createBy, fay.updateBy))
        assertNotNull(fay.createTime)
        assertNotNull(fay.updateTime)
    }

    @Test
    fun updateWithAuditingChangesOnlyMatchedRows() {
        with(DbAuditScope("alice")) {
            // Ages 50 and 60 match, so only those two rows get alice and an update time; the other
            // three keep the seed values.
            assertEquals(2, db.updateWithAuditing(Users) { set(it.age, 99); where { it.age greater 40 } })
        }
        val rows = users()
        assertEquals(listOf(20, 30, 40, 99, 99), rows.map { it.age })
        assertEquals(listOf("seed", "seed", "seed", "alice", "alice"), rows.map { it.updateBy })
        assertEquals(listOf(false, false, false, true, true), rows.map { it.updateTime != null })
        assertTrue(rows.all { it.createBy == "seed" })
    }

    @Test
    fun auditingOnEntitySequence() {
        val fay = User { name = "fay"; age = 70 }
        // Adding fills the audit fields on the fay object itself as well as in the row.
        with(DbAuditScope("alice")) { assertEquals(1, db.sequenceOf(Users).addWithAuditing(fay)) }
        assertEquals(listOf("alice", "alice"), listOf(fay.createBy, fay.updateBy))
        fay.age = 71
        // The update under "bob" changes only updateBy; createBy keeps alice from the insert.
        with(DbAuditScope("bob")) { assertEquals(1, db.sequenceOf(Users).updateWithAuditing(fay)) }
        val stored = db.sequenceOf(Users).first { it.id eq fay.id!! }
        assertEquals(71, stored.age)
        assertEquals(listOf("alice", "bob"), listOf(stored.createBy, stored.updateBy))
        assertNotNull(stored.createTime)
        assertNotNull(stored.updateTime)
    }

    @Test
    fun pageOfEntitySequence() {
        // Page 2 with size 2 over rows sorted by id skips ann and bob and returns cid and dan,
        // with total still 5.
        val page = db.sequenceOf(Users).sortedBy { it.id }.page(PageReq(2, 2))
        assertEquals(listOf("cid", "dan"), page.records.map { it.name })
        assertEquals(listOf(5, 2, 2, 2), listOf(page.total, page.curSize, page.pageNumber, page.pageSize))
        // A default PageReq returns all five seeded rows here.
        assertEquals(5, db.sequenceOf(Users).page(PageReq()).records.size)
    }

    @Test
    fun pageOfQueryOntoDataClass() {
        val query = db.from(Users).select(Users.id, Users.name).orderBy(Users.id.asc())
        val page = query.page<UserRow>(PageReq(2, 2))
        assertEquals(listOf(UserRow(3, "cid"), UserRow(4, "dan")), page.records)
        assertEquals(listOf(5, 2, 2, 2), listOf(page.total, page.curSize, page.pageNumber, page.pageSize))
        assertEquals(5, query.page<UserRow>(PageReq()).records.size)
    }

    @Test
    fun serviceSaves() {
        assertEquals(1, service.save(User { name = "fay"; age = 70 }))
        assertEquals(2, service.saveBatch(listOf(User { name = "gus"; age = 80 }, User { name = "hal"; age = 90 })))
        val ivy = User { name = "ivy"; age = 1 }
        // ivy has no id, so this inserts; the second call updates because the insert set the id,
        // leaving nine rows.
        assertEquals(1, service.saveOrUpdate(ivy))
        ivy.age = 2
        assertEquals(1, service.saveOrUpdate(ivy))
        val rows = users()
        assertEquals(listOf("ann", "bob", "cid", "dan", "eve", "fay", "gus", "hal", "ivy"), rows.map { it.name })
        assertEquals(2, rows.last().age)
    }

    @Test
    fun serviceUpdates() {
        val ann = service.findOne { it.id eq 1 }!!
        ann.age = 21
        assertEquals(1, service.update(ann))
        // Ages 50 and 60 match, so two rows become 0.
        assertEquals(2, service.update { builder, table -> builder.set(table.age, 0); builder.where { table.age greater 40 } })
        assertEquals(listOf(21, 30, 40, 0, 0), users().map { it.age })
    }

    @Test
    fun serviceDeletes() {
        // ann (20) and bob (30) are under 40.
        assertEquals(2, service.deleteIf { it.age less 40 })
        assertTrue(service.deleteById(3))
        // Row 3 is already gone, so a second delete reports false.
        assertFalse(service.deleteById(3))
        // Only key 4 exists; 99 matches nothing, so the count is 1.
        assertEquals(1, service.deleteByIds(listOf(4, 99)))
        assertEquals(listOf("eve"), users().map { it.name })
    }

    @Test
    fun serviceMatchesAndCounts() {
        assertTrue(service.allMatched { it.age greaterEq 20 })
        // ann is exactly 20, so not every row is greater than 20.
        assertFalse(service.allMatched { it.age greater 20 })
        assertTrue(service.anyMatched { it.age eq 60 })
        assertFalse(service.anyMatched { it.age greater 60 })
        assertTrue(service.noneMatched { it.age greater 60 })
        assertFalse(service.noneMatched { it.age eq 60 })
        assertEquals(5, service.count())
        assertEquals(2, service.count { it.age greater 40 })
    }

    @Test
    fun serviceFinds() {
        assertEquals("cid", service.findOne { it.age eq 40 }?.name)
        assertNull(service.findOne { it.age eq 41 })
        assertEquals(listOf("dan", "eve"), service.findIf { it.age greater 40 }.asSequence().map { it.name }.toList())
        assertEquals(5, service.findAll().asSequence().count())
        service.deleteById(1)
        assertEquals(listOf("bob", "cid", "dan", "eve"), service.findAll().asSequence().map { it.name }.toList())
        // cid, dan and eve are above 30, giving a total of 3; page 2 of size 1 holds just dan.
        val page = service.pageIf(PageReq(2, 1)) { it.age greater 30 }
        assertEquals(3, page.total)
        assertEquals(listOf("dan"), page.records.map { it.name })
    }
}
