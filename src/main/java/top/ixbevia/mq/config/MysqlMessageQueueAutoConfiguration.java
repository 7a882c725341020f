/*
 * Wires the MySQL-backed queue into Spring. It builds a JDBC template over either a dedicated
 * Hikari pool or the application's DataSource. On that template it builds the producer, the
 * dead-letter handler, the handler registrar and, when enabled, the polling consumer. Scheduling
 * is turned on here so the consumer's @Scheduled poll runs. The registrar gathers handler beans as
 * they initialize, and the consumer copies its map when it is built.
 */
package top.ixbevia.mq.config;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PreDestroy;
import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

import top.ixbevia.mq.core.DeadLetterHandler;
import top.ixbevia.mq.core.DefaultMessageProducer;
import top.ixbevia.mq.core.MessageConsumerScheduler;
import top.ixbevia.mq.core.MessageHandlerRegistrar;
import top.ixbevia.mq.core.MessageProducer;

@Configuration
@ConditionalOnClass(DataSource.class)
@EnableScheduling
public class MysqlMessageQueueAutoConfiguration {

    /**
     * Read by the template bean for its data source settings.
     */
    private final MysqlMessageQueueProperties properties;
    /**
     * Set only when the custom pool is built, so the shutdown hook closes just a pool this class
     * opened.
     */
    private HikariDataSource customDs;

    public MysqlMessageQueueAutoConfiguration(MysqlMessageQueueProperties properties) {
        this.properties = properties;
    }

    /**
     * Static so the constructor above can take it. Named as the consumer's @Scheduled expression
     * reads it.
     */
    @Bean
    public static MysqlMessageQueueProperties mysqlMessageQueueProperties() {
        return new MysqlMessageQueueProperties();
    }

    /**
     * With the custom data source enabled, a new Hikari pool is built from its url, credentials
     * and driver, and closed with the context. Otherwise the primary DataSource is reused and
     * must exist.
     */
    @Bean
    @ConditionalOnMissingBean(name = "mysqlMqJdbcTemplate")
    public JdbcTemplate mysqlMqJdbcTemplate(ObjectProvider<DataSource> mainDataSourceProvider,
                                            ObjectProvider<DataSourceProperties> dataSourcePropertiesProvider) {
        MysqlMessageQueueProperties.DataSourceConfig dsConfig = properties.getDataSource();
        DataSource ds;
        if (dsConfig.isEnabled()) {
            customDs = new HikariDataSource();
            customDs.setJdbcUrl(dsConfig.getUrl());
            customDs.setUsername(dsConfig.getUsername());
            customDs.setPassword(dsConfig.getPassword());
            customDs.setDriverClassName(dsConfig.getDriverClassName());
            ds = customDs;
        } else {
            ds = mainDataSourceProvider.getIfAvailable();
            if (ds == null) {
                throw new IllegalStateException("No primary DataSource found and custom DataSource is not enabled.");
            }
        }
        return new JdbcTemplate(ds);
    }

    /**
     * The reused primary DataSource is never closed here.
     */
    @PreDestroy
    public void closeCustomDataSource() {
        if (customDs != null) {
            customDs.close();
        }
    }

    @Bean
    public MessageProducer messageProducer(@Qualifier("mysqlMqJdbcTemplate") JdbcTemplate mysqlMqJdbcTemplate, MysqlMessageQueueProperties properties) {
        // The configured max retry becomes the default for sends that give none.
        return new DefaultMessageProducer(mysqlMqJdbcTemplate, properties.getMaxRetry());
    }

    @Bean
    public DeadLetterHandler deadLetterHandler() {
        return new DeadLetterHandler();
    }

    /**
     * Static because it is a BeanPostProcessor: Spring can create it early without first creating
     * this configuration class, so it sees handler beans as they initialize.
     */
    @Bean
    public static MessageHandlerRegistrar messageHandlerRegistrar() {
        return new MessageHandlerRegistrar();
    }

    /**
     * Without ixbevia.mysql-mq.enable-consumer=true no scheduler exists, so an instance can send
     * and replay messages without consuming any.
     */
    @Bean
    @ConditionalOnProperty(prefix = "ixbevia.mysql-mq", name = "enable-consumer", havingValue = "true")
    public MessageConsumerScheduler messageConsumerScheduler(@Qualifier("mysqlMqJdbcTemplate") JdbcTemplate mysqlMqJdbcTemplate,
                                                             MessageHandlerRegistrar registrar,
                                                             MysqlMessageQueueProperties properties) {
        // The scheduler takes a copy of the registrar's map as it stands when this bean is
        // created.
        return new MessageConsumerScheduler(mysqlMqJdbcTemplate,
                registrar.getHandlers(),
                properties.getPollingIntervalMs(),
                properties.getMaxRetry());
    }
}
