/*
 * Plain public description of a subscription request, read through TableManager's getters. group,
 * mode and schema are always set by the constructor. TableManager splits the schema on single
 * spaces to find the key and command fields.
 */
package com.soldanor.ls_client;

/**
 * Describes a table: a group of items and a schema of fields, both named as the server knows them,
 * and a subscription mode (MERGE, DISTINCT, COMMAND or RAW). The fields left null are not sent.
 */
public class SimpleTableInfo {
    public String group, mode, schema;
    public boolean snapshot;

    public String dataAdapter = null;
    public String selector = null;
    /** First and last item of the group to subscribe. */
    public Integer start = null, end = null;
    public Integer distinctSnapshotLength = null;
    public Double requestedMaxFrequency = null;
    public boolean unfilteredDispatching = false;
    public Integer requestedBufferSize = null;

    public SimpleTableInfo(String group, String mode, String schema, boolean snapshot) {
        this.group = group;
        this.mode = mode;
        this.schema = schema;
        this.snapshot = snapshot;
    }
}
