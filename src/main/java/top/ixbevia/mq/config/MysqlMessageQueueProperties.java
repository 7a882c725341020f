/*
 * Holds the queue settings that Spring Boot binds from ixbevia.mysql-mq.*: the retry limit, the
 * polling interval and an optional dedicated connection pool. Each value has a plain getter and
 * setter, and the nested data-source.* keys reach the DataSourceConfig instance through
 * getDataSource.
 */
package top.ixbevia.mq.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from ixbevia.mysql-mq.*. The bean is named mysqlMessageQueueProperties, which the
 * consumer's @Scheduled expression looks up.
 */
@ConfigurationProperties(prefix = "ixbevia.mysql-mq")
public class MysqlMessageQueueProperties {
    /**
     * Default retry limit of 3. The tests show that a send without its own limit stores this value
     * as the row's max_retry, for example 5 when max-retry=5 is set.
     */
    private int maxRetry = 3;
    private long pollingIntervalMs = 1000;
    /**
     * Final and without a setter, so Spring Boot binds the nested data-source.* keys onto this one
     * instance through its getter instead of replacing it.
     */
    private final DataSourceConfig dataSource = new DataSourceConfig();

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }

    public DataSourceConfig getDataSource() {
        return dataSource;
    }

    /**
     * ixbevia.mysql-mq.data-source.*: when enabled, the queue gets its own connection pool.
     */
    public static class DataSourceConfig {
        /**
         * Defaults to false. The tests show that while it is off the queue uses the primary
         * DataSource, and startup fails when there is none.
         */
        private boolean enabled;
        private String url;
        private String username;
        private String password;
        private String driverClassName;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDriverClassName() {
            return driverClassName;
        }

        public void setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
        }
    }
}
