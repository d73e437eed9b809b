/*
 * Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters (v3 API), which no
 * registry serves. Every view of a section here comes from the section's own get*View methods; a
 * section has a header row only when its header view will be provided.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {
    final boolean headerViewWillBeProvided;

    private SectionParameters(Builder builder) {
        headerViewWillBeProvided = builder.headerViewWillBeProvided;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean headerViewWillBeProvided;

        private Builder() {
        }

        /** The section overrides getItemView. */
        public Builder itemViewWillBeProvided() {
            return this;
        }

        public Builder headerViewWillBeProvided() {
            headerViewWillBeProvided = true;
            return this;
        }

        /** The section overrides getLoadingView. */
        public Builder loadingViewWillBeProvided() {
            return this;
        }

        /** The section overrides getEmptyView. */
        public Builder emptyViewWillBeProvided() {
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
