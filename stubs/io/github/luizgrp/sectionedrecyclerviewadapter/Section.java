/*
 * Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.Section (v3 API), which no registry
 * serves. A section is a run of rows in a SectionedRecyclerViewAdapter: an optional header, then
 * either its items (state LOADED) or one loading or empty row. An invisible section has no rows.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    public enum State {
        LOADING,
        LOADED,
        EMPTY
    }

    private final SectionParameters parameters;
    private State state = State.LOADED;
    private boolean visible = true;

    public Section(SectionParameters sectionParameters) {
        this.parameters = sectionParameters;
    }

    public final void setState(State state) {
        this.state = state;
    }

    public final State getState() {
        return state;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean hasHeader() {
        return parameters.headerViewWillBeProvided;
    }

    /**
     * Rows this section takes in the adapter: the header (if any) plus the items when LOADED, or
     * the single loading or empty row otherwise.
     */
    public final int getSectionItemsTotal() {
        int body = state == State.LOADED ? getContentItemsTotal() : 1;
        return (hasHeader() ? 1 : 0) + body;
    }

    public abstract int getContentItemsTotal();

    public View getItemView(ViewGroup parent) {
        throw new UnsupportedOperationException("getItemView is not provided by " + getClass().getName());
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public View getHeaderView(ViewGroup parent) {
        throw new UnsupportedOperationException("getHeaderView is not provided by " + getClass().getName());
    }

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("getHeaderViewHolder is not provided by " + getClass().getName());
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public View getLoadingView(ViewGroup parent) {
        throw new UnsupportedOperationException("getLoadingView is not provided by " + getClass().getName());
    }

    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        throw new UnsupportedOperationException("getLoadingViewHolder is not provided by " + getClass().getName());
    }

    public void onBindLoadingViewHolder(RecyclerView.ViewHolder holder) {
    }

    public View getEmptyView(ViewGroup parent) {
        throw new UnsupportedOperationException("getEmptyView is not provided by " + getClass().getName());
    }

    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        throw new UnsupportedOperationException("getEmptyViewHolder is not provided by " + getClass().getName());
    }

    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
    }
}
