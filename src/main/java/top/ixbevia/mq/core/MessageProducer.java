/*
 * Queues a message for a topic, optionally with its own retry limit.
 */
package top.ixbevia.mq.core;

public interface MessageProducer {
    void send(String topic, Object message);
    void send(String topic, Object message, Integer maxRetry);
}
