/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.core.tree.ZLTree: a node of a tree under its
 * parent (null for the root).
 */
package org.geometerplus.zlibrary.core.tree;

public abstract class ZLTree<T extends ZLTree<T>> {
    private final T myParent;

    protected ZLTree(T parent) {
        myParent = parent;
    }
}
