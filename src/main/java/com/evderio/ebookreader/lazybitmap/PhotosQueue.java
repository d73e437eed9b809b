/*
 * Keeps pending load requests on a stack, so the newest is served first; callers lock the stack
 * itself when pushing or popping.
 */
package com.evderio.ebookreader.lazybitmap;

import android.view.View;

import java.util.Stack;

class PhotosQueue {

    Stack<PhotoToLoad> imToLoadPhotosQueue = new Stack<PhotoToLoad>();

    /**
     * Scans from the top down so removing an entry does not shift the indices still to check; any
     * exception is ignored.
     */
    void clean(View image) {
        int size = imToLoadPhotosQueue.size();
        if (size > 0) {
            for (int j = size - 1; j >= 0; --j) {
                try {
                    if (imToLoadPhotosQueue.get(j).imageView == image)
                        imToLoadPhotosQueue.remove(j);
                } catch (Exception ex) {
                }
            }
        }
    }

    void clear() {
        synchronized (imToLoadPhotosQueue) {
            int size = imToLoadPhotosQueue.size();
            if (size > 0) {
                for (int j = size; j >= 0; --j) {
                    try {
                        imToLoadPhotosQueue.remove(j);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
