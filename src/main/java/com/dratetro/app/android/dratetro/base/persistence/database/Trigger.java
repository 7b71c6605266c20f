package com.dratetro.app.android.dratetro.base.persistence.database;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Definition of database triggers.
 */
public class Trigger {

    private final String column;
    private final Event event;
    private final String tableName;
    private final String triggerName;
    private final Time time;
    private List<String> statements = new LinkedList<>();

    /**
     * Only subclasses can pass a column.
     */
    protected Trigger(String tableName, String triggerName, String column, Time time, Event event) {
        this.tableName = tableName;
        this.triggerName = triggerName;
        this.column = column;
        this.time = time;
        this.event = event;
    }

    /**
     * Create a trigger without 'OF column'.
     *
     * @param tableName   Name of the associated Table
     * @param triggerName Name of the trigger
     * @param time        BEFORE, AFTER, INSTEAD OF
     * @param event       DELETE, INSERT, UPDATE
     */
    public Trigger(String tableName, String triggerName, Time time, Event event) {
        // Column is null, so toString never adds a column.
        this.tableName = tableName;
        this.triggerName = triggerName;
        this.column = null;
        this.time = time;
        this.event = event;
    }

    protected static String getCreate() {
        return "CREATE TRIGGER IF NOT EXISTS";
    }

    protected String getColumn() {
        return column;
    }

    protected Event getEvent() {
        return event;
    }

    protected String getName() {
        return triggerName;
    }

    protected List<String> getStatements() {
        return statements;
    }

    protected String getTable() {
        return tableName;
    }

    protected Time getTime() {
        return time;
    }

    /**
     * Add a statement.
     *
     * @param statement the SQL statement to add
     */
    public void setStatement(String statement) {
        statements.add(statement);
    }

    protected void setStatements(List<String> statements) {
        // Keeps the caller's list itself, so later changes to that list show up in toString.
        this.statements = statements;
    }

    /**
     * Add multiple statements.
     *
     * @param statements the SQL statements to add
     */
    protected void setStatements(String... statements) {
        for (String statement : statements)
            setStatement(statement);
    }

    /**
     * Returns a statement for creating this Trigger.
     *
     * @return Create statement
     */
    @Override
    public String toString() {
        // Example: CREATE TRIGGER IF NOT EXISTS tr AFTER INSERT ON tbl FOR EACH ROW BEGIN s1;s2;
        // END;
        String create = Trigger.getCreate() + " " + triggerName + " " + time + " ";
        // The column is only used with UPDATE_ON.
        if (event.equals(Event.UPDATE_ON) && column != null)
            create += "UPDATE OF " + column;
        else
            create += event;
        create += " ON " + tableName + " FOR EACH ROW BEGIN ";
        // Statements are joined with no separator, so each one must end with its own semicolon.
        for (String str : statements)
            create += str;
        create += " END;";
        return create;
    }

    /**
     * Time to execute the given trigger.
     */
    public enum Time {
        AFTER, BEFORE, INSTEAD_OF;

        @Override
        public String toString() {
            // Underscores become spaces, so INSTEAD_OF renders as the SQL keyword "INSTEAD OF".
            return this.name().replace('_', ' ');
        }
    }

    /**
     * Event to trigger the trigger.
     */
    public enum Event {
        DELETE, INSERT, UPDATE, UPDATE_ON;

        @Override
        public String toString() {
            // Underscores become spaces, so UPDATE_ON renders as "UPDATE ON".
            return this.name().replace('_', ' ');
        }
    }
}
