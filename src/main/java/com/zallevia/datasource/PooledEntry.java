/*
 * One pooled physical connection with its credentials, availability state and last-release time.
 */
package com.zallevia.datasource;

class PooledEntry {
    BasePooledConnection pooledConnection;
    int                  state;
    String               user;
    String               password;
    /**
     * Epoch millis, set at creation and on return, used for idle expiry.
     */
    long                 lastUsedTime;

    PooledEntry(BasePooledConnection pc ) {
        pooledConnection = pc;
    }
}
