/*
 * Holds the shared prefix under which RabbitMQ configuration keys are grouped.
 */
package com.obvetix.cbt.ais.rabbitmq.config;

/**
 * Configuration keys definition.
 */
public class RabbitConstants {
    public static final String PREFIX = "cybertrans.rabbitmq";

    /**
     * Package-private, so only code in this package can instantiate it.
     */
    RabbitConstants() {
        super();
    }
}
