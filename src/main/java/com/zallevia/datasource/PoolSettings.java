/*
 * Mutable pool configuration; ConnectionPool reads these fields directly and may rewrite some of
 * them.
 */
package com.zallevia.datasource;

public class PoolSettings {


    public int initialPoolSize;
    /**
     * Zero or less means no limit.
     */
    public int maxPoolSize;
    public int minPoolSize;
    public int maxIdleTime;
    public int managementCycleTime;
    public String validationQuery;
    public String user;
    public String password;


}
