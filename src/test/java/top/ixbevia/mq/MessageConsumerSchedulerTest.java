/*
 * Drives MessageConsumerScheduler by hand against the real queue tables to check retry backoff,
 * dead-lettering, batch size and order, and the reclaiming of stale claims. One application runs
 * for the whole class with its scheduled consumer switched off, so rows change only when a test
 * calls pollAndProcess. Each test starts from emptied tables, sends through the starter's
 * MessageProducer, then reads status, retry_count and timing columns back with SQL.
 */
package top.ixbevia.mq;

import static org.assertj.core.api.Assertions.assertThat;
import static top.ixbevia.mq.TestApplication.clean;
import static top.ixbevia.mq.TestApplication.queue;
import static top.ixbevia.mq.TestApplication.start;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import top.ixbevia.mq.core.MessageConsumerScheduler;
import top.ixbevia.mq.core.MessageHandler;
import top.ixbevia.mq.core.MessageProducer;

/**
 * The consumer's rules, one poll at a time: the application runs without its own consumer, and
 * each test polls a scheduler built on the starter's JdbcTemplate.
 */
class MessageConsumerSchedulerTest {
    /**
     * Reads one topic's row, with delay as the seconds from its last update to its next due time,
     * which is the backoff the scheduler wrote after a failure.
     */
    private static final String STATE = "SELECT status, retry_count, "
            + "TIMESTAMPDIFF(SECOND, update_time, next_process_time) AS delay FROM ixbevia_message_queue WHERE topic = ?";
    private static final MessageHandler THROWS = payload -> {
        throw new IllegalStateException("broken");
    };
    private static ConfigurableApplicationContext app;
    private static JdbcTemplate jdbc;
    private static MessageProducer producer;

    @BeforeAll
    static void startApplication() {
        app = start("--ixbevia.mysql-mq.enable-consumer=false");
        jdbc = queue(app);
        producer = app.getBean(MessageProducer.class);
    }

    @AfterAll
    static void stopApplication() {
        app.close();
    }

    @BeforeEach
    void cleanTables() {
        clean(jdbc);
    }

    /**
     * Builds a fresh scheduler on each call, on the queue's JdbcTemplate with the given topic
     * handlers; the arguments 1000 and 3 equal the properties' defaults.
     */
    private static MessageConsumerScheduler scheduler(Map<String, MessageHandler> handlers) {
        return new MessageConsumerScheduler(jdbc, handlers, 1000, 3);
    }

    @Test
    void falseOrAnExceptionIsAFailedAttemptRetriedTwoSecondsLater() {
        producer.send("false", "m");
        producer.send("throws", "m");
        scheduler(Map.of("false", payload -> false, "throws", THROWS)).pollAndProcess();

        // Status 0 with retry_count 1 means the message is queued again rather than dead, and a
        // delay of 2 seconds is the first backoff step.
        Map<String, Object> retried = Map.of("status", 0, "retry_count", 1, "delay", 2L);
        assertThat(jdbc.queryForMap(STATE, "false")).isEqualTo(retried);
        assertThat(jdbc.queryForMap(STATE, "throws")).isEqualTo(retried);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ixbevia_dead_letter_queue", Integer.class)).isZero();
    }

    @Test
    void failuresWaitTwoThenFourSecondsAndTheAttemptReachingMaxRetryDeadLetters() {
        producer.send("throws", "m", 3);
        MessageConsumerScheduler scheduler = scheduler(Map.of("throws", THROWS));
        for (long delay : new long[]{2, 4}) {
            scheduler.pollAndProcess();
            assertThat(jdbc.queryForMap(STATE, "throws")).containsEntry("status", 0).containsEntry("delay", delay);
            // Moves the due time to now so the next poll picks the row up without waiting out the
            // backoff.
            jdbc.update("UPDATE ixbevia_message_queue SET next_process_time = NOW()");
        }
        // This is the third failure with max retry 3, so the row becomes status 3 and is copied to
        // the dead-letter table under the same id, with the exception message as error_msg and
        // del_flag 0.
        scheduler.pollAndProcess();

        assertThat(jdbc.queryForMap(STATE, "throws")).containsEntry("status", 3);
        assertThat(jdbc.queryForMap("SELECT q.id = d.id AS same_id, d.topic, d.payload, d.error_msg, d.del_flag "
                + "FROM ixbevia_message_queue q JOIN ixbevia_dead_letter_queue d"))
                .isEqualTo(Map.of("same_id", 1, "topic", "throws", "payload", "\"m\"", "error_msg", "broken", "del_flag", 0));
    }

    @Test
    void aPollTakesAtMostTenDueMessagesOfATopicOldestFirst() {
        for (int i = 0; i < 13; i++) {
            producer.send("t", i);
        }
        // Payloads 11 and 12 become older than the rest, and payload 0 becomes the oldest of all
        // but is not due for an hour, so it must be skipped even though it would sort first.
        jdbc.update("UPDATE ixbevia_message_queue SET create_time = NOW() - INTERVAL 1 MINUTE WHERE payload IN ('11', '12')");
        jdbc.update("UPDATE ixbevia_message_queue SET create_time = NOW() - INTERVAL 2 MINUTE, "
                + "next_process_time = NOW() + INTERVAL 1 HOUR WHERE payload = '0'");
        List<String> handled = new CopyOnWriteArrayList<>();
        scheduler(Map.of("t", handled::add)).pollAndProcess();

        assertThat(handled).hasSize(10).doesNotContain("0");
        // The two oldest due rows come first, but their order relative to each other isn't
        // asserted. Ten handled rows end in status 2.
        assertThat(handled.subList(0, 2)).containsExactlyInAnyOrder("11", "12");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ixbevia_message_queue WHERE status = 2", Integer.class)).isEqualTo(10);
    }

    @Test
    void aClaimLeftFiveMinutesIsClaimedAndHandledAgain() {
        producer.send("t", 1);
        producer.send("t", 2);
        // Payload 1 looks claimed (status 1) five minutes ago and payload 2 four minutes ago. Only
        // the older claim counts as stale, so only 1 is reclaimed, handled and set to 2, while 2
        // stays at 1.
        jdbc.update("UPDATE ixbevia_message_queue SET status = 1, update_time = NOW() - INTERVAL 5 MINUTE WHERE payload = '1'");
        jdbc.update("UPDATE ixbevia_message_queue SET status = 1, update_time = NOW() - INTERVAL 4 MINUTE WHERE payload = '2'");
        List<String> handled = new CopyOnWriteArrayList<>();
        scheduler(Map.of("t", handled::add)).pollAndProcess();

        assertThat(handled).containsExactly("1");
        assertThat(jdbc.queryForList("SELECT status FROM ixbevia_message_queue ORDER BY id", Integer.class)).containsExactly(2, 1);
    }
}
