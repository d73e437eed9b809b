/*
 * Holds the views of one collection row: its title, a normal checkbox, and a partial checkbox.
 * bind shows exactly one of the two checkboxes and sets up a row click that reports the new
 * choice.
 */
package com.evderio.ebookreader.collections;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.models.Collection;

import java8.util.function.Consumer;

public class AddToCollectionsViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final CheckBox checkBox;
    public final CheckBox partialCheckBox;

    public AddToCollectionsViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.collection_title);
        checkBox = itemView.findViewById(R.id.collection_checkbox);
        partialCheckBox = itemView.findViewById(R.id.collection_checkbox_partial);
    }

    private void onRowClick(Consumer<Boolean> fun, View v) {
        boolean isPartiallyIn = partialCheckBox.isChecked();
        boolean isIn = checkBox.isChecked();

        // Reports the opposite of what is shown. A checked row or a partial row reports false, and
        // an empty row reports true. So a partial row goes straight to unchecked on the first
        // click.
        fun.accept(!isPartiallyIn && !isIn);
    }

    public void bind(Collection collection, Boolean selection, int booksInCollection, int bookCount,
                     Consumer<Boolean> checkChangedListener) {
        titleView.setText(collection.name);
        titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.collections_title));

        // Only some of the selected books are in this collection and the user has not chosen yet
        boolean isPartiallyIn = booksInCollection > 0 && booksInCollection < bookCount && selection == null;

        checkBox.setVisibility(isPartiallyIn ? View.GONE : View.VISIBLE);
        // Once the user has chosen, the choice wins. Otherwise, with bookCount 3, a books_count of
        // 3 shows checked, 1 or 2 shows partial, and 0 shows unchecked.
        checkBox.setChecked(selection != null ? selection : booksInCollection == bookCount);

        partialCheckBox.setVisibility(isPartiallyIn ? View.VISIBLE : View.GONE);
        partialCheckBox.setChecked(isPartiallyIn);

        itemView.setOnClickListener((v) -> onRowClick(checkChangedListener, v));
    }
}
