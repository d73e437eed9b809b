/*
 * Binds one download entry of a list to a row showing the book's cover, title, author, file type
 * label, size or progress, and date. bind first fills the fields that come from the item's file
 * node, then resets the row's listeners and visibilities, then styles the row by download state. A
 * downloaded row opens the book when tapped. A failed row shows a reason and two buttons that
 * report back through ErrorItemListener. A queued row shows a progress ring and a size text. Rows
 * are reused, so each bind must overwrite what the previous item set.
 */
package com.evderio.ebookreader.getbooks.holders;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.getbooks.models.Item;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.text.DateFormat;
import java.util.Date;

public class DownloadsItemViewHolder extends ActionModeManager.ViewHolder {
    public final View itemContainer;
    public final ImageView icon;
    public final ImageView iconOverlay;
    public final TextView titleView;
    public final TextView authorView;
    public final TextView sizeView;
    public final TextView dateView;
    public final TextView errorReasonView;
    public final ImageButton redownloadButton;
    public final ImageButton removeButton;
    public final DonutProgress progressBar;

    /**
     * Callback for the two buttons of a failed row; bind wires both buttons to it only in the
     * ERROR state, passing the bound item.
     */
    public interface ErrorItemListener {
        void onRemove(Item item);
        void onRedownload(Item item);
    }

    /**
     * Private, so rows are made through createViewHolder, which inflates the downloads item layout
     * for it.
     */
    private DownloadsItemViewHolder(View itemView, ActionModeManager manager) {
        super(itemView, manager);
        itemContainer = itemView.findViewById(R.id.item_container);
        icon = itemView.findViewById(R.id.icon);
        iconOverlay = itemView.findViewById(R.id.icon_overlay);
        titleView = itemView.findViewById(R.id.title);
        authorView = itemView.findViewById(R.id.author);
        sizeView = itemView.findViewById(R.id.size);
        dateView = itemView.findViewById(R.id.date);
        errorReasonView = itemView.findViewById(R.id.error_reason);
        redownloadButton = itemView.findViewById(R.id.redownload);
        removeButton = itemView.findViewById(R.id.remove);
        progressBar = itemView.findViewById(R.id.progress_bar);

        // The stroke width and text size come from dimension resources as whole pixels and are
        // applied to both the finished and unfinished arcs of the progress ring.
        float defaultThickness = itemContainer.getContext().getResources().getDimensionPixelSize(R.dimen.downloads_progress_stroke_width);
        float textSize = itemContainer.getContext().getResources().getDimensionPixelSize(R.dimen.downloads_progress_text_size);

        progressBar.setFinishedStrokeWidth(defaultThickness);
        progressBar.setUnfinishedStrokeWidth(defaultThickness);
        progressBar.setTextSize(textSize);

        // The item view itself takes no clicks or long clicks; taps on a downloaded row are
        // handled by itemContainer, which bind wires up.
        itemView.setClickable(false);
        itemView.setLongClickable(false);
    }


    /**
     * Both corruption reasons share one message; any reason not listed maps to the unknown-error
     * text. The switch throws on a null reason, so callers check hasError first.
     */
    @StringRes
    private static int errorMessageRes(ErrorReason reason) {
        @StringRes int messageId;
        switch (reason) {
            case BOOK_CORRUPTED:
            case BOOK_CORRUPTED_STORE:
                messageId = R.string.getbooks_error_corrupted;
                break;

            case NOT_ENOUGH_SPACE:
                messageId = R.string.getbooks_error_not_enough_space;
                break;

            case CANNOT_CREATE_DIRECTORY:
                messageId = R.string.getbooks_error_cannot_create_directory;
                break;

            case CANCELED:
                messageId = R.string.getbooks_error_canceled;
                break;

            default:
                messageId = R.string.getbooks_error_unknown;
                break;
        }

        return messageId;
    }

    public static DownloadsItemViewHolder createViewHolder(ViewGroup parent, ActionModeManager manager) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new DownloadsItemViewHolder(inflater.inflate(R.layout.item_downloads, parent, false), manager);
    }

    /**
     * Fills this row for one item; the listener is only called from the buttons of an ERROR row.
     */
    public void bind(Item item, ErrorItemListener errorItemListener) {
        super.toggleSelection();
        // A missing node or a directory stops the bind here, so nothing below runs and the row's
        // views keep whatever they showed before.
        if(item.getNode() == null || item.getNode().getType() == FSNode.Type.DIR) {
            return;
        }
        final Context context = itemContainer.getContext();
        final Resources resources = context.getResources();
        final String title = item.getNode().getTitle();
        titleView.setText(title);
        // An absent author becomes an empty string, which also flows into the content descriptions
        // built below.
        final String author = item.getNode().getAuthor().orElse("");
        authorView.setText(author);

        // A present size is shown in short form such as "1.2 MB"; an absent size makes the view
        // INVISIBLE, so it keeps its space.
        item.getNode().getSize()
            .ifPresentOrElse((size) -> showSize(context, size), this::hideSize);

        item.getNode().getDate()
            .ifPresentOrElse(this::showDate, this::hideDate);

        // Only the EPUB and PDF types get a label drawn over the cover; FILE_UNKNOWN hides the
        // overlay but keeps its space, and any other type leaves the overlay as it was.
        switch (item.getNode().getType()) {
            case FILE_UNKNOWN:
                iconOverlay.setVisibility(View.INVISIBLE);
                break;

            case FILE_EPUB:
                iconOverlay.setVisibility(View.VISIBLE);
                iconOverlay.setImageResource(R.drawable.def_ic_label_epub);
                break;

            case FILE_PDF:
                iconOverlay.setVisibility(View.VISIBLE);
                iconOverlay.setImageResource(R.drawable.def_ic_label_pdf);
                break;

            default:
                break;
        }

        // A present icon URL starts a cover load; without one, any pending load is cleared and the
        // no-cover image is set.
        item.getIcon()
            .ifPresentOrElse((coverUrl) -> loadCover(resources, coverUrl), this::resetCover);

        // The listeners are cleared first so a reused row keeps none from its last item; only the
        // DOWNLOADED branch (the row) and the ERROR branch (the buttons) set them again. A row
        // left clickable would take the taps that select a queued item.
        redownloadButton.setOnClickListener(null);
        removeButton.setOnClickListener(null);
        itemContainer.setOnClickListener(null);
        itemContainer.setClickable(false);
        // This hides again whatever the size and date steps above showed; in the switch below only
        // DOWNLOADED shows the date again and only QUEUED shows the size again, so an ERROR row
        // shows neither.
        dateView.setVisibility(View.GONE);
        sizeView.setVisibility(View.GONE);

        switch (item.getState()) {
            case DOWNLOADED:
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(FSProvider.DownloadProgress.instanceCount);
                errorReasonView.setText(null);
                itemContainer.setOnClickListener((view) -> openBook(item, context, view));
                redownloadButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                itemContainer.setBackgroundResource(R.color.secondary);
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(item.getDateText());
                break;

            case ERROR:
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(FSProvider.DownloadProgress.instanceCount);
                itemContainer.setBackgroundResource(R.color.downloads_error_bg);
                // The ERROR state can come without a reason; then the reason text is emptied
                // rather than left over from an earlier item.
                if(item.hasError()) {
                    @StringRes int messageRes = errorMessageRes(item.getErrorReason());
                    errorReasonView.setText(messageRes);
                } else {
                    errorReasonView.setText(null);
                }

                // Each button gets a spoken label of title, author and action, so for title "Dune"
                // and no author it reads "Dune, , " followed by the redownload text.
                String redownloadContentDescription = String.format(
                    "%s, %s, %s",
                    title,
                    author,
                    resources.getString(R.string.redownload)
                );

                redownloadButton.setContentDescription(redownloadContentDescription);
                redownloadButton.setVisibility(View.VISIBLE);
                redownloadButton.setOnClickListener((view) -> retryDownload(errorItemListener, item, view));

                String removeFromDownloadsContentDescription = String.format(
                    "%s, %s, %s",
                    title,
                    author,
                    resources.getString(R.string.remove_from_download_list)
                );

                removeButton.setContentDescription(removeFromDownloadsContentDescription);
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener((view) -> removeItem(errorItemListener, item, view));
                break;

            case QUEUED:
                errorReasonView.setText(null);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress((int) item.getProgress());
                redownloadButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                // These are resource ids, not colors; the selected background is used only when
                // the tap-controls flag is on and the row is selected.
                final int notSelectedBgColor = R.color.secondary;
                final int selectedBgColor = R.color.downloads_selected_bg;
                itemContainer.setBackgroundResource((FeatureFlags.Controls.tapControls && isSelected()) ? selectedBgColor : notSelectedBgColor);                sizeView.setVisibility(View.VISIBLE);
                String queueText;
                // A progress of exactly zero shows the pending text with only the total size; any
                // other value shows the downloaded size against the total.
                if(item.getProgress() == 0) {
                    queueText = itemContainer.getContext().getString(R.string.downloads_state_active_text_pending, item.getTotalSizeText());
                } else {
                    queueText = itemContainer.getContext().getString(R.string.downloads_state_active_text_size_progress, item.getDownloadedSizeText(), item.getTotalSizeText());
                }

                sizeView.setText(queueText);
                break;

            default:
                break;
        }
    }

    /**
     * Takes a boxed Long from the Optional, which is unboxed for the formatter.
     */
    private void showSize(Context context, Long size) {
        sizeView.setVisibility(View.VISIBLE);
        sizeView.setText(Formatter.formatShortFileSize(context, size));
    }

    /**
     * INVISIBLE rather than GONE, so the row keeps its layout.
     */
    private void hideSize() {
        sizeView.setVisibility(View.INVISIBLE);
    }

    private void showDate(Date date) {
        dateView.setVisibility(View.VISIBLE);
        dateView.setText(DateFormat.getDateInstance().format(date));
    }

    private void hideDate() {
        dateView.setVisibility(View.INVISIBLE);
    }

    /**
     * The cover is requested at the cover dimensions; the no-cover image shows while it loads and
     * stays if the load fails.
     */
    private void loadCover(Resources resources, String coverUrl) {
        Glide.with(itemContainer.getContext())
            .load(coverUrl)
            .override(
                resources.getDimensionPixelSize(com.evderio.ebookreader.R.dimen.getbooks_cover_width),
                resources.getDimensionPixelSize(com.evderio.ebookreader.R.dimen.getbooks_cover_height)
            )
            .placeholder(com.evderio.ebookreader.R.drawable.def_img_book_nocover)
            .error(com.evderio.ebookreader.R.drawable.def_img_book_nocover)
            .into(icon);
    }

    /**
     * Clearing the Glide request first stops a slow load from an earlier item on this reused row
     * landing in the icon after the no-cover image is set.
     */
    private void resetCover() {
        Glide.with(itemContainer.getContext()).clear(icon);
        icon.setImageResource(com.evderio.ebookreader.R.drawable.def_img_book_nocover);
    }

    /**
     * Finds the provider for the node, looks up the stored book id by that provider's id and the
     * node's path, and opens the main screen with that book.
     */
    private static void openBook(Item item, Context context, View v) {
        FSProvider provider = EbookReaderApp.getInstance().getProvider(item.getNode());

        MainActivity.startWithBook(context, BooksContract.findBookId(context, provider.getId(), provider.getPath(item.getNode())));
    }

    /**
     * Passes the bound item to the listener's redownload callback; the clicked view is not used.
     */
    private static void retryDownload(ErrorItemListener errorItemListener, Item item, View v) {
        errorItemListener.onRedownload(item);
    }

    private static void removeItem(ErrorItemListener errorItemListener, Item item, View v) {
        errorItemListener.onRemove(item);
    }
}
