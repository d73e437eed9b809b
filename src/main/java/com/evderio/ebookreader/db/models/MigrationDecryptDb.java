/*
 * Migration type in the models package with no members of its own.
 */
package com.evderio.ebookreader.db.models;

import com.evderio.ebookreader.db.Migration;

public class MigrationDecryptDb implements Migration {
}
