/*
 * Moves a dead-lettered message back into the live queue. It reads the dead-letter row and upserts
 * it into the message queue under the same id as a fresh pending message, then flags the
 * dead-letter row as replayed.
 */
package top.ixbevia.mq.core;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DeadLetterHandler {
    @Autowired
    @Qualifier("mysqlMqJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    public void replay(Long id) {
        String selectSql = "SELECT topic, payload, max_retry FROM ixbevia_dead_letter_queue WHERE id = ? AND del_flag = 0";
        // Throws if the id is missing or already replayed, before anything is written.
        Object[] msg = jdbcTemplate.queryForObject(selectSql, new Object[]{id}, (rs, rn) ->
                new Object[]{rs.getString("topic"), rs.getString("payload"), rs.getInt("max_retry")});
        String topic = (String) msg[0];
        String payload = (String) msg[1];
        Integer maxRetry = (Integer) msg[2];

        // Reusing the id means the original failed row, if still present, is reset to pending
        // rather than duplicated.
        jdbcTemplate.update(
                "INSERT INTO ixbevia_message_queue (id, topic, payload, status, retry_count, max_retry, next_process_time, create_time) " +
                        "VALUES (?, ?, ?, 0, 0, ?, NOW(), NOW()) " +
                        "ON DUPLICATE KEY UPDATE status = 0, retry_count = 0, max_retry = VALUES(max_retry), next_process_time = NOW(), update_time = NOW()",
                id, topic, payload, maxRetry
        );

        jdbcTemplate.update("UPDATE ixbevia_dead_letter_queue SET del_flag = 1 WHERE id = ?", id);
    }
}
