/*
 * An event carrying whether a migration happened; the flag is set at construction and can be
 * changed.
 */
package com.br.tallania.events;

public class MigrateEvent {

    public MigrateEvent(boolean migrated) {
        this.migrated = migrated;
    }

    private boolean migrated;


    public boolean isMigrated() {
        return migrated;
    }

    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }
}
