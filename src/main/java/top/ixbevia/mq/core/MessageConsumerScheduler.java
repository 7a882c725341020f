/*
 * Polls the message table on a fixed delay and runs each topic's registered handler on its due
 * messages. Each poll selects up to ten claimable rows per topic, claims each one with a
 * conditional update, then hands the payload to the handler. Success marks the row done. A false
 * result or an exception goes to handleFailure, which either schedules a retry with exponential
 * backoff or copies the row to the dead-letter table. Status runs 0 pending, 1 claimed, 2 done, 3
 * dead-lettered.
 */
package top.ixbevia.mq.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.scheduling.annotation.Scheduled;

import top.ixbevia.mq.model.MessageRecord;

public class MessageConsumerScheduler {
    /**
     * A claim older than this was left by a stopped process or a failed update and is claimed
     * again.
     */
    private static final int CLAIM_TIMEOUT_SECONDS = 300;
    /** A pending row, or a claim older than the timeout given as its parameter. */
    private static final String CLAIMABLE = "(status = 0 OR status = 1 AND update_time <= NOW() - INTERVAL ? SECOND)";

    private final JdbcTemplate jdbcTemplate;
    /**
     * Topic to handler; copied at construction, and its keys are the only topics polled.
     */
    private final Map<String, MessageHandler> handlerMap;
    private final long pollingIntervalMs;
    private final int maxRetry;

    public MessageConsumerScheduler(JdbcTemplate jdbcTemplate,
                                    Map<String, MessageHandler> handlerMap,
                                    long pollingIntervalMs,
                                    int maxRetry) {
        this.jdbcTemplate = jdbcTemplate;
        this.handlerMap = new ConcurrentHashMap<>(handlerMap);
        this.pollingIntervalMs = pollingIntervalMs;
        this.maxRetry = maxRetry;
    }

    /**
     * The delay is read from the properties bean by name and runs from the end of one poll to the
     * start of the next.
     */
    @Scheduled(fixedDelayString = "#{@mysqlMessageQueueProperties.pollingIntervalMs}")
    public void pollAndProcess() {
        for (String topic : handlerMap.keySet()) {
            processTopic(topic);
        }
    }

    private void processTopic(String topic) {
        // Oldest due or stale-claimed messages first, at most 10 per topic per poll.
        String selectSql = "SELECT id, payload FROM ixbevia_message_queue " +
                "WHERE topic = ? AND " + CLAIMABLE + " AND next_process_time <= NOW() " +
                "ORDER BY create_time ASC LIMIT 10";
        // Arguments fill the placeholders in order: the topic, then the claim timeout inside
        // CLAIMABLE.
        List<MessageRecord> records = jdbcTemplate.query(selectSql, new Object[]{topic, CLAIM_TIMEOUT_SECONDS},
                new RowMapper<MessageRecord>() {
                    @Override
                    public MessageRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
                        MessageRecord r = new MessageRecord();
                        r.setId(rs.getLong("id"));
                        r.setPayload(rs.getString("payload"));
                        return r;
                    }
                });

        for (MessageRecord record : records) {
            // The status condition lets only one poller claim a row, since claiming sets update_time.
            // Any other poller gets 0 updated rows and skips it, so a message is never handled twice
            // at once unless its handler runs past the claim timeout.
            int updated = jdbcTemplate.update("UPDATE ixbevia_message_queue SET status = 1, update_time = NOW() WHERE id = ? AND " + CLAIMABLE,
                    record.getId(), CLAIM_TIMEOUT_SECONDS);
            if (updated > 0) {
                try {
                    MessageHandler handler = handlerMap.get(topic);
                    if (handler.process(record.getPayload())) {
                        jdbcTemplate.update("UPDATE ixbevia_message_queue SET status = 2, update_time = NOW() WHERE id = ?",
                                record.getId());
                    } else {
                        // A false result is recorded with a fixed error message, in the place a
                        // thrown exception's message would go.
                        handleFailure(record.getId(), "处理失败");
                    }
                } catch (Exception e) {
                    handleFailure(record.getId(), e.getMessage());
                }
            }
        }
    }

    /**
     * Reads retry_count and max_retry from the row, not the scheduler's field, so the limit each
     * message was sent with applies.
     */
    private void handleFailure(Long id, String errorMsg) {
        String sql = "SELECT retry_count, max_retry, topic, payload FROM ixbevia_message_queue WHERE id = ?";
        Object[] row = jdbcTemplate.queryForObject(sql, new Object[]{id}, (rs, rowNum) ->
                new Object[]{rs.getInt("retry_count"), rs.getInt("max_retry"), rs.getString("topic"), rs.getString("payload")}
        );
        int retryCount = (Integer) row[0] + 1;
        int maxRetry = (Integer) row[1];
        String topic = (String) row[2];
        String payload = (String) row[3];

        // With max_retry 3, the first and second failures set retry_count to 1 and 2 and
        // reschedule; the third reaches 3 and is dead-lettered, so the handler runs three times in
        // all. With max_retry 0 the first failure dead-letters.
        if (retryCount >= maxRetry) {
            // Keyed by the queue id, so a message dead-lettered again after a replay updates its
            // earlier dead-letter row instead of adding a new one.
            try {
                // 重试次数达到上限，转移死信
                jdbcTemplate.update(
                        "INSERT INTO ixbevia_dead_letter_queue (id, topic, payload, error_msg, max_retry, del_flag, create_time) " +
                                "VALUES (?, ?, ?, ?, ?, 0, NOW()) " +
                                "ON DUPLICATE KEY UPDATE error_msg = VALUES(error_msg), max_retry = VALUES(max_retry), del_flag = 0, create_time = NOW()",
                        id, topic, payload, errorMsg, maxRetry
                );
                // Status 3 keeps the row out of every later select, since CLAIMABLE matches only
                // status 0 and stale status 1.
                jdbcTemplate.update("UPDATE ixbevia_message_queue SET status = 3, update_time = NOW() WHERE id = ?", id);
            } catch (Exception e) {
                // 死信写入失败时同样标记为失败
                jdbcTemplate.update("UPDATE ixbevia_message_queue SET status = 3, update_time = NOW() WHERE id = ?", id);
            }
        } else {
            // Backoff doubles per failure: retry 1 waits 2 seconds, retry 2 waits 4, retry 5 waits
            // 32.
            long delaySeconds = (long) Math.pow(2, retryCount);
            // Status 0 with a future next_process_time makes the row claimable again only once
            // that time passes.
            jdbcTemplate.update("UPDATE ixbevia_message_queue SET status = 0, retry_count = ?, next_process_time = DATE_ADD(NOW(), INTERVAL ? SECOND), update_time = NOW() WHERE id = ?",
                    retryCount, delaySeconds, id);
        }
    }
}
