package com.obvetix.cbt.ais.rabbitmq.config;

import com.obvetix.cbt.ais.core.annotation.AisConsumer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * spring.rabbitmq points at port 1, so a delivery shows the connection was built from the
 * cybertrans.rabbitmq settings instead.
 */
@SpringBootTest(properties = {"cybertrans.rabbitmq.host=127.0.0.1", "cybertrans.rabbitmq.port=5672",
        "spring.rabbitmq.host=127.0.0.1", "spring.rabbitmq.port=1"})
class AisRabbitAutoConfigurationTest {

    static final String QUEUE = "ais.test.loads";

    @AisConsumer(queue = QUEUE)
    static class LoadConsumer implements MessageListener {

        /**
         * Holds the single expected message; a second one while it is still there would make add
         * throw IllegalStateException.
         */
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);

        @Override
        public void onMessage(Message message) {
            received.add(new String(message.getBody()));
        }
    }

    @SpringBootApplication
    static class TestApplication {

        @Bean
        Queue loadQueue() {
            // Not durable, not exclusive, and deleted by the broker once its last consumer goes.
            return new Queue(QUEUE, false, false, true);
        }

        @Bean
        LoadConsumer loadConsumer() {
            return new LoadConsumer();
        }
    }

    @Autowired
    RabbitTemplate rabbitTemplate;

    @Autowired
    LoadConsumer loadConsumer;

    @Test
    void markedBeanReceivesTheMessagesOfItsQueue() throws InterruptedException {
        rabbitTemplate.convertAndSend(QUEUE, "load 42");
        // poll waits up to ten seconds and gives null on timeout, which fails the assertion.
        assertEquals("load 42", loadConsumer.received.poll(10, TimeUnit.SECONDS));
    }
}
