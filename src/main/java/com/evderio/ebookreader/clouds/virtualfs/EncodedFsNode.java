package com.evderio.ebookreader.clouds.virtualfs;

/**
 * Wraps an encoded node id string.
 */
public class EncodedFsNode {

    private final String value;

    public EncodedFsNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodedFsNode)) return false;
        EncodedFsNode other = (EncodedFsNode) o;
        // Ids that differ only in case are equal. A null value throws here.
        return this.getValue().equalsIgnoreCase(other.getValue());
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
