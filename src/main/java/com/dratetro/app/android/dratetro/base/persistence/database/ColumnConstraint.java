/*
 * Builds the SQL text of a table-level column constraint from a constraint type, a column list and
 * a conflict clause; Table.create joins these strings into its CREATE TABLE statement.
 */
package com.dratetro.app.android.dratetro.base.persistence.database;

import androidx.annotation.NonNull;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * Constraint for columns.
 */
public class ColumnConstraint {


    private final List<String> columns;
    private final Type type;
    private final ConflictResolution conflictClause;

    public ColumnConstraint(Type type, List<String> columns, ConflictResolution conflictClause) {
        this.columns = columns;
        this.type = type;
        this.conflictClause = conflictClause;
    }

    @NonNull
    @Override
    public String toString() {
        // The enum names are written verbatim, so type and conflictClause must be non-null; for
        // example, UNIQUE over [a, b] with REPLACE gives "UNIQUE (a, b) ON CONFLICT REPLACE".
        StringBuilder builder = new StringBuilder(this.type.name());
        builder.append(" (");
        Joiner.on(", ").appendTo(builder, this.columns);
        builder.append(") ON CONFLICT ").append(this.conflictClause.name());
        return builder.toString();
    }

    /**
     * Conflict resolution during insertion or after.
     */
    public enum ConflictResolution {
        /**
         * Each constant name must be a valid SQL conflict keyword, since toString emits it
         * unchanged.
         */
        REPLACE
    }

    /**
     * Type of the constraint.
     */
    public enum Type {
        UNIQUE
    }
}
