/*
 * Replaces java.time values in an SQL argument array with their java.sql counterparts and leaves
 * other values as they are.
 */
package com.obvetix.cbt.jdbc.support;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * jdbc 工具
 */
public class JdbcUtils {

    /**
     * 将参数中的 LocalDateTime、LocalDate、LocalTime 转为 java.sql 的 Timestamp、Date、Time
     *
     * @param args sql参数,可为null
     * @return 转换后的参数
     */
    public static Object[] processJava8TimeArray(Object[] args) {
        // The array is changed in place and the same array is returned; a null array skips the
        // loop and comes back null. Example: {1, LocalDate} becomes {1, java.sql.Date}.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof LocalDateTime) {
                args[i] = Timestamp.valueOf((LocalDateTime) args[i]);
            } else if (args[i] instanceof LocalDate) {
                args[i] = Date.valueOf((LocalDate) args[i]);
            } else if (args[i] instanceof LocalTime) {
                args[i] = Time.valueOf((LocalTime) args[i]);
            }
        }
        return args;
    }
}
