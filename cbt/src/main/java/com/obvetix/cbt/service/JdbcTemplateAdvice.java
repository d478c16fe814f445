package com.obvetix.cbt.service;

/**
 * JdbcTemplate 执行数据库操作前后调用的切点
 */
public interface JdbcTemplateAdvice {

    /**
     * 初始化本次执行的上下文
     *
     * @param args 执行的sql
     * @return 上下文,传给其余各切点
     */
    Object initAdvice(Object... args);

    /**
     * 执行前调用
     *
     * @param excuteDef initAdvice 返回的上下文
     * @param args      其他参数
     */
    void beforeExecute(Object excuteDef, Object... args);

    /**
     * 执行成功后调用
     *
     * @param excuteDef initAdvice 返回的上下文
     * @param args      其他参数
     */
    void afterExecute(Object excuteDef, Object... args);

    /**
     * 执行出错时调用,异常仍抛给调用者
     *
     * @param excuteDef initAdvice 返回的上下文
     * @param throwable 执行时的异常
     */
    void executeError(Object excuteDef, Throwable throwable);
}
