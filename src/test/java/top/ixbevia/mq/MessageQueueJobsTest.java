/*
 * Starts the whole test application in each test and checks the starter end to end: handler
 * discovery with the scheduled poll, what send stores, dead-letter replay, the optional dedicated
 * pool, and startup without any DataSource. Tests that rely on the live consumer wait for a row's
 * status through awaitStatus. Each test first empties the tables it uses, because those tables
 * outlive every application context.
 */
package top.ixbevia.mq;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static top.ixbevia.mq.TestApplication.clean;
import static top.ixbevia.mq.TestApplication.queue;
import static top.ixbevia.mq.TestApplication.start;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import top.ixbevia.mq.TestApplication.RecordingHandler;
import top.ixbevia.mq.config.MysqlMessageQueueAutoConfiguration;
import top.ixbevia.mq.core.DeadLetterHandler;
import top.ixbevia.mq.core.MessageConsumerScheduler;
import top.ixbevia.mq.core.MessageHandlerRegistrar;
import top.ixbevia.mq.core.MessageProducer;

/**
 * Each job of the starter, in an application that loads it through auto-configuration.
 */
class MessageQueueJobsTest {
    @Test
    void loadedStarterHandsAnAnnotatedHandlerItsPayloadOnTheScheduledPoll() {
        try (ConfigurableApplicationContext app = start()) {
            assertThat(app.getBean(MysqlMessageQueueAutoConfiguration.class)).isNotNull();
            // The MessageHandler bean without @MessageListener is left out.
            assertThat(app.getBean(MessageHandlerRegistrar.class).getHandlers()).containsOnlyKeys("recorded");
            JdbcTemplate primary = app.getBean("jdbcTemplate", JdbcTemplate.class);
            // Without its own pool, the queue template shares the primary DataSource.
            assertThat(queue(app).getDataSource()).isSameAs(primary.getDataSource());
            clean(primary);
            app.getBean(MessageProducer.class).send("recorded", Map.of("order", 7));
            // Status 2 is reached only after the scheduled consumer has run the handler, which
            // receives the map as the JSON text {"order":7}.
            awaitStatus(primary, "{\"order\":7}", 2);
            assertThat(app.getBean(RecordingHandler.class).payloads).contains("{\"order\":7}");
        }
    }

    @Test
    void sendStoresJsonWithTheDefaultOrItsOwnMaxRetryAndNoConsumerRunsUnlessEnabled() {
        try (ConfigurableApplicationContext app = start("--ixbevia.mysql-mq.enable-consumer=false",
                "--ixbevia.mysql-mq.max-retry=5")) {
            // With enable-consumer=false no scheduler bean exists, so the rows below stay exactly
            // as sent.
            assertThat(app.getBeansOfType(MessageConsumerScheduler.class)).isEmpty();
            JdbcTemplate jdbc = queue(app);
            clean(jdbc);
            MessageProducer producer = app.getBean(MessageProducer.class);
            producer.send("t", List.of("a", 1));
            producer.send("t", "b", 7);
            // A negative max retry is refused with IllegalArgumentException and writes no row;
            // only two rows are found below.
            assertThatThrownBy(() -> producer.send("t", "c", -1)).isInstanceOf(IllegalArgumentException.class);

            // The list is stored as the JSON ["a",1]. The first send takes max_retry 5 from the
            // property and the second keeps its own 7; both start pending with retry_count 0.
            assertThat(jdbc.queryForList("SELECT payload, status, retry_count, max_retry FROM ixbevia_message_queue ORDER BY id"))
                    .containsExactly(Map.of("payload", "[\"a\",1]", "status", 0, "retry_count", 0, "max_retry", 5),
                            Map.of("payload", "\"b\"", "status", 0, "retry_count", 0, "max_retry", 7));
        }
    }

    @Test
    void replayedDeadLetterIsQueuedAgainUnderItsIdAndHandledAndCannotBeReplayedTwice() {
        try (ConfigurableApplicationContext app = start()) {
            JdbcTemplate jdbc = queue(app);
            clean(jdbc);
            RecordingHandler handler = app.getBean(RecordingHandler.class);
            handler.succeed = false;
            // With the handler failing and max retry 1, the first failed attempt already
            // dead-letters the message (status 3).
            app.getBean(MessageProducer.class).send("recorded", "dead", 1);
            awaitStatus(jdbc, "\"dead\"", 3);
            Map<String, Object> deadLetter = jdbc.queryForMap("SELECT id, max_retry FROM ixbevia_dead_letter_queue");
            assertThat(deadLetter).containsEntry("max_retry", 1);
            Long id = (Long) deadLetter.get("id");

            handler.succeed = true;
            DeadLetterHandler deadLetters = app.getBean(DeadLetterHandler.class);
            // Replay queues the message again under the dead letter's id, with its max_retry and
            // with retry_count back at 0, and sets the dead letter's del_flag to 1. The handler,
            // now succeeding, gets the payload a second time.
            deadLetters.replay(id);
            awaitStatus(jdbc, "\"dead\"", 2);
            assertThat(handler.payloads).containsExactly("\"dead\"", "\"dead\"");
            assertThat(jdbc.queryForMap("SELECT id, max_retry FROM ixbevia_message_queue WHERE retry_count = 0")).isEqualTo(deadLetter);
            assertThat(jdbc.queryForObject("SELECT del_flag FROM ixbevia_dead_letter_queue", Integer.class)).isEqualTo(1);

            List<?> before = rows(jdbc);
            // A second replay of the same id and a replay of an unknown id both throw
            // EmptyResultDataAccessException and leave both tables unchanged.
            assertThatThrownBy(() -> deadLetters.replay(id)).isInstanceOf(EmptyResultDataAccessException.class);
            assertThatThrownBy(() -> deadLetters.replay(id + 1)).isInstanceOf(EmptyResultDataAccessException.class);
            assertThat(rows(jdbc)).isEqualTo(before);
        }
    }

    @Test
    void ownPoolWhenEnabledTakesSendConsumeAndReplayOffThePrimaryDatabase() {
        try (ConfigurableApplicationContext main = start("--ixbevia.mysql-mq.enable-consumer=false")) {
            JdbcTemplate primary = queue(main);
            // Creates a second database with copies of both table layouts for the dedicated pool.
            primary.execute("CREATE DATABASE IF NOT EXISTS ixbevia_mq_custom");
            for (String table : List.of("ixbevia_message_queue", "ixbevia_dead_letter_queue")) {
                primary.execute("CREATE TABLE IF NOT EXISTS ixbevia_mq_custom." + table + " LIKE " + table);
            }
            clean(primary);
            try (ConfigurableApplicationContext app = start("--ixbevia.mysql-mq.data-source.enabled=true",
                    "--ixbevia.mysql-mq.data-source.url=jdbc:mariadb://${mq.test.db}/ixbevia_mq_custom",
                    "--ixbevia.mysql-mq.data-source.username=root", "--ixbevia.mysql-mq.data-source.password=",
                    "--ixbevia.mysql-mq.data-source.driver-class-name=org.mariadb.jdbc.Driver")) {
                JdbcTemplate custom = queue(app);
                clean(custom);
                app.getBean(MessageProducer.class).send("recorded", "sent");
                awaitStatus(custom, "\"sent\"", 2);

                // The dead letter takes an id one above the highest queue id, so replay, which
                // reuses the dead letter's id, does not clash with the row already sent.
                custom.update("INSERT INTO ixbevia_dead_letter_queue (id, topic, payload, max_retry, create_time) "
                        + "SELECT MAX(id) + 1, 'unhandled', '\"dead\"', 4, NOW() FROM ixbevia_message_queue");
                Long id = custom.queryForObject("SELECT id FROM ixbevia_dead_letter_queue", Long.class);
                app.getBean(DeadLetterHandler.class).replay(id);
                // The replayed row is pending under the same id, with retry_count 0, the dead
                // letter's max_retry of 4 and a due time no later than now.
                assertThat(custom.queryForMap("SELECT id, status, retry_count, max_retry, next_process_time <= NOW() AS due "
                        + "FROM ixbevia_message_queue WHERE payload = '\"dead\"'"))
                        .isEqualTo(Map.of("id", id, "status", 0, "retry_count", 0, "max_retry", 4, "due", 1));
                // Both primary tables are still empty, so send, consume and replay all ran on the
                // dedicated pool.
                assertThat(rows(primary)).isEqualTo(List.of(List.of(), List.of()));
            }
        }
    }

    @Test
    void startupFailsWithNeitherPrimaryNorOwnDataSource() {
        // Excluding the primary DataSource auto-configuration while the own pool stays off leaves
        // the queue with no DataSource, and context startup fails with this root cause.
        assertThatThrownBy(() -> start("--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration"))
                .hasRootCauseMessage("No primary DataSource found and custom DataSource is not enabled.");
    }

    private static void awaitStatus(JdbcTemplate jdbc, String payload, int status) {
        // Re-runs the query until the row with this payload has the wanted status, and gives up
        // after ten seconds.
        await().atMost(10, SECONDS).until(() -> jdbc.queryForObject(
                "SELECT status FROM ixbevia_message_queue WHERE payload = ?", Integer.class, payload) == status);
    }

    private static List<?> rows(JdbcTemplate jdbc) {
        // Snapshots all rows of both tables so a test can assert that a call changed nothing.
        return List.of(jdbc.queryForList("SELECT * FROM ixbevia_message_queue"),
                jdbc.queryForList("SELECT * FROM ixbevia_dead_letter_queue"));
    }
}
