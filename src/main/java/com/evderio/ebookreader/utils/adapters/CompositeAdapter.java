/*
 * Joins several AdapterChunk objects into one RecyclerView adapter whose positions run through the
 * chunks in the order they were added. Each per-position call first maps the adapter position to a
 * chunk and an index local to it with getChunkPosition, then delegates to that chunk. Totals such
 * as item count and selected count are summed over all chunks on every call, so a chunk that
 * changes its count is picked up without extra bookkeeping.
 */
package com.evderio.ebookreader.utils.adapters;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public abstract class CompositeAdapter<VH extends RecyclerView.ViewHolder>
    extends ActionModeManager.SelectableAdapter<VH> {

//----------------------------------------------------------------------------------------------------------------------

    private List<AdapterChunk<VH>> chunks = new ArrayList<>();
    private int spanCount = 1;

    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return findChunkPosition(position)
                    .map(pos -> pos.chunk.getSpanSize(pos.index, spanCount))
                    .orElse(0);
        }
    };


//----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        // The position must be below getItemCount(); otherwise getChunkPosition returns null and
        // this line throws NullPointerException.
        final ChunkPosition<VH> cp = getChunkPosition(position);
        cp.chunk.bindViewHolder(holder, cp.index);
    }

    /**
     * The order of calls sets the order of the chunks' items in the list.
     */
    public void addChunk(AdapterChunk<VH> chunk) {
        chunks.add(chunk);
    }

    protected ChunkPosition<VH> getChunkPosition(final int position) {
        // offset is the adapter position of the current chunk's first item.
        int offset = 0;
        for (AdapterChunk<VH> chunk: chunks) {
            final int next_offset = offset + chunk.getItemCount();
            // For chunks of 3 and 5 items, position 4 fails here for the first chunk (3 > 4 is
            // false), then matches the second (8 > 4) with index 4 - 3 = 1. A chunk with 0 items
            // is skipped, because next_offset equals offset.
            if (next_offset > position) {
                return new ChunkPosition<>(chunk, position - offset);
            }
            offset = next_offset;
        }
        // Reached only when position is at or past the total item count.
        return null;
    }

    protected Optional<ChunkPosition<VH>> findChunkPosition(final int position) {
        // Null-tolerant form of getChunkPosition for callers that may pass a position outside the
        // list.
        return Optional.ofNullable(getChunkPosition(position));
    }

    @Override
    public int getSelectedCount() {
        int count = 0;
        for (AdapterChunk<VH> chunk: chunks) {
            count += chunk.getSelectedCount();
        }
        return count;
    }

    @Override
    public boolean isSelectable(int position) {
        // Like the other per-position methods, this needs a position below getItemCount().
        ChunkPosition<VH> cp = getChunkPosition(position);
        return cp.chunk.isSelectable(cp.index);
    }

    @Override
    public List<Integer> getSelectedPositions() {
        List<Integer> result = new ArrayList<>();
        // Collects every position whose chunk reports it selectable. Each check scans the chunks
        // again from the first one.
        for (int position = 0; position < getItemCount(); ++position) {
            if (isSelectable(position)) {
                result.add(position);
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (AdapterChunk<VH> chunk: chunks) {
            count += chunk.getItemCount();
        }
        return count;
    }

    @Override
    public long getItemId(final int position) {
        ChunkPosition<VH> cp = getChunkPosition(position);
        return cp.chunk.getItemId(cp.index);
    }

    @Override
    public int getItemViewType(final int position) {
        ChunkPosition<VH> cp = getChunkPosition(position);
        return cp.chunk.getItemViewType(cp.index);
    }

//----------------------------------------------------------------------------------------------------------------------

    public static class ChunkPosition<VH extends RecyclerView.ViewHolder> {

//----------------------------------------------------------------------------------------------------------------------

        public AdapterChunk<VH> chunk;
        /**
         * Local to the chunk: adapter position 4 in the 3-and-5 example is stored as index 1.
         */
        public int index;
        /**
         * Same value as index.
         */
        public int position;

//----------------------------------------------------------------------------------------------------------------------

        public ChunkPosition(final AdapterChunk<VH> chunk, final int index) {
            this.chunk = chunk;
            this.index = index;
            this.position = index;
        }
    }


//----------------------------------------------------------------------------------------------------------------------

}
