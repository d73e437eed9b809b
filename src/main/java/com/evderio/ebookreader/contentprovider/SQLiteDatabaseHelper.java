/*
 * Builds CREATE TABLE statements as strings from column descriptions and constraint fragments.
 * Each Column contributes its name, then its type and attribute strings with no separator between
 * them, so every type constant and constraint fragment carries its own leading space.
 * formCreateQuery joins the columns with commas and appends any table-level constraints, and
 * commaSeparated does all list joining. Names and expressions are inserted as given, with no
 * quoting.
 */
package com.evderio.ebookreader.contentprovider;

public class SQLiteDatabaseHelper {
	
	/**
	 * attr holds any concatenation of SqlRowConstraints fragments, e.g. notNull() + unique() gives
	 * " NOT NULL UNIQUE".
	 */
	public static class Column
	{
		public String title;
		public String type;
		public String attr;
		
		public Column(String colTitle, String colType, String colAttr) {
			title = colTitle;
			type = colType;
			attr = colAttr;
		}
		
		public Column(String colTitle, String colType) {
			// An empty attr appends nothing, leaving just the name and type.
			this(colTitle, colType, "");
		}
	}
	
	public static class SqlTableConstraints
	{
		public static String primaryKey(String[] keys) {
			return " PRIMARY KEY (" + commaSeparated(keys) + ")";
		}
		
		public static String unique(String[] cols) {
			return " UNIQUE (" + commaSeparated(cols) + ")";
		}
		
		public static String check(String expr) {
			return " CHECK (" + expr + ")";
		}
		
		public static String foreignKey(String[] cols, String foreignTable, String[] foreignCols) {
			return " FOREIGN KEY (" + commaSeparated(cols) + ") REFERENCES "
					+ foreignTable + " (" + commaSeparated(foreignCols) + ")";
		}
		
		public static String foreignKey(String cols, String foreignTable, String foreignCols) {
			return foreignKey(new String[] {cols}, foreignTable, new String[] {foreignCols});
		}
	}
	
	public static class SqlRowConstraints
	{
		/**
		 * true gives " PRIMARY KEY AUTOINCREMENT"; SQLite accepts AUTOINCREMENT only on an INTEGER
		 * PRIMARY KEY column.
		 */
		public static String primaryKey(boolean autoincrement) {
			return " PRIMARY KEY" + (autoincrement ? " AUTOINCREMENT" : "") ;
		}
		
		public static String notNull() {
			return " NOT NULL";
		}
		
		public static String unique() {
			return " UNIQUE";
		}
		
		public static String check(String expr) {
			return " CHECK (" + expr + ")";
		}
		
		public static String defaultValue(String value) {
			return " DEFAULT " + value;
		}
		
		public static String defaultValue(int value) {
			return " DEFAULT " + String.valueOf(value);
		}
		
		public static String defaultValue(long value) {
			return " DEFAULT " + String.valueOf(value);
		}
		
		public static String references(String foreignTable, String[] foreignCols) {
			return " REFERENCES " + foreignTable + " (" + commaSeparated(foreignCols) + ")";
		}
		
		public static String references(String foreignTable, String foreignCols) {
			return references(foreignTable, new String[] {foreignCols});
		}
	}
	
	public interface SqlTypes
	{
		String TEXT = " TEXT";
		String REAL = " REAL";
		String INTEGER = " INTEGER";
		String BLOB = " BLOB";
	}
	
	/**
	 * For the collections table this yields CREATE TABLE collections (_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT, title TEXT NOT NULL, user_id INTEGER REFERENCES users (_id)). Table
	 * constraints follow the last column after a comma, and only when the array is non-null.
	 */
	public static String formCreateQuery(String tableName, Column[] cols, String[] constraints)
	{
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(tableName);
		sb.append(" (");
    	
    	// Puts ", " before every column except the first.
    	boolean justSeparated = true;
		for (Column val : cols) {
			if(!justSeparated) sb.append(", ");
			else justSeparated = false;
			sb.append(val.title);
			sb.append(val.type);
			sb.append(val.attr);
		}
		
		if(constraints != null) {
			sb.append(", ");
			sb.append(commaSeparated(constraints));
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	public static String formCreateQuery(String tableName, Column[] cols) {
		return formCreateQuery(tableName, cols, null);
	}
	
	/**
	 * An empty array gives an empty string; {"book_id", "collection_id"} gives "book_id,
	 * collection_id".
	 */
	public static String commaSeparated(String[] list)
	{   
	    StringBuilder sb = new StringBuilder();
	    boolean justSeparated = true;
	    for (String val : list) {
	        if(!justSeparated) sb.append(", ");
	        else justSeparated = false;
	        
	        sb.append(val);
	    }
	    return sb.toString();
	}
}
