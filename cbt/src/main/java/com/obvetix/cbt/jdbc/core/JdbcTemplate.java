/*
 * Extends Spring's JdbcTemplate so that query, update, the argument-plus-extractor query and batch
 * update each report to a JdbcTemplateAdvice. initAdvice builds a context from the SQL,
 * beforeExecute and afterExecute bracket the call, and executeError sees any throwable before it
 * is rethrown. Transactions are opened and closed by hand per thread: beginTransaction stores a
 * TransactionStatus in a ThreadLocal and pushes any current one onto a per-thread stack, while
 * commit or rollback ends the current status and restores the pushed one. afterPropertiesSet must
 * have run before any of these calls, because it creates the transaction manager, the definition
 * and the default advice.
 */
package com.obvetix.cbt.jdbc.core;

import com.obvetix.cbt.jdbc.support.JdbcUtils;
import com.obvetix.cbt.service.JdbcTemplateAdvice;

import groovy.lang.Closure;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 继承自spring官方提供的JdbcTemplate,在执行数据库操作前后调用 JdbcTemplateAdvice 作为切点,
 * 并提供基于 ThreadLocal 的手动事务控制(开启、提交、回滚)
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

    /**
     * Callbacks wrapped around each intercepted call. When left null, afterPropertiesSet replaces
     * it with a no-op implementation, so the query methods never check it for null.
     */
    private JdbcTemplateAdvice jdbcTemplateAdvice;

    private PlatformTransactionManager platformTransactionManager;
    private DefaultTransactionDefinition transactionDefinition;

    public JdbcTemplate() {
    }

    /**
     * Innermost open transaction of the current thread; null when that thread has none.
     */
    private ThreadLocal<TransactionStatus> transactionStatus = new ThreadLocal<>();
    /** the statuses of the enclosing transactions, restored when the inner one ends */
    private ThreadLocal<Deque<TransactionStatus>> outerTransactionStatus = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * 开启事务
     */
    public void beginTransaction() {
        // The status is obtained before the stack is touched, so a failing getTransaction leaves
        // the thread's state unchanged. With PROPAGATION_REQUIRED, a nested begin joins the
        // transaction already bound to this thread rather than opening a new one.
        TransactionStatus status = platformTransactionManager.getTransaction(transactionDefinition);
        // Example: two begins leave s2 current and s1 on the stack; the first commit ends s2 and
        // makes s1 current again, and the second ends s1 and leaves the thread with none.
        if (transactionStatus.get() != null) {
            outerTransactionStatus.get().push(transactionStatus.get());
        }
        transactionStatus.set(status);
    }

    /**
     * 提交事务
     */
    public void commit() {
        TransactionStatus status = transactionStatus.get();
        if (status != null) {
            try {
                platformTransactionManager.commit(status);
            } finally {
                // Cleanup runs even when the commit throws, so the current status and the stack
                // stay aligned with the begin calls.
                transactionStatus.remove();
                if (!outerTransactionStatus.get().isEmpty()) {
                    transactionStatus.set(outerTransactionStatus.get().pop());
                }
            }
        } else {
            // Calling commit without a matching beginTransaction on this thread fails here.
            throw new RuntimeException("no transaction to commit");
        }
    }

    /**
     * 事务回滚
     */
    public void rollback() {
        TransactionStatus status = transactionStatus.get();
        if (status != null) {
            try {
                // The same unwinding as commit applies. For a status that joined an outer
                // transaction, Spring marks the whole transaction rollback-only instead of rolling
                // back on its own.
                platformTransactionManager.rollback(status);
            } finally {
                transactionStatus.remove();
                if (!outerTransactionStatus.get().isEmpty()) {
                    transactionStatus.set(outerTransactionStatus.get().pop());
                }
            }
        } else {
            throw new RuntimeException("no transaction to rollback");
        }
    }

    @Override
    public void afterPropertiesSet() {
        // The superclass check rejects a missing DataSource, so everything below can rely on
        // getDataSource.
        super.afterPropertiesSet();
        transactionDefinition = new DefaultTransactionDefinition();
        // Every transaction begun through this template runs at READ COMMITTED isolation.
        transactionDefinition.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        // The manager is bound to this template's own DataSource, so statements run through the
        // template inside a begun transaction share its connection.
        platformTransactionManager = new DataSourceTransactionManager(getDataSource());
        if (jdbcTemplateAdvice == null) {

            jdbcTemplateAdvice = new JdbcTemplateAdvice() {
                @Override
                public Object initAdvice(Object... args) {
                    return null;
                }

                @Override
                public void beforeExecute(Object excuteDef, Object... args) {

                }

                @Override
                public void afterExecute(Object excuteDef, Object... args) {

                }

                @Override
                public void executeError(Object excuteDef, Throwable throwable) {

                }
            };
        }

    }

    public PlatformTransactionManager getPlatformTransactionManager() {
        return platformTransactionManager;
    }

    public DefaultTransactionDefinition getTransactionDefinition() {
        return transactionDefinition;
    }

    /**
     * Hands out the ThreadLocal itself, so a caller reads or changes the calling thread's current
     * status directly.
     */
    public ThreadLocal<TransactionStatus> getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Runs the Groovy closure inside a new transaction, with this template as its argument. Any
     * throwable triggers a rollback and is rethrown, and a normal return commits.
     */
    public void withTransaction(Closure closure) {
        this.beginTransaction();
        try {
            closure.call(this);
        } catch (Throwable t) {
            this.rollback();
            throw t;
        }
        this.commit();

    }

    /**
     * Unlike the no-arg constructor, both of these constructors finish initialisation themselves
     * by calling afterPropertiesSet.
     */
    public JdbcTemplate(DataSource dataSource) {
        super();
        this.setDataSource(dataSource);
        afterPropertiesSet();
    }

    public JdbcTemplate(DataSource dataSource, JdbcTemplateAdvice jdbcTemplateAdvice) {
        super();
        // The advice is set before afterPropertiesSet, so the no-op default is not installed.
        this.jdbcTemplateAdvice = jdbcTemplateAdvice;
        this.setDataSource(dataSource);
        afterPropertiesSet();
    }

    /**
     * Create a new RowMapper for reading result objects from a single column.
     **/
    protected <T> RowMapper<T> getSingleColumnRowMapper(Class<T> requiredType) {
        return new SingleColumnRowMapper<T>(requiredType);
    }

    /**
     * Create a new RowMapper for reading result objects as key-value Maps.
     */
    protected RowMapper<Map<String, Object>> getColumnMapRowMapper() {
        return new ColumnMapRowMapper();
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> rowMapper) throws DataAccessException {
        // initAdvice sits outside the try, so a failure there is not passed to executeError. An
        // exception thrown by afterExecute does reach it, however.
        Object context = jdbcTemplateAdvice.initAdvice(sql);
        try {
            jdbcTemplateAdvice.beforeExecute(context);
            List<T> res = super.query(sql, rowMapper);
            jdbcTemplateAdvice.afterExecute(context);
            return res;
        } catch (Throwable e) {
            jdbcTemplateAdvice.executeError(context, e);
            throw e;
        }
    }

    @Override
    public int update(String sql, Object... args) throws DataAccessException {
        Object context = jdbcTemplateAdvice.initAdvice(sql);
        try {
            jdbcTemplateAdvice.beforeExecute(context);
            // JdbcUtils converts Java 8 time values in the arguments before binding. The call
            // below goes to the setter-based update, which this class does not override, so the
            // advice fires only once.
            args = JdbcUtils.processJava8TimeArray(args);
            int res = update(sql, newArgPreparedStatementSetter(args));
            jdbcTemplateAdvice.afterExecute(context);
            return res;
        } catch (Throwable e) {
            jdbcTemplateAdvice.executeError(context, e);
            throw e;
        }
    }

    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
        Object context = jdbcTemplateAdvice.initAdvice(sql);
        try {
            jdbcTemplateAdvice.beforeExecute(context);
            // LocalDateTime, LocalDate and LocalTime arguments are replaced by their java.sql
            // counterparts written back into the caller's array, which therefore comes out
            // changed; other values pass through as they are.
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] instanceof LocalDateTime) {
                    args[i] = Timestamp.valueOf((LocalDateTime) args[i]);
                } else if (args[i] instanceof LocalDate) {
                    args[i] = Date.valueOf((LocalDate) args[i]);
                } else if (args[i] instanceof LocalTime) {
                    args[i] = Time.valueOf((LocalTime) args[i]);
                }
            }
            T res = query(sql, newArgPreparedStatementSetter(args), rse);
            jdbcTemplateAdvice.afterExecute(context);
            return res;
        } catch (Throwable e) {
            jdbcTemplateAdvice.executeError(context, e);
            throw e;
        }
    }

    @Override
    public int[] batchUpdate(String... sql) throws DataAccessException {
        // The cast passes the statements as the varargs array itself, so initAdvice receives each
        // statement as a separate argument.
        Object context = jdbcTemplateAdvice.initAdvice((Object[]) sql);
        try {
            jdbcTemplateAdvice.beforeExecute(context);
            int[] res = super.batchUpdate(sql);
            jdbcTemplateAdvice.afterExecute(context);
            return res;
        } catch (Throwable e) {
            jdbcTemplateAdvice.executeError(context, e);
            throw e;
        }
    }
}
