/*
 * Pairs a provider name with an encoded node and converts between the pair and the text name:node.
 * Parsing splits at the first colon only, so the node part may itself contain colons. equals
 * ignores case in both parts, and hashCode folds case the same way, so equal instances hash alike.
 * decode and toString are aliases of parse and encode.
 */
package com.evderio.ebookreader.clouds.virtualfs;

import androidx.annotation.NonNull;

import java8.util.Objects;

public class EncodedCompositeFsNode {

    public final String name;
    public final EncodedFsNode node;
    /**
     * The same values as name and node, under the names the download service uses.
     */
    public final String providerId;
    public final EncodedFsNode fsNode;

    public EncodedCompositeFsNode(String name, EncodedFsNode node) {
        this.name = name;
        this.node = node;
        this.providerId = name;
        this.fsNode = node;
    }

    public static EncodedCompositeFsNode decode(String str) {
        return parse(str);
    }

    /**
     * Returns null whenever isValid fails. For example, "prov:x:y" gives name prov and node x:y,
     * while null or "prov:" gives null.
     */
    public static EncodedCompositeFsNode parse(String str) {
        if (isValid(str)) {
            String[] parts = str.split(":", 2);
            return new EncodedCompositeFsNode(parts[0], new EncodedFsNode(parts[1]));
        } else {
            return null;
        }
    }

    private static boolean isValid(String str) {
        // A null input becomes the text "null", which has no colon and is rejected. split drops
        // trailing empty pieces, so "prov:" yields one piece and is rejected, while ":x" yields
        // two pieces and passes with an empty name.
        return String.valueOf(str).split(":").length >= 2;
    }

    public String encode() {
        return name + ":" + node.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodedCompositeFsNode)) return false;
        EncodedCompositeFsNode other = (EncodedCompositeFsNode) o;
        return name.equalsIgnoreCase(other.name) && node.equals(other.node);
    }

    @Override
    public int hashCode() {
        // Hashes the name with foldedHash rather than String.hashCode, so names that differ only
        // in case produce the same hash, as equals requires.
        return Objects.hash(EncodedFsNode.foldedHash(name), node.hashCode());
    }

    @NonNull
    @Override
    public String toString() {
        return encode();
    }
}
