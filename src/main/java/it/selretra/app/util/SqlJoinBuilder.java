/*
 * Builds SQL join clauses as text, comparing onColumn in onTable with toTable;
 * innerJoin("a","a","b","id") gives a INNER JOIN b ON a.id = b.id.
 */
package it.selretra.app.util;

public final class SqlJoinBuilder {

    public static String leftOuterJoin(String fromTable, String onTable, String toTable, String onColumn) {
        return String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s", fromTable, toTable, onTable, onColumn, toTable, onColumn);
    }

    public static String innerJoin(String fromTable, String onTable, String toTable, String onColumn) {
        return String.format("%s INNER JOIN %s ON %s.%s = %s.%s", fromTable, toTable, onTable, onColumn, toTable, onColumn);
    }

}
