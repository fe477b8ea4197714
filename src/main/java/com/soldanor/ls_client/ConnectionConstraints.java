/*
 * Value object with one nullable bandwidth limit; equality and hashing compare only that limit,
 * two nulls are equal and null hashes to 0. clone makes a shallow copy that shares the immutable
 * Double.
 */
package com.soldanor.ls_client;

/**
 * Constraints on the data that the server sends to a session.
 */
public class ConnectionConstraints implements Cloneable {

    /**
     * Maximum bandwidth in kbit/s, or null for no limit.
     */
    public Double maxBandwidth = null;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public boolean equals(Object obj) {
        if (! (obj instanceof ConnectionConstraints)) {
            return false;
        }
        Double other = ((ConnectionConstraints) obj).maxBandwidth;
        return maxBandwidth == null ? other == null : maxBandwidth.equals(other);
    }

    public int hashCode() {
        return maxBandwidth == null ? 0 : maxBandwidth.hashCode();
    }

    public String toString() {
        // For example, 128.0 prints as max bandwidth 128.0 kbit/s.
        return "max bandwidth " + (maxBandwidth == null ? "unlimited" : maxBandwidth + " kbit/s");
    }
}
