package com.dratetro.app.android.dratetro.base.persistence.database;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a database table.
 */
public abstract class Table {

    protected static final String CON_TEXT_NOT_NULL = "TEXT NOT NULL";

    public static final String CREATE = "CREATE TABLE IF NOT EXISTS";

    private final List<Trigger> triggerList = new LinkedList<>();

    public abstract String tableName();

    /**
     * You must provide a List with objects of all the columns to constraint!
     *
     * @return A column constraint list
     * @see ColumnConstraint
     */
    protected List<ColumnConstraint> columnConstraints() {
        // By default a table has no constraints.
        return new LinkedList<>();
    }

    /**
     * Convenience method to write columns with SQL-Type mapping in a map. The key is the column
     * name. The value is the SQL-Type.
     *
     * @return columns
     */
    protected LinkedHashMap<String, String> columns() {
        // Subclasses extend this map. LinkedHashMap keeps insertion order, so id is the first
        // column in the CREATE statement.
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put("id", "INTEGER PRIMARY KEY");
        return columns;
    }

    /**
     * Creates SQL statement.
     *
     * @return CREATE statement
     */
    public String create() {
        // The parts come in this order: columns, constraints, then foreign keys. Example: CREATE
        // TABLE IF NOT EXISTS `t` (`id` INTEGER PRIMARY KEY, UNIQUE (a) ON CONFLICT REPLACE,
        // FOREIGN KEY (x) REFERENCES o(y)).
        StringBuilder sql = new StringBuilder(CREATE);
        sql.append(" `").append(tableName()).append("` (");
        Map<String, String> columns = Maps.transformEntries(columns(), (key, value) -> '`' + key + "` " + value);
        if (!columns.isEmpty()) Joiner.on(", ").skipNulls().appendTo(sql, columns.values());
        // columnConstraints is called twice, so it must return the same content each time.
        if (!columnConstraints().isEmpty()) {
            sql.append(", ");
            Joiner.on(", ").skipNulls().appendTo(sql, columnConstraints());
        }
        // Foreign key columns and targets are inserted as given, without backquotes.
        Map<String, String> keys = Maps.transformEntries(this.foreignKeys(), (key, value) -> "FOREIGN KEY (" + key + ") REFERENCES " + value);
        if (!keys.isEmpty()) {
            sql.append(", ");
            Joiner.on(", ").skipNulls().appendTo(sql, keys.values());
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Returns the foreign key mappings of this table.
     *
     * @return The list of foreign key mappings like <pre>{@code ImmutableMap.<String, String>
     * {put("field", "OtherTable(otherField, other2)")}}</pre>.
     * Each mapping belongs to one foreign key. So this is a map of pairs.
     */
    protected Map<String, String> foreignKeys() {
        return new HashMap<>();
    }

    public List<Trigger> triggers() {
        // Returns the live list; callers add triggers to it directly.
        return triggerList;
    }
}
