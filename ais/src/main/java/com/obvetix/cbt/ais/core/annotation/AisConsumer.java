package com.obvetix.cbt.ais.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Message consumer mark
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AisConsumer {

    /**
     * The name of consumer class
     *
     * @return the consumer's name, empty by default
     */
    String value() default "";

    /**
     * The name of target queue
     *
     * @return name of target queue, required
     */
    String queue();
}
