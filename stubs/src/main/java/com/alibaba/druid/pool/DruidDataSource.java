/*
 * Stand-in for the Druid connection pool, whose artifact is not used here: the setters that the
 * connectors call, mapped onto a HikariCP pool, which does the pooling.
 */
package com.alibaba.druid.pool;

import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.TimeUnit;

/** A pooled data source with the settings the connectors use. */
public class DruidDataSource extends HikariDataSource {

    public void setUrl(String url) {
        setJdbcUrl(url);
    }

    public void setMaxActive(int maxActive) {
        setMaximumPoolSize(maxActive);
    }

    /** HikariCP opens connections on demand; the minimum idle count keeps them. */
    public void setInitialSize(int initialSize) {}

    public void setMaxWait(long maxWaitMillis) {
        setConnectionTimeout(maxWaitMillis);
    }

    public void setMinIdle(int minIdle) {
        setMinimumIdle(minIdle);
    }

    /** HikariCP tests every connection before it hands it out. */
    public void setTestWhileIdle(boolean testWhileIdle) {}

    /** HikariCP cannot reclaim a connection a user holds: it only reports it as leaked. */
    public void setRemoveAbandoned(boolean removeAbandoned) {}

    public void setRemoveAbandonedTimeout(int removeAbandonedTimeoutSeconds) {
        setLeakDetectionThreshold(TimeUnit.SECONDS.toMillis(removeAbandonedTimeoutSeconds));
    }

    public void setKeepAlive(boolean keepAlive) {
        setKeepaliveTime(keepAlive ? TimeUnit.MINUTES.toMillis(2) : 0);
    }
}
