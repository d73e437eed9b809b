/*
 * Lists outline links as single-line, alternately shaded text rows for an Android list. getView
 * reuses each row's TextView through an ItemHolder kept in the view's tag. It then rebinds the
 * title, background and styling from the item at that index in the supplied list.
 */
package com.jalvator.ebooks.ebookreader.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.jalvator.ebooks.ebookreader.model.OutlineLink;

import java.util.List;

public class OutlineAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The list is kept as given, not copied, and getCount reads its size on every call, so changes
     * to it appear the next time the list view asks.
     */
    private final List<OutlineLink> mItems;
    private final Typeface mFont = Typeface.SERIF;

    public OutlineAdapter(Context context, List<OutlineLink> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup v) {
        TextView render = (TextView) view;
        ItemHolder holder;
        // Shadow and typeface are set only when a new row is built, because reused rows already
        // carry them.
        if (render == null) {
            render = new TextView(mContext);
            holder = new ItemHolder();
            holder.captionTextView = render;
            render.setTag(holder);
            render.setShadowLayer(1, 1, 1, Color.BLACK);
            holder.captionTextView.setTypeface(mFont);
        } else {
            holder = (ItemHolder) render.getTag();
        }

        final OutlineLink link = mItems.get(index);
        // Odd indexes get chapter_even_item and even ones get chapter_odd_item. For example, index
        // 3 gives 3 % 2 = 1 > 0, so it gets chapter_even_item.
        holder.captionTextView.setBackgroundResource(index % 2 > 0
                ? R.drawable.chapter_even_item : R.drawable.chapter_odd_item);
        holder.captionTextView.setText(link.title);
        holder.captionTextView.setTextColor(mContext.getResources().getColor(R.color.r2_text_enabled));
        holder.captionTextView.setPadding(20, 15, 5, 15);
        // With horizontal scrolling, a single line and an end ellipsis, a long title is cut to one
        // row ending in an ellipsis instead of wrapping.
        holder.captionTextView.setHorizontallyScrolling(true);
        holder.captionTextView.setMaxLines(1);
        holder.captionTextView.setEllipsize(TextUtils.TruncateAt.END);
        return render;
    }

    private class ItemHolder {
        TextView captionTextView;
    }
}
