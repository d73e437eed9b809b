/*
 * Builds SQLite SQL text and ContentValues from small helpers and runs DDL against a SQLCipher
 * database. The column, constraint, join and QuerySelect helpers only concatenate strings, so
 * every name and fragment is inserted verbatim. The pieces rely on leading spaces, because column
 * types and constraints are appended straight after the column name. Execute methods such as
 * createTable and addColumn build the text with the matching *Sql method and pass it to execSQL.
 * tableExists and isFieldExist query the schema with bound arguments. Selections use '?'
 * placeholders whose values come from idArgs or the caller's own arrays.
 */
package com.evderio.ebookreader.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evderio.ebookreader.utils.cpao.IterableCursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class UtilsDb {

	// SQL constraint building

	private static final String idSelection = toEqualsSelection("_id");

    /**
     * Projection holding only _id, used to read back row ids after an update.
     */
    public static final String[] idColumns = stringArray("_id");

	public static String getIdSelection() {
		return idSelection;
	}

	public static String idSelection() {
		return idSelection;
	}

	public static String columnSelection(String column) {
		return toEqualsSelection(column);
	}

	public static String toEqualsSelection(String column) {
		// Example: toEqualsSelection("_id") gives "_id=?", the shape getIdSelection returns; the
		// value is bound separately, for instance through idArgs.
		return column + "=?";
	}

	/**
	 * Describes one column for CREATE TABLE and ALTER TABLE; name, type and constraint are joined
	 * with no separator, so type and constraint must begin with a space, e.g. ("title", " TEXT", "
	 * NOT NULL").
	 */
	public static class Column {

		public String name;
		public String type;
		public String constraint;

		public Column(String name, String type, String constraint) {
			this.name = name;
			this.type = type;
			this.constraint = constraint;
		}

		/**
		 * A call with exactly one constraint string binds to the single-String constructor above,
		 * since Java prefers a non-varargs match.
		 */
		public Column(String name, String type, String ...constraints) {
            this(name, type, UtilsString.concat(constraints));
        }

		public Column(String name, String type) {
			// Empty constraint so the concatenation adds nothing after the type.
			this(name, type, "");
		}
	}

	public static void addColumn(SQLiteDatabase database, String table, Column column) {
		database.execSQL(alterTableAddColumnSql(table, column));
	}

	public static Column newColumn(String name, String type) {
		return new Column(name, type);
	}

	public static Column newColumnWithConstraint(String name, String type, String constraint) {
		return new Column(name, type, constraint);
	}

	public static Column newColumnWithConstraints(String name, String type, String ...constraints) {
		return new Column(name, type, constraints);
	}

	public static Column column(String name, String type, String ...constraints) {
		return new Column(name, type, constraints);
	}

	public static Column constrainedColumn(String name, String type, String constraint) {
		return new Column(name, type, constraint);
	}

	public static String aliasColumn(String column, String alias) {
		return columnAlias(column, alias);
	}

	public static String columnAlias(String column, String alias) {
		return UtilsString.format("%s AS %s", column, alias);
	}

	public static class ColumnOrder {

		public String column;
		public Order order;

		@Override
		public String toString() {
			// Example: column "title" with Order.DESC renders "title DESC"; order must be set
			// before calling.
			return UtilsString.format("%s %s", column, order.name());
		}
	}

	public enum Order {
		ASC,
		DESC
	}

	public enum SqlForeignKeyResolution {
		/**
		 * sqlName holds the SQL spelling, which differs from name() where the keyword contains a
		 * space.
		 */
		NO_ACTION("NO ACTION"),
		RESTRICT("RESTRICT"),
		SET_NULL("SET NULL"),
		SET_DEFAULT("SET DEFAULT"),
		CASCADE("CASCADE");

		public final String sqlName;

		SqlForeignKeyResolution(String sqlName) {
			this.sqlName = sqlName;
		}
	}

	public enum SqlOnConflict {
		ROLLBACK,
		ABORT,
		FAIL,
		IGNORE,
		REPLACE;

		/**
		 * These keywords are single words, so the enum name is already the SQL spelling.
		 */
		public final String sqlName = name();
	}

	public interface SqlTypes {}

	public static class SqlTable {

        public enum Join {
            INNER,
            LEFT,
            RIGHT,
            OUTER
        }

		public static String joinOn(Join join, String table, String localColumn, String foreignTable, String foreignColumn) {
			return joinAliasOn(join, table, table, localColumn, foreignTable, foreignColumn);
		}
		public static String joinAliasOn(Join join, String table, String alias, String localColumn, String foreignTable, String foreignColumn) {
			// Example: joinOn(LEFT, "authors", "_id", "books", "author_id") gives " LEFT JOIN
			// authors ON authors._id=books.author_id"; the alias only qualifies localColumn and is
			// not declared after the table name.
			return UtilsString.format(" %s JOIN %s ON %s.%s=%s.%s",
                    join.name(),
					table,
					alias,
					localColumn,
					foreignTable,
					foreignColumn);
		}
	}

	public static class SqlFunctions {
        public static String count(String column) {
            return UtilsString.format("count(%s)", column);
        }
    }

	public static class SqlTableConstraints {

        public static String primaryKey(String ...columns) {
            // Table-level constraint listed after the columns, with the names joined by
            // UtilsString.join on ',' for a composite key.
            return " PRIMARY KEY (" + UtilsString.join(columns, ',') + ")";
        }
    }

	public static class SqlConstraints {

		public static String notNull() {
			return " NOT NULL";
		}

		public static String primaryKeyAutoIncrement() {
			return primaryKey(true);
		}

		public static String primaryKey() {
			return primaryKey(false);
		}

		public static String primaryKey(boolean autoincrement) {
			// Example: primaryKey(true) gives " PRIMARY KEY AUTOINCREMENT", primaryKey(false)
			// gives " PRIMARY KEY".
			return " PRIMARY KEY" + (autoincrement ? " AUTOINCREMENT" : "");
		}

		public static String references(SqlForeignKeyResolution onUpdateResolution, SqlForeignKeyResolution onDeleteResolution,
                                        String foreignTable, String ...foreignColumn) {
			StringBuilder builder = new StringBuilder(" REFERENCES ");
			builder.append(foreignTable);
			builder.append(" (");
			builder.append(UtilsString.join(foreignColumn, ','));
			builder.append(")");
			// Each ON clause is written only when its resolution is non-null; e.g.
			// references(null, CASCADE, "books", "_id") gives " REFERENCES books (_id) ON DELETE
			// CASCADE".
			if (onUpdateResolution != null) {
				builder.append(" ON UPDATE ");
				builder.append(onUpdateResolution.sqlName);
			}
			if (onDeleteResolution != null) {
				builder.append(" ON DELETE ");
				builder.append(onDeleteResolution.sqlName);
			}
			return builder.toString();
		}

		public static String referencesId(SqlForeignKeyResolution onDeleteResolution, String foreignTable) {
			// The single resolution is applied to both ON UPDATE and ON DELETE, targeting the
			// foreign table's _id.
			return referencesWithResolution(onDeleteResolution, foreignTable, "_id");
		}

        public static String referencesWithResolution(SqlForeignKeyResolution resolution, String foreignTable, String ...columns) {
            return references(resolution, resolution, foreignTable, columns);
        }

        public static String referencesNoAction(String foreignTable, String ...columns) {
            return references(null, null, foreignTable, columns);
        }

        public static String unique() {
			return " UNIQUE";
		}

		public static String defaultText(String defaultValue) {
            // The value is inserted raw, so a text default needs its own SQL quotes, e.g.
            // defaultText("'none'").
            return " DEFAULT " + defaultValue;
        }

        public static String defaultInt(int defaultValue) {
            return " DEFAULT " + String.valueOf(defaultValue);
        }

        public static String defaultLong(long defaultValue) {
            return " DEFAULT " + String.valueOf(defaultValue);
        }
	}

	// SQL DDL generation
	public static Column[] columns(Column ...columns) {
		return columns;
	}

    public static String[] stringArray(String ...names) {
		return names;
	}

	public static void createIndex(SQLiteDatabase database, String indexName, boolean isUnique, String tableName, String... columnNames) {
		database.execSQL(createIndexSql(indexName, isUnique, tableName, columnNames, null));
	}

	public static void createTable(SQLiteDatabase database, String tableName, Column ...columns) {
		database.execSQL(createTableSql(tableName, columns));
	}

	public static void createTableIfNotExist(SQLiteDatabase database, String tableName, Column ...columns) {
		database.execSQL(buildCreateTableSql(tableName, columns, null, true));
	}

	public static void createTableWithConstraints(SQLiteDatabase database, String tableName, Column[] columns, String[] constraints) {
		database.execSQL(createTableWithConstraintsSql(tableName, columns, constraints));
	}

	public static void createView(SQLiteDatabase database, String viewName, QuerySelect query) {
		database.execSQL(createViewSql(viewName, query));
	}

	public static void createViewIfNotExists(SQLiteDatabase database, String viewName, QuerySelect query) {
		database.execSQL(createViewIfNotExistsSql(viewName, query));
	}

	public static void dropView(SQLiteDatabase database, String viewName) {
		database.execSQL(dropViewSql(viewName));
	}

	public static String placeholders(int size) {
		StringBuilder builder = new StringBuilder();
        if (size < 1) {
            return "";
        }
		// Example: size 3 appends "?, " twice and a final "?", giving "?, ?, ?"; sizes below 1
		// give an empty string.
		for (int i = 0; i < size - 1; i ++) {
			builder.append("?, ");
		}
		return builder.append("?").toString();
	}

    public static boolean tableExists(SQLiteDatabase database, String table) {
        // Table name and type are bound arguments; the cursor is closed before returning, and a
        // null cursor counts as absent.
        Cursor cursor = database.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = ? AND type = ?", new String[]{table, "table"});
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

	/**
	 * True when the table has a column of that name; both names are bound arguments.
	 */
	public static boolean isFieldExist(SQLiteDatabase database, String table, String column) {
		return IterableCursor.wrap(database.rawQuery("SELECT name FROM pragma_table_info(?) WHERE name = ?", new String[]{table, column})).hasRows();
	}

	// SQL DDL generation, data in, data out
	public static String alterTableAddColumnSql(String tableName, Column column) {
		// Example: table books with Column("rating", " INTEGER", " DEFAULT 0") gives "ALTER TABLE
		// books ADD COLUMN rating INTEGER DEFAULT 0".
		return "ALTER TABLE " + tableName + " ADD COLUMN " + column.name + column.type + column.constraint;
	}

	public static String createIndexSql(String indexName, boolean isUnique, String tableName, String[] columnNames, String filterClause) {
		StringBuilder sql = new StringBuilder("CREATE ");
		if (isUnique) {
			sql.append("UNIQUE ");
		}
		sql.append("INDEX ").append(indexName).append(" ON ").append(tableName).append(" (");
		boolean first = true;
		// Comma-separates the columns without a trailing comma; a non-null filter clause turns it
		// into a partial index.
		for (String column : columnNames) {
			if (first) {
				first = false;
			} else {
				sql.append(", ");
			}
			sql.append(column);
		}
		sql.append(")");
		if (filterClause != null) {
			sql.append(" WHERE ");
			sql.append(filterClause);
		}
		return sql.toString();
	}

	public static String createTableSql(String tableName, Column ...columns) {
		return createTableWithConstraintsSql(tableName, columns, null);
	}

	public static String createTableWithConstraintsSql(String tableName, Column[] columns, String[] constraints) {
        return buildCreateTableSql(tableName, columns, constraints, false);
    }

    public static String buildCreateTableSql(String tableName, Column[] columns, String[] constraints, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        if (ifNotExists) {
            // The doubled space this creates after TABLE is harmless to SQLite.
            sql.append(" IF NOT EXISTS ");
        }
        sql.append(tableName).append(" (");
        boolean firstColumn = true;
        for (Column column : columns) {
            if (firstColumn) {
                firstColumn = false;
            } else {
                sql.append(", ");
            }
            // Example: table books with Column("_id", " INTEGER", " PRIMARY KEY") and
            // Column("title", " TEXT") gives "CREATE TABLE books (_id INTEGER PRIMARY KEY, title
            // TEXT)".
            sql.append(column.name).append(column.type).append(column.constraint);
        }
        if (constraints != null) {
            // Table constraints follow the last column after a comma.
            sql.append(", ");
            sql.append(UtilsString.join(constraints, ','));
        }
        sql.append(")");
        SLogBase.rootLog.verboseFormat("SQL", sql.toString());
        return sql.toString();
    }

	public static String createViewSql(String viewName, QuerySelect query) {
		// The view body is the query's toSql() text, e.g. "CREATE VIEW v AS SELECT * FROM books".
		return "CREATE VIEW " + viewName + " AS " + query.toSql();
	}

	public static String createViewIfNotExistsSql(String viewName, QuerySelect query) {
		return "CREATE VIEW if not exists "+ viewName + " AS " + query.toSql();
	}

	public static String dropViewSql(String viewName) {
		return "DROP VIEW if exists " + viewName;
	}

	// Data query
	public static QuerySelect select(String ...columns) {
		return new QuerySelect(columns);
	}

	public static class QuerySelect {

		private String columns = "*";
		private String where;
		private String orderBy;
		private String table;
		private String groupBy;
		private String havingClause;
		private Integer limit;
		private Integer offset;

		public QuerySelect() {
		}

		public QuerySelect(String ...columns) {
			// An empty varargs call keeps the default "*"; otherwise the names are joined by
			// UtilsString.join on ','.
			if (columns.length > 0) {
				this.columns = UtilsString.join(columns, ',');
			}
		}

		public String toSql() {
			// Clauses are written in SQLite's required order: WHERE, GROUP BY with HAVING, ORDER
			// BY, then LIMIT with OFFSET; empty or null parts are left out.
			StringBuilder sb = new StringBuilder("SELECT ");
			sb.append(columns)
					.append(" FROM ")
					.append(table);
			if (!TextUtils.isEmpty(where)) {
				sb.append(" WHERE ").append(where);
			}
			// HAVING filters groups, so it is written only together with GROUP BY.
			if (!TextUtils.isEmpty(groupBy)) {
				sb.append(" GROUP BY ").append(groupBy);
				if (!TextUtils.isEmpty(havingClause)) {
					sb.append(" HAVING ").append(havingClause);
				}
			}
			if (!TextUtils.isEmpty(orderBy)) {
				sb.append(" ORDER BY ").append(orderBy);
			}
			if (limit != null) {
				sb.append(" LIMIT ").append(limit);
				// OFFSET is written only after LIMIT, the only place SQLite accepts it.
				if (offset != null) {
					sb.append(" OFFSET ").append(offset);
				}
			}
			SLogBase.rootLog.verboseFormat("SQL", sb.toString());
			return sb.toString();
		}

		public QuerySelect from(String from) {
			table = from;
			return this;
		}

		public QuerySelect groupBy(String columns) {
			groupBy = columns;
			return this;
		}

		public QuerySelect having(String having) {
			havingClause = having;
			return this;
		}
	}

	// Data storing
	public static ContentValuesBuilder contentValues() {
		return new ContentValuesBuilder();
	}

	public static class ContentValuesBuilder {

		/**
		 * build returns this same instance, so puts after build still change it.
		 */
		private ContentValues values = new ContentValues();

		public ContentValuesBuilder putBoolean(String key, Boolean value) {
			// ContentValues.put with a null value stores SQL NULL for the key.
			this.values.put(key, value);
			return this;
		}
		public ContentValuesBuilder putInt(String key, Integer value) {
			this.values.put(key, value);
			return this;
		}
		public ContentValuesBuilder putLong(String key, Long value) {
			this.values.put(key, value);
			return this;
		}
		public ContentValuesBuilder putString(String key, String value) {
			this.values.put(key, value);
			return this;
		}
		public ContentValues build() {
			return values;
		}
		private ContentValuesBuilder() {}
	}

	public static String[] idArgs(long id) {
		// Example: idArgs(42) gives {"42"}, matching the single ? in the id selection.
		return new String[] {String.valueOf(id)};
	}

	public static String[] selectionArgs(long id) {
		return idArgs(id);
	}

	public static ContentValuesBuilder valuesBuilder() {
		return contentValues();
	}

    private UtilsDb() {

    }


}
