/*
 * Describes one subscription item: its name, data adapter, mode and optional per-mode settings,
 * each setting checked against the mode when set. compareModes orders items by every setting
 * except the name and backs equals, which adds the name. hashCode uses only name and mode, so
 * equal items always hash alike. getNewSchemaData picks the schema data class that matches the
 * mode.
 */
package com.soldanor.ls_proxy;

//WARNING: if you add some new parameter, please check for changing equality rules.
public final class Item {
    private static final String DEFAULT_DATA_ADAPTER = "DEFAULT";

    public static final String MERGE = "MERGE";
    public static final String DISTINCT = "DISTINCT";
    public static final String COMMAND = "COMMAND";
    public static final String RAW = "RAW";

    public static final String KEY_FIELD = "key";
    public static final String COMMAND_FIELD = "command";

    public static final String ADD_COMMAND = "ADD";
    public static final String UPDATE_COMMAND = "UPDATE";
    public static final String DELETE_COMMAND = "DELETE";

    /**
     * Shared counter behind setUnique, guarded by the Item.class lock.
     */
    private static int lastId = 0;
    private int uniqueId = 0; //0 means not a special id

    private final String name;
    private final String dataAdapter;
    private final String mode;

    private String selector = null;
    private Integer bufferSize = null;
    private Double maxFrequency = null;
    private boolean unfiltered = false;
    private int distinctSnapshotLength = 0;

    /**
     * The mode lengths are MERGE 5, DISTINCT 8, COMMAND 7 and RAW 3, all distinct, so the length
     * alone identifies the mode.
     */
    private static int getModeKey(String mode) {
        return mode.length();
    }

    public Item(String itemName, String dataAdapter, String mode) throws ItemException {
        if (itemName == null) {
            throw new ItemException(5);
        }
        if (mode == null) {
            throw new ItemException(6);
        }

        this.name = itemName;
        // A null adapter is stored as "DEFAULT", so passing null or "DEFAULT" gives the same item,
        // and getDataAdapter reports null for both.
        this.dataAdapter = (dataAdapter == null ? DEFAULT_DATA_ADAPTER : dataAdapter);

        // The stored mode is always one of the constants, never the caller's string, which lets
        // the setters and getNewSchemaData compare modes with != and ==.
        if (mode.equals(MERGE)) {
            this.mode = MERGE;
        } else if (mode.equals(DISTINCT)) {
            this.mode = DISTINCT;
        } else if (mode.equals(COMMAND)) {
            this.mode = COMMAND;
        } else if (mode.equals(RAW)) {
            this.mode = RAW;
        } else {
            throw new ItemException(1);
        }
    }

    public Item(String itemName, String mode) throws ItemException {
        this(itemName, null, mode);
    }

    /**
     * Takes a fresh id from the shared counter so compareModes separates this item from otherwise
     * identical ones: for two equal MERGE items where one gets id 1, compareModes returns 0 - 1 =
     * -1 and equals is false.
     */
    public void setUnique() {
        synchronized(Item.class) {
            lastId++;
            this.uniqueId = lastId;
        }
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    /**
     * Allowed only in MERGE and DISTINCT mode; a negative size is ignored, leaving any earlier
     * value.
     */
    public void setRequestedBufferSize(int size) throws ItemException {
        if (mode != MERGE && mode != DISTINCT) {
            throw new ItemException(2);
        }
        if (size >= 0) {
            this.bufferSize = new Integer(size);
        }
    }

    /**
     * Same rule as the buffer size, with COMMAND also allowed.
     */
    public void setRequestedMaxFrequency(double freq) throws ItemException {
        if (mode != MERGE && mode != DISTINCT && mode != COMMAND) {
            throw new ItemException(3);
        }
        if (freq >= 0) {
            this.maxFrequency = new Double(freq);
        }
    }

    public void requestUnfilteredDispatching() throws ItemException {
        if (mode != MERGE && mode != DISTINCT && mode != COMMAND) {
            throw new ItemException(8);
        }
        this.unfiltered = true;
    }

    /**
     * DISTINCT only; a negative length is ignored.
     */
    public void setDistinctSnapshotLength(int length) throws ItemException {
        if (mode != DISTINCT) {
            throw new ItemException(4);
        }
        if (length >= 0) {
            this.distinctSnapshotLength = length;
        }
    }

    public String getName() {
        return name;
    }

    public String getDataAdapter() {
        return (dataAdapter.equals(DEFAULT_DATA_ADAPTER) ? null : dataAdapter);
    }

    public String getMode() {
        return mode;
    }

    public String getSelector() {
        return selector;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    public Double getMaxFrequency() {
        return maxFrequency;
    }

    public boolean isUnfiltered() {
        return unfiltered;
    }

    public int getDistinctSnapshotLength() {
        return distinctSnapshotLength;
    }

    /**
     * COMMAND mode falls back to raw schema data when unfiltered dispatching was requested; RAW
     * mode always gets it.
     */
    SchemaData getNewSchemaData() {
        if (mode == DISTINCT) {
            return new SchemaDistinctData(distinctSnapshotLength, unfiltered);
        } else if (mode == MERGE) {
            return new SchemaMergeData(unfiltered);
        } else if (mode == COMMAND && ! unfiltered) {
            return new SchemaCommandMatchData();
        } else {
            return new SchemaRawData();
        }
    }

    /**
     * Keys are compared in this order: adapter, unique id, mode, selector, unfiltered flag, buffer
     * size, max frequency, snapshot length. For each optional key an unset value sorts before a
     * set one, and the name is not compared.
     */
    static int compareModes(Item m1, Item m2) {
        int result = m1.dataAdapter.compareTo(m2.dataAdapter);
        if (result != 0) {
            return result;
        }

        result = m1.uniqueId - m2.uniqueId;
        if (result != 0) {
            return result;
        }

        result = getModeKey(m1.mode) - getModeKey(m2.mode);
        if (result != 0) {
            return result;
        }

        if (m1.selector != null && m2.selector != null) {
            result = m1.selector.compareTo(m2.selector);
            if (result != 0) {
                return result;
            }
        } else if (m1.selector != null) {
            return 1;
        } else if (m2.selector != null) {
            return -1;
        }

        if (m1.unfiltered && ! m2.unfiltered) {
            return 1;
        } else if (m2.unfiltered && ! m1.unfiltered) {
            return -1;
        }

        if (m1.bufferSize != null && m2.bufferSize != null) {
            result = m1.bufferSize.intValue() - m2.bufferSize.intValue();
            if (result != 0) {
                return result;
            }
        } else if (m1.bufferSize != null) {
            return 1;
        } else if (m2.bufferSize != null) {
            return -1;
        }

        if (m1.maxFrequency != null && m2.maxFrequency != null) {
            if (m1.maxFrequency > m2.maxFrequency) {
                return 1;
            } else if (m1.maxFrequency < m2.maxFrequency) {
                return -1;
            }
        } else if (m1.maxFrequency != null) {
            return 1;
        } else if (m2.maxFrequency != null) {
            return -1;
        }

        result = m1.distinctSnapshotLength - m2.distinctSnapshotLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Item i2 = (Item)obj;
        if (! name.equals(i2.name)) {
            return false;
        }
        if (! (compareModes(this, i2) == 0)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode() ^ mode.hashCode();
    }

    @Override
    public String toString() {
        return this.getName();
    }

    String toFullString() {
        return this.getMode() + " item " + this.getName();
    }
}
