/*
 * Builds a table description from arrays of item and field names. The names are joined with spaces
 * into the group and schema that the base description sends, and private copies of the arrays keep
 * each name by position for the listeners.
 */
package com.soldanor.ls_client;

/**
 * Describes a table by the names of its items and of its fields.
 */
public class ExtendedTableInfo extends SimpleTableInfo {
    final String[] items, fields;

    public ExtendedTableInfo(String[] items, String mode, String[] fields, boolean snapshot) {
        super(join(items), mode, join(fields), snapshot);
        this.items = (String[]) items.clone();
        this.fields = (String[]) fields.clone();
    }

    /**
     * Joins the names with single spaces and no leading or trailing space: {"A","B"} gives "A B",
     * and an empty array gives an empty string.
     */
    private static String join(String[] names) {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                list.append(' ');
            }
            list.append(names[i]);
        }
        return list.toString();
    }
}
