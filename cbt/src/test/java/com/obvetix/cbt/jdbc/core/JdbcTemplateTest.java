/*
 * Tests JdbcTemplate on an in-memory H2 database through an advice that records each callback in
 * calls, so the order of init, before, after and error can be asserted; further tests cover manual
 * transactions, withTransaction with Groovy closures, nesting and a data source that cannot
 * connect.
 */
package com.obvetix.cbt.jdbc.core;

import com.obvetix.cbt.service.JdbcTemplateAdvice;

import groovy.lang.Closure;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.UnexpectedRollbackException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JdbcTemplateTest {

    /**
     * Filled by the advice; each context it hands out is "ctx" plus the list's size right after
     * the init entry.
     */
    final List<String> calls = new ArrayList<>();

    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void setUp() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, which
        // matters because DriverManagerDataSource opens a new connection for each request.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:cbt;DB_CLOSE_DELAY=-1");
        jdbcTemplate = new JdbcTemplate(dataSource, new JdbcTemplateAdvice() {
            @Override
            public Object initAdvice(Object... args) {
                calls.add("init " + args[0]);
                return "ctx" + calls.size();
            }

            @Override
            public void beforeExecute(Object excuteDef, Object... args) {
                calls.add("before " + excuteDef);
            }

            @Override
            public void afterExecute(Object excuteDef, Object... args) {
                calls.add("after " + excuteDef);
            }

            @Override
            public void executeError(Object excuteDef, Throwable throwable) {
                calls.add("error " + excuteDef);
            }
        });
        // The table is dropped and created before each test because the database outlives single
        // tests.
        jdbcTemplate.batchUpdate("DROP TABLE IF EXISTS load", "CREATE TABLE load (id INT, shipped DATE, loaded TIMESTAMP)");
        // Drops the callbacks of the setup statements so each expected list starts with the test's
        // own statements.
        calls.clear();
    }

    @Test
    void adviceWrapsEachStatementAndJava8TimesAreStored() {
        LocalDate day = LocalDate.of(2026, 3, 1);
        LocalDateTime at = LocalDateTime.of(2026, 3, 1, 8, 30);
        // The LocalDate and LocalDateTime arguments are expected to be stored as DATE and
        // TIMESTAMP, since the query below finds the row by the same values.
        jdbcTemplate.update("INSERT INTO load VALUES (?, ?, ?)", 1, day, at);
        jdbcTemplate.batchUpdate("INSERT INTO load VALUES (2, NULL, NULL)");
        assertEquals(2, jdbcTemplate.queryForList("SELECT * FROM load").size());
        Integer id = jdbcTemplate.query("SELECT id FROM load WHERE shipped = ? AND loaded = ?", new Object[]{day, at},
                rs -> rs.next() ? rs.getInt(1) : null);
        assertEquals(1, id);
        // Each statement adds three entries, so the contexts run ctx1, ctx4, ctx7, ctx10: before
        // the second statement calls holds 3 entries, its init makes 4 and initAdvice returns
        // ctx4.
        assertEquals(List.of(
                "init INSERT INTO load VALUES (?, ?, ?)", "before ctx1", "after ctx1",
                "init INSERT INTO load VALUES (2, NULL, NULL)", "before ctx4", "after ctx4",
                "init SELECT * FROM load", "before ctx7", "after ctx7",
                "init SELECT id FROM load WHERE shipped = ? AND loaded = ?", "before ctx10", "after ctx10"), calls);
    }

    @Test
    void failingStatementCallsExecuteErrorAndRethrows() {
        assertThrows(BadSqlGrammarException.class, () -> jdbcTemplate.update("INSERT INTO missing VALUES (?)", 1));
        // No after entry: a failure calls executeError with the same context instead, and the
        // exception still reaches the caller.
        assertEquals(List.of("init INSERT INTO missing VALUES (?)", "before ctx1", "error ctx1"), calls);
    }

    @Test
    void manualTransactions() {
        jdbcTemplate.beginTransaction();
        jdbcTemplate.update("INSERT INTO load (id) VALUES (?)", 1);
        // The rollback discards id 1; only the committed id 2 is expected in the table.
        jdbcTemplate.rollback();
        jdbcTemplate.beginTransaction();
        jdbcTemplate.update("INSERT INTO load (id) VALUES (?)", 2);
        jdbcTemplate.commit();
        assertEquals(List.of(2), jdbcTemplate.queryForList("SELECT id FROM load", Integer.class));
        // With no transaction open, both commit and rollback are expected to throw.
        assertThrows(RuntimeException.class, jdbcTemplate::commit);
        assertThrows(RuntimeException.class, jdbcTemplate::rollback);
    }

    @Test
    void withTransactionCommitsOrRollsBack() {
        // Closure(null) has no owner; withTransaction is expected to call doCall with the template
        // and commit when it returns.
        jdbcTemplate.withTransaction(new Closure<Void>(null) {
            public Void doCall(JdbcTemplate template) {
                template.update("INSERT INTO load (id) VALUES (?)", 3);
                return null;
            }
        });
        IllegalStateException failure = new IllegalStateException("stop");
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () ->
                jdbcTemplate.withTransaction(new Closure<Void>(null) {
                    public Void doCall(JdbcTemplate template) {
                        template.update("INSERT INTO load (id) VALUES (?)", 4);
                        throw failure;
                    }
                }));
        // The closure's own exception is expected unwrapped, and its insert of id 4 rolled back.
        assertSame(failure, thrown);
        assertEquals(List.of(3), jdbcTemplate.queryForList("SELECT id FROM load", Integer.class));
    }

    @Test
    void nestedAndFailingTransactions() {
        jdbcTemplate.withTransaction(new Closure<Void>(null) {
            public Void doCall(JdbcTemplate template) {
                // An inner transaction that ends normally does not end the outer one, so id 5 is
                // still committed.
                template.withTransaction(new Closure<Void>(null) {
                    public Void doCall(JdbcTemplate inner) {
                        return null;
                    }
                });
                template.update("INSERT INTO load (id) VALUES (?)", 5);
                return null;
            }
        });
        assertEquals(List.of(5), jdbcTemplate.queryForList("SELECT id FROM load", Integer.class));
        // an inner rollback makes the outer commit fail, and that failure is what is thrown
        assertThrows(UnexpectedRollbackException.class, () -> jdbcTemplate.withTransaction(new Closure<Void>(null) {
            public Void doCall(JdbcTemplate template) {
                assertThrows(IllegalStateException.class, () -> template.withTransaction(new Closure<Void>(null) {
                    public Void doCall(JdbcTemplate inner) {
                        throw new IllegalStateException("stop");
                    }
                }));
                return null;
            }
        }));
        // No JDBC driver accepts this URL, so getting a connection to begin the transaction fails,
        // expected as CannotCreateTransactionException; this template has no advice.
        JdbcTemplate unreachable = new JdbcTemplate(new DriverManagerDataSource("jdbc:none:db"));
        assertThrows(CannotCreateTransactionException.class, () -> unreachable.withTransaction(new Closure<Void>(null) {
            public Void doCall(JdbcTemplate template) {
                return null;
            }
        }));
    }
}
