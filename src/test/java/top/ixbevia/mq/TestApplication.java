/*
 * Starts a fresh application context from the given arguments and gives the tests shared helpers:
 * the starter's queue JdbcTemplate, fetched by its bean name, and a wipe of both queue tables. It
 * also registers one annotated handler for the topic recorded and one plain handler, so the tests
 * can check that only annotated handlers get registered.
 */
package top.ixbevia.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

import top.ixbevia.mq.annotation.MessageListener;
import top.ixbevia.mq.core.MessageHandler;

/**
 * The host the tests start: the starter comes in through auto-configuration alone, with the
 * settings in application.properties and the command-line arguments given to start.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
    static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(TestApplication.class).run(args);
    }

    static JdbcTemplate queue(ConfigurableApplicationContext app) {
        return app.getBean("mysqlMqJdbcTemplate", JdbcTemplate.class);
    }

    static void clean(JdbcTemplate jdbc) {
        // Deletes every row so each test starts empty, since the tables keep their contents across
        // contexts.
        jdbc.update("DELETE FROM ixbevia_message_queue");
        jdbc.update("DELETE FROM ixbevia_dead_letter_queue");
    }

    @Bean
    public RecordingHandler recordingHandler() {
        return new RecordingHandler();
    }

    @Bean
    public PlainHandler plainHandler() {
        return new PlainHandler();
    }

    /** Records every payload it gets and answers succeed. */
    @MessageListener(topic = "recorded")
    public static class RecordingHandler implements MessageHandler {
        /**
         * The scheduled consumer writes these fields on its own thread while the test thread reads
         * or sets them, hence the concurrent list and the volatile flag.
         */
        final List<String> payloads = new CopyOnWriteArrayList<>();
        volatile boolean succeed = true;

        @Override
        public boolean process(String payload) {
            payloads.add(payload);
            return succeed;
        }
    }

    /** A handler without @MessageListener. */
    public static class PlainHandler implements MessageHandler {
        @Override
        public boolean process(String payload) {
            return true;
        }
    }
}
