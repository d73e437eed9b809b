/*
 * Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter (v3 API),
 * which no registry serves. One RecyclerView adapter over the visible sections, in the order they
 * were added; each section contributes the rows that Section.getSectionItemsTotal counts.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    public static final int VIEW_TYPE_LOADING = 3;
    public static final int VIEW_TYPE_EMPTY = 5;
    /** Each section gets its own block of view types, so holders never cross sections. */
    private static final int VIEW_TYPES_PER_SECTION = 6;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final List<Section> order = new ArrayList<>();

    /**
     * Sections can only be added in this stub, while the library also lets them be looked up or
     * removed by their tag.
     */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        sections.put(tag, section);
        order.add(section);
        return tag;
    }

    public Map<String, Section> getCopyOfSectionsMap() {
        return new LinkedHashMap<>(sections);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : order) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    /** Adapter position of the first row of the section. */
    private int getSectionStart(Section section) {
        int start = 0;
        for (Section s : order) {
            if (s == section) {
                return start;
            }
            if (s.isVisible()) {
                start += s.getSectionItemsTotal();
            }
        }
        throw new IllegalArgumentException("Section is not in this adapter");
    }

    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : order) {
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                return section;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Position among the section's content rows; its header, if any, is -1. */
    public int getPositionInSection(int position) {
        Section section = getSectionForPosition(position);
        return position - getSectionStart(section) - (section.hasHeader() ? 1 : 0);
    }

    /** Adapter position of the section's content row at the given position in the section. */
    public int getPositionInAdapter(Section section, int position) {
        return getSectionStart(section) + (section.hasHeader() ? 1 : 0) + position;
    }

    /** One of VIEW_TYPE_HEADER, VIEW_TYPE_ITEM_LOADED, VIEW_TYPE_LOADING or VIEW_TYPE_EMPTY. */
    public int getSectionItemViewType(int position) {
        Section section = getSectionForPosition(position);
        if (section.hasHeader() && position == getSectionStart(section)) {
            return VIEW_TYPE_HEADER;
        }
        // This stub has only the LOADING, EMPTY and LOADED states, so no section here ever yields
        // the footer (1) or failed (4) view types. The library's Section also has a FAILED state
        // and an optional footer row.
        switch (section.getState()) {
            case LOADING:
                return VIEW_TYPE_LOADING;
            case EMPTY:
                return VIEW_TYPE_EMPTY;
            default:
                return VIEW_TYPE_ITEM_LOADED;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionForPosition(position);
        return order.indexOf(section) * VIEW_TYPES_PER_SECTION + getSectionItemViewType(position);
    }

    /**
     * Views always come from the section's get*View methods here, whereas the library inflates the
     * layout resource set in SectionParameters when a section does not provide that view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = order.get(viewType / VIEW_TYPES_PER_SECTION);
        switch (viewType % VIEW_TYPES_PER_SECTION) {
            case VIEW_TYPE_HEADER:
                return section.getHeaderViewHolder(section.getHeaderView(parent));
            case VIEW_TYPE_LOADING:
                return section.getLoadingViewHolder(section.getLoadingView(parent));
            case VIEW_TYPE_EMPTY:
                return section.getEmptyViewHolder(section.getEmptyView(parent));
            default:
                return section.getItemViewHolder(section.getItemView(parent));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        switch (getSectionItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                section.onBindHeaderViewHolder(holder);
                break;
            case VIEW_TYPE_LOADING:
                section.onBindLoadingViewHolder(holder);
                break;
            case VIEW_TYPE_EMPTY:
                section.onBindEmptyViewHolder(holder);
                break;
            default:
                section.onBindItemViewHolder(holder, getPositionInSection(position));
                break;
        }
    }
}
