package top.ixbevia.mq.example;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import top.ixbevia.mq.annotation.MessageListener;
import top.ixbevia.mq.core.MessageHandler;
import top.ixbevia.mq.core.MessageProducer;

/**
 * The example host: it loads the starter through auto-configuration with the settings in
 * src/test/resources/application.properties, sends its program arguments to the topic "example"
 * and prints what that topic's handler receives. Start it with
 * mvn spring-boot:test-run -Dspring-boot.run.arguments="hello world" and stop it with Ctrl-C.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public PrintingHandler printingHandler() {
        return new PrintingHandler();
    }

    @Bean
    public CommandLineRunner sendArguments(MessageProducer producer) {
        return args -> {
            for (String arg : args) {
                producer.send("example", arg);
            }
        };
    }

    @MessageListener(topic = "example")
    public static class PrintingHandler implements MessageHandler {
        @Override
        public boolean process(String payload) {
            System.out.println("Received: " + payload);
            return true;
        }
    }
}
