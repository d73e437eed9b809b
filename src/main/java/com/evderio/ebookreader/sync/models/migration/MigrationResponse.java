/*
 * Holds whether a migration reply reported success; the flag is false until set.
 */
package com.evderio.ebookreader.sync.models.migration;

public class MigrationResponse {
    private boolean migrated;

    public boolean isMigrated() {
        return migrated;
    }

    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }
}
