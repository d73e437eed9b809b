/*
 * Binds one book entry of a list to a row view. The constructor looks up the row's widgets once,
 * and bind fills them from the item's node and state: title, author, size, date, a format label, a
 * cover image and a state-dependent look. create inflates the row layout and wraps it. Size and
 * date are shown or hidden depending on whether the node supplies them. The cover is loaded by
 * Glide from the item's icon URL or reset to a default drawable. In the DISABLED state an open
 * button forwards the node to the listener given through setItemListener.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java.text.DateFormat;
import java.util.Date;

public class GetBooksViewHolder extends ActionModeManager.ViewHolder {
    public final ImageView icon;
    public final ImageView iconOverlay;
    public final TextView title;
    public final TextView author;
    public final TextView size;
    public final TextView date;
    public final TextView errorReason;
    public final View progress;
    public final Button openButton;
    /**
     * Assigned only by setItemListener and read only when the open button of a DISABLED row is
     * clicked.
     */
    private GetBooksFragment.ItemListener listener;

    /**
     * Resolves every child view by id once, so later binds reuse the references; the superclass
     * receives the ActionModeManager.
     */
    public GetBooksViewHolder(View itemView, ActionModeManager actionModeManager) {
        super(itemView, actionModeManager);

        icon = itemView.findViewById(R.id.icon);
        iconOverlay = itemView.findViewById(R.id.icon_overlay);
        title = itemView.findViewById(R.id.title);
        size = itemView.findViewById(R.id.size);
        date = itemView.findViewById(R.id.date);
        author = itemView.findViewById(R.id.author);
        progress = itemView.findViewById(R.id.progress);
        errorReason = itemView.findViewById(R.id.error_reason);
        openButton = itemView.findViewById(R.id.open);
    }

    @StringRes
    private static int getErrorMessageId(ErrorReason reason) {
        switch (reason) {
            case BOOK_CORRUPTED:
            case BOOK_CORRUPTED_STORE:
                return R.string.getbooks_error_corrupted;
            case NOT_ENOUGH_SPACE:
                return R.string.getbooks_error_not_enough_space;
            case CANNOT_CREATE_DIRECTORY:
                return R.string.getbooks_error_cannot_create_directory;
            default:
                return R.string.getbooks_error_unknown;
        }
    }

    /**
     * Inflates item_getbooks with the parent used only for layout parameters; the view is not
     * attached to the parent here.
     */
    public static GetBooksViewHolder create(ViewGroup parent, ActionModeManager actionModeManager) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new GetBooksViewHolder(layoutInflater.inflate(R.layout.item_getbooks, parent, false), actionModeManager);
    }

    /**
     * Formats the byte count as a short, unit-suffixed string for the context's locale. It also
     * makes the field visible again, undoing an earlier hideSize on a reused row.
     */
    private void showSize(Context context, Long size) {
        this.size.setVisibility(View.VISIBLE);
        this.size.setText(Formatter.formatShortFileSize(context, size));
    }

    private void hideSize() {
        // INVISIBLE rather than GONE keeps the field's space, so rows without a size keep the same
        // layout.
        this.size.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the default-locale date format, which has no time part, and re-shows a field hidden for
     * an earlier item.
     */
    private void showDate(Date date) {
        this.date.setVisibility(View.VISIBLE);
        this.date.setText(DateFormat.getDateInstance().format(date));
    }

    private void hideDate() {
        this.date.setVisibility(View.INVISIBLE);
    }

    /**
     * Glide fetches the URL scaled to the cover dimensions from resources. The no-cover drawable
     * shows while loading and stays if loading fails.
     */
    private void loadCover(Resources resources, String url) {
        Glide.with(itemView.getContext()).load(url)
                .override(resources.getDimensionPixelSize(R.dimen.getbooks_cover_width),
                        resources.getDimensionPixelSize(R.dimen.getbooks_cover_height))
                .placeholder(R.drawable.def_img_book_nocover)
                .error(R.drawable.def_img_book_nocover)
                .into(icon);
    }

    /**
     * Clearing first cancels any Glide request still tied to this icon from a previous item, so a
     * late result cannot replace the default drawable set next.
     */
    private void resetCover() {
        Glide.with(itemView.getContext()).clear(icon);
        icon.setImageResource(R.drawable.def_img_book_nocover);
    }

    /**
     * The clicked view is ignored; the listener receives the item's node, so setItemListener must
     * have been called before this runs.
     */
    private void onDownloadClick(GetBooksAdapter.Item item, View v) {
        listener.openBook(item.getNode());
    }

    public void bind(final GetBooksAdapter.Item item) {

        super.toggleSelection();

        // Null nodes and directory nodes, such as TitleFSNode, stop here, so none of the views
        // below are updated for them.
        if (item.getNode() == null || item.getNode().getType() == FSNode.Type.DIR) {
            return;
        }

        Context context = itemView.getContext();
        Resources resources = context.getResources();

        title.setText(item.getNode().getTitle());
        // A missing subtitle becomes an empty string, which clears any author text left by a
        // previous item.
        author.setText(item.getNode().getSubtitle().orElse(""));
        // Each optional field either fills and shows its view or hides it; for example, a node
        // without a modified date hides the date view.
        item.getNode().getSize()
                .ifPresentOrElse(size -> GetBooksViewHolder.this.showSize(context, size),
                        GetBooksViewHolder.this::hideSize);
        item.getNode().getModifiedDate()
                .ifPresentOrElse(date -> GetBooksViewHolder.this.showDate(date),
                        GetBooksViewHolder.this::hideDate);

        // DIR cannot reach this switch because of the early return. Unknown files get no label,
        // while PDF and EPUB files get their badge.
        switch (item.getNode().getType()) {
            case FILE_UNKNOWN:
                iconOverlay.setVisibility(View.INVISIBLE);
                break;

            case FILE_PDF:
                iconOverlay.setVisibility(View.VISIBLE);
                iconOverlay.setImageResource(R.drawable.def_ic_label_pdf);
                break;

            case FILE_EPUB:
                iconOverlay.setVisibility(View.VISIBLE);
                iconOverlay.setImageResource(R.drawable.def_ic_label_epub);
                break;
        }

        // Load the cover or just reset to the default one if there is no cover url
        item.getIcon().ifPresentOrElse(url -> GetBooksViewHolder.this.loadCover(resources, url), GetBooksViewHolder.this::resetCover);

        // Every state sets the progress view, enabled flag, background, error text and open
        // button, so nothing from a row's previous state survives rebinding.
        switch (item.getState()) {
            case NORMAL:
                progress.setVisibility(View.GONE);
                itemView.setEnabled(true);
                itemView.setBackgroundResource(R.drawable.sel_list_bg);
                errorReason.setText(null);
                openButton.setVisibility(View.GONE);
                break;

            // Queued rows show progress and cannot be pressed.
            case QUEUED:
                progress.setVisibility(View.VISIBLE);
                itemView.setEnabled(false);
                itemView.setBackgroundResource(R.drawable.sel_list_bg);
                errorReason.setText(null);
                openButton.setVisibility(View.GONE);
                break;

            // The row itself is disabled, but its open button is shown and wired to this item,
            // replacing any listener set for an earlier item.
            case DISABLED:
                progress.setVisibility(View.GONE);
                itemView.setEnabled(false);
                itemView.setBackgroundResource(R.drawable.sel_list_disabled_bg);
                errorReason.setText(null);
                openButton.setVisibility(View.VISIBLE);
                openButton.setOnClickListener(v -> GetBooksViewHolder.this.onDownloadClick(item, v));
                break;

            // Errored rows stay enabled and only change their background and message.
            case ERROR:
                progress.setVisibility(View.GONE);
                itemView.setEnabled(true);
                itemView.setBackgroundResource(R.drawable.sel_list_error_bg);
                // With a null error the text is cleared, because getErrorMessageId cannot
                // take null.
                if (item.getError() != null) {
                    errorReason.setText(getErrorMessageId(item.getError()));
                } else {
                    errorReason.setText(null);
                }
                openButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The same listener serves every later bind of this holder, until it is replaced by another
     * call.
     */
    public void setItemListener(GetBooksFragment.ItemListener itemListener) {
        this.listener = itemListener;
    }
}
