/*
 * Fills one bookshelf row or tile from a BookshelfBook: state background and queue spinner, texts,
 * a coloured placeholder cover, the cover image loaded by Glide, and status icons. It is not a
 * RecyclerView holder itself, so RecyclerView holders wrap one over their item view and call bind.
 * Fields marked nullable may be absent from a given layout and are checked before use.
 */
package com.evderio.ebookreader.bookshelf.viewholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.models.BookshelfBook;

public class BookshelfViewHolder
{
    /**
     * Placeholder backgrounds, picked from the title's hash so a given title always gets the same
     * colour.
     */
    @ColorInt
    private static final int[] placeholderColors = { 0xff88cce5, 0xffcf88e5, 0xffe5a188, 0xff9ee588 };

    public final View      itemView;
    public final ImageView coverImage;

    @Nullable
    public final View     coverPlaceholder;
    @Nullable
    public final TextView authorPlaceholder;
    @Nullable
    public final TextView titlePlaceholder;

    public final TextView titleText;
    @Nullable
    public final TextView authorText;

    public final ImageView        bookmarkIcon;
    public final ImageView        newIcon;
    public final ImageView        expiredIcon;
    public final ImageView        pdfIcon;
    @Nullable
    public final ImageButton      popupButton;
    @Nullable
    public final TextView         progressText;
    @Nullable
    public final TextView         pagesText;

    public final View progressBar;

    @Nullable
    public final TextView countText;

    /**
     * True only with two or more bookInfos entries; zero or one counts as a single part.
     */
    private boolean hasMultipleParts(BookshelfBook item)
	{
		return item.bookInfos.size() > 1;
	}

	private boolean canOpen(BookshelfBook item)
	{
		return item.hasPdf();
	}

    /**
     * Each child is looked up by id once; ids missing from the layout yield null, which is why the
     * optional fields are nullable.
     */
    public BookshelfViewHolder(View root)
    {
        this.itemView = root;
        this.coverImage = root.findViewById(R.id.book_cover);
        this.coverPlaceholder = root.findViewById(R.id.book_cover_placeholder);
        this.authorPlaceholder = root.findViewById(R.id.book_author_placeholder);
        this.titlePlaceholder = root.findViewById(R.id.book_title_placeholder);
        this.titleText = root.findViewById(R.id.book_title);
        this.authorText = root.findViewById(R.id.book_author);
        this.bookmarkIcon = root.findViewById(R.id.book_icon_bookmark);
        this.newIcon = root.findViewById(R.id.book_icon_new);
        this.expiredIcon = root.findViewById(R.id.book_icon_expired);
        this.pdfIcon = root.findViewById(R.id.book_icon_pdf);
        this.popupButton = root.findViewById(R.id.book_popup);
        this.progressText = root.findViewById(R.id.book_progress);
        this.pagesText = root.findViewById(R.id.book_pages);

        this.progressBar = root.findViewById(R.id.progress_bar);

        this.countText = null;
    }

	// Shows progress and background according to the item's state
	private void updateState (BookshelfBook item)
	{
        // Only QUEUED shows the spinner; any other state uses GONE so it takes no space.
        if (progressBar != null)
        {
            if (item.state == BookshelfBook.ItemState.QUEUED)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
			}
		}

		// The background is set on every bind, so a recycled view that showed an error row does
		// not keep the error look.
		if (item.state == BookshelfBook.ItemState.ERROR)
		{
            itemView.setBackgroundResource(R.drawable.sel_list_error_bg);
		}
        else
        {
            itemView.setBackgroundResource(R.drawable.sel_list_bg);
		}
	}

    public void bind(BookshelfBook item)
    {
        updateState(item);
        updateDescription(item);

		if (this.coverPlaceholder != null)
		{
            // The placeholder is shown first and hidden only once Glide reports a loaded cover, so
            // a failed or pending load leaves it visible.
            this.coverPlaceholder.setVisibility(View.VISIBLE);

            // Math.abs keeps the index non-negative for negative hashes; a hash of -7 gives 7 % 4
            // = 3, the fourth colour. item.title must not be null here.
            int color = placeholderColors[Math.abs(item.title.hashCode()) % placeholderColors.length];
            this.coverPlaceholder.setBackgroundColor(color);
		}

        if (this.titleText != null)
        {
            this.titleText.setText(item.title);
		}

        if (this.titlePlaceholder != null)
		{
            this.titlePlaceholder.setText(item.title);
		}

		if (this.authorText != null)
		{
			this.authorText.setText(item.language);
		}

		if (this.authorPlaceholder != null)
		{
			this.authorPlaceholder.setText(item.language);
		}

        if (this.progressText != null)
        {
            this.progressText.setText(item.progressText == null ? "0%" : item.progressText);
		}

        if (this.pagesText != null)
        {
            this.pagesText.setText(item.pagesText);
        }

        if (this.countText != null)
        {
            this.countText.setText(String.valueOf(item.id));
		}
		
		// The isbn is the Glide model; returning true from onLoadFailed marks the failure handled
		// so Glide sets no error drawable, and returning false from onResourceReady lets Glide put
		// the image into coverImage after the placeholder is hidden.
		Glide.with(itemView.getContext()).load(item.isbn).listener(new RequestListener<Drawable>()
        {
			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
			{
				return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
			{
				if (BookshelfViewHolder.this.coverPlaceholder != null)
				{
					BookshelfViewHolder.this.coverPlaceholder.setVisibility(View.GONE);
				}
				return false;
			}
		}).into(this.coverImage);

        // The bookmark needs pinned and not busy, while the new icon needs busy, so the two never
        // show together.
        this.bookmarkIcon.setVisibility(!item.isBusy && item.isPinned ? View.VISIBLE : View.GONE);

        this.newIcon.setVisibility(item.isBusy ? View.VISIBLE : View.GONE);

        // A book with two bookInfos entries hides the PDF icon even when hasPdf is true.
        this.pdfIcon.setVisibility(!hasMultipleParts(item) && canOpen(item) ? View.VISIBLE : View.GONE);

		// Alpha is set in both branches so a recycled view never keeps the 0.6 dimming of an
		// expired book.
		if (item.isExpired())
		{
            this.expiredIcon.setVisibility(View.VISIBLE);
            itemView.setAlpha(0.6f);
		}
		else
		{
            this.expiredIcon.setVisibility(View.GONE);
            itemView.setAlpha(1.0f);
		}
	}

    void updateDescription(BookshelfBook item)
    {
        itemView.setContentDescription(item.title + "\n\n" + item.language);
    }
}
