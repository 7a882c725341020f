/*
 * Serializes a message to JSON and inserts it as a pending row, due at once, so the next consumer
 * poll for its topic can pick it up.
 */
package top.ixbevia.mq.core;

import com.alibaba.fastjson.JSON;

import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultMessageProducer implements MessageProducer {
    private final JdbcTemplate jdbcTemplate;
    private final Integer defaultMaxRetry;

    public DefaultMessageProducer(JdbcTemplate jdbcTemplate, Integer defaultMaxRetry) {
        this.jdbcTemplate = jdbcTemplate;
        this.defaultMaxRetry = defaultMaxRetry;
    }

    @Override
    public void send(String topic, Object message) {
        send(topic, message, defaultMaxRetry);
    }

    @Override
    public void send(String topic, Object message, Integer maxRetry) {
        // maxRetry must be non-null; zero sends a message to the dead-letter table after its first
        // failure.
        if (maxRetry < 0) {
            throw new IllegalArgumentException("maxRetry must be >= 0");
        }
        String payload = JSON.toJSONString(message);
        String sql = "INSERT INTO ixbevia_message_queue (topic, payload, status, retry_count, max_retry, next_process_time, create_time) " +
                "VALUES (?, ?, 0, 0, ?, NOW(), NOW())";
        jdbcTemplate.update(sql, topic, payload, maxRetry);
    }
}
