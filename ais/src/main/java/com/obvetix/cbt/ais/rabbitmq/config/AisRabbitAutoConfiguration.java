package com.obvetix.cbt.ais.rabbitmq.config;

import com.obvetix.cbt.ais.core.annotation.AisConsumer;

import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.rabbit.annotation.RabbitListenerConfigurer;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerEndpoint;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;

/**
 * Connects to RabbitMQ with the settings under {@link RabbitConstants#PREFIX} and registers every bean marked
 * {@link AisConsumer} as the listener of its queue.
 */
@AutoConfiguration(before = RabbitAutoConfiguration.class)
public class AisRabbitAutoConfiguration {

    /**
     * The connection factory, from Spring Boot's RabbitProperties bound to {@link RabbitConstants#PREFIX}
     *
     * @param environment the settings
     * @return the connection factory
     */
    @Bean
    public CachingConnectionFactory aisConnectionFactory(Environment environment) {
        // bindOrCreate yields a RabbitProperties with Spring Boot's defaults when nothing is set
        // under the prefix, so host and port are never missing.
        RabbitProperties properties = Binder.get(environment).bindOrCreate(RabbitConstants.PREFIX, RabbitProperties.class);
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(properties.determineHost(),
                properties.determinePort());
        connectionFactory.setUsername(properties.determineUsername());
        connectionFactory.setPassword(properties.determinePassword());
        // The virtual host is only set when one is configured; otherwise the factory keeps its own
        // default.
        if (properties.determineVirtualHost() != null) {
            connectionFactory.setVirtualHost(properties.determineVirtualHost());
        }
        return connectionFactory;
    }

    /**
     * One listener endpoint a consumer, started and stopped with the application context
     *
     * @param applicationContext where the consumers are
     * @return the configurer of the endpoints
     */
    @Bean
    public RabbitListenerConfigurer aisConsumerConfigurer(ApplicationContext applicationContext) {
        // Runs when the listener registrar collects endpoints, so only beans already marked with
        // AisConsumer at that point are registered.
        return registrar -> applicationContext.getBeansWithAnnotation(AisConsumer.class).forEach((name, bean) -> {
            // The annotation is read from the target class, so a proxied consumer still yields it
            // even when the proxy class does not carry it.
            AisConsumer consumer = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), AisConsumer.class);
            SimpleRabbitListenerEndpoint endpoint = new SimpleRabbitListenerEndpoint();
            // An empty value falls back to the bean name as the endpoint id.
            endpoint.setId(consumer.value().isEmpty() ? name : consumer.value());
            endpoint.setQueueNames(consumer.queue());
            // A marked bean must implement MessageListener, or this cast throws
            // ClassCastException.
            endpoint.setMessageListener((MessageListener) bean);
            registrar.registerEndpoint(endpoint);
        });
    }
}
