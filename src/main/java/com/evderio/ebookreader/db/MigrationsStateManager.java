/*
 * Tracks each named migration's state in preferences as a lower-case string, through a lazily
 * created singleton. Reads also carry over the older done flag: getState rewrites any migration
 * marked done to COMPLETED before parsing, and markCompleted writes both stores so they agree.
 */
package com.evderio.ebookreader.db;

import com.evderio.ebookreader.EbookReaderPrefs;

import java.util.Locale;

public class MigrationsStateManager {

	private static MigrationsStateManager instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MigrationsStateManager getInstance() {
		if (instance == null) {
			instance = new MigrationsStateManager();
		}

		return instance;
	}

	private MigrationsStateManager() {}

	/**
	 * Uses the name returned by MigrationChangeDBPassword.getName. FAILED counts as present just
	 * as COMPLETED does.
	 */
	public boolean hasPasswordMigration() {
		return getInstance().getState("migrate_password_v2") != MigrationState.EMPTY;
	}

	public MigrationState getState(String migrationName) {
		if (EbookReaderPrefs.General.isMigrationDone(migrationName)) {
			setState(migrationName, MigrationState.COMPLETED);
		}

		return MigrationState.fromString(EbookReaderPrefs.Migration.getState(migrationName));
	}

	public boolean isCompleted(String migrationName) {
		MigrationState state = getState(migrationName);

		return state == MigrationState.COMPLETED;
	}

	public void markCompleted(String migrationName) {
		EbookReaderPrefs.General.markMigrationDone(migrationName);
		setState(migrationName, MigrationState.COMPLETED);
	}

	public void setState(String migrationName, MigrationState state) {
		EbookReaderPrefs.Migration.setState(migrationName, state.getValue());
	}

	public enum MigrationState {
		EMPTY,
		FAILED,
		COMPLETED
		;

		public String getValue() {
			// A fixed locale keeps stored values such as completed independent of the device
			// language.
			return this.name().toLowerCase(Locale.ENGLISH);
		}

		/**
		 * Matches case-insensitively, so COMPLETED and Completed both parse; null or an unknown
		 * string yields EMPTY.
		 */
		public static MigrationState fromString(String name) {
			if (name == null) return EMPTY;

			for (MigrationState state : values()) {
				if (state.getValue().equalsIgnoreCase(name)) {
					return state;
				}
			}

			return EMPTY;
		}
	}

}
