/*
 * Shows a dialog listing up to five pending downloads for the current account that are not yet in
 * the library, each with a checkbox, and schedules the chosen ones through GetBooksService. show()
 * packs the account id and the library's unique ids into the fragment arguments, and onCreate
 * restores them. onCreateView queries the database synchronously to fill the list, using the
 * account id stored in EbookReaderPrefs; the argument id only decides whether a button press
 * schedules anything. For scheduling, books become file-system nodes on the computation scheduler
 * and reach the service as one list.
 */
package com.evderio.ebookreader.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSNode;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownload;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownloadContract;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.schedulers.Schedulers;

public class LatestBooksFragmentDialog extends DialogFragment
{
    /**
     * -1 means no account was passed, and the download buttons then only dismiss the dialog.
     */
    private long accountId = -1;
    /**
     * Unique-id keys already in the library, compared against EbooksComBook.Id.toKey output when
     * candidates are filtered.
     */
    private List<String> presentBookIds = new ArrayList<>();

    private void onCloseClicked(View v)
    {
        dismiss();
    }

    /**
     * Schedules every listed book, whatever its checkbox state.
     */
    private void onSelectAllClicked(LatestBooksAdapter adapter, View v)
    {
        dismiss();
        if ( accountId != -1 )
            downloadSelected(requireContext(), adapter.getAllBooks());
    }

    /**
     * With nothing checked, the dialog stays open and nothing is scheduled.
     */
    private void onSelectedClicked(LatestBooksAdapter adapter, View v)
    {
        if ( adapter.getCheckedBooks().isEmpty() )
            return;

        dismiss();
        if ( accountId != -1 )
            downloadSelected(requireContext(), adapter.getCheckedBooks());
    }

    /**
     * A unique id that does not parse gives an empty Optional, which the pipeline drops.
     */
    private static Optional<EbooksComBook.Id> toBookId(BooksToDownload b)
    {
        return EbooksComBook.Id.tryParse(b.getUniqueId());
    }

    private static Long idValue(EbooksComBook.Id id) {
        return id.bookId;
    }

    private static boolean isNotEmpty(List<EbooksComBook.Id> v)
    {
        return ! v.isEmpty();
    }

    private static EbooksComBook.Id firstId(List<EbooksComBook.Id> v)
    {
        return v.get(0);
    }

    /**
     * Orders ids ascending by sortOrder.
     */
    private static int compareIds(EbooksComBook.Id id1, EbooksComBook.Id id2)
    {
        return Long.compare(id1.sortOrder, id2.sortOrder);
    }

    private boolean isNotPresent(String b)
    {
        return ! presentBookIds.contains(b);
    }

    /**
     * The arguments are swapped in the call, so sorting with this comparator orders books by type,
     * descending.
     */
    private static int compareBooksDescending(EbooksComBook a, EbooksComBook b) {
        return b.type.compareTo(a.type);
    }

    /**
     * Uses the account id from preferences, not the dialog's accountId field.
     */
    private static void startGetBooksService(Context context, FSProvider fsProvider, List<EbooksComFSNode> nodes)
    {
        GetBooksService.scheduleFsNodes(
                context,
                EbookReaderPrefs.Accounts.getAccountId(),
                fsProvider,
                nodes);
    }

    /**
     * An inner stream picks candidate keys and an outer stream sorts the loaded books. For
     * example, pending ids A and B (both book 7) and C (book 9) group into {7: [A, B], 9: [C]}.
     * The first id of each group, A and C, is taken in encounter order within its group. A and C
     * are then sorted by sortOrder, turned into keys, stripped of keys already in the library and
     * capped at five before one getByUniqueIds query. The cap counts keys, so fewer books show if
     * that query returns fewer rows.
     */
    private List<EbooksComBook> loadLatestBooks(Context context, long accountId) {
        return StreamSupport.stream(
                    // load EbooksComBooks for BookToDownload
                    EbooksComBookContract.getByUniqueIds(
                            context,
                            // load pending downloads (accountId)
                            StreamSupport.stream(StreamSupport.stream(BooksToDownloadContract.getBooksForAccount(context, accountId))
                            // convert BooksToDownload to EbooksComBook.Id by converting uniqueId to EbooksComBook.Id
                            .map( b -> toBookId(b) )
                            // skip unique ids that failed to parse
                            .filter( o -> o.isPresent() )
                            // unwrap parsed ids
                            .map( o -> o.get() )
                            // group ids by book id
                            .collect(Collectors.groupingBy(id -> idValue(id)))
                            // take the groups
                            .values())
                    // filter by ids with list not empty in ids map
                    .filter( id -> isNotEmpty(id))
                    // take the first id of each group
                    .map( id -> firstId(id))
                    // sort ids in ascending order
                    .sorted( (id1, id2) -> compareIds(id1, id2))
                    // get uniqueId from EbooksComBook.Id
                    .map(EbooksComBook.Id::toKey)
                    // filter bookIds as not already present in the library
                    .filter( bookUniqueId -> isNotPresent(bookUniqueId))
                    // take first 5 items
                    .limit(5)
                    // collect to list
                    .collect(Collectors.toList())))
                    // sort EbooksComBooks in descending order
                    .sorted((a, b) -> compareBooksDescending(a, b))
                    // collect to list
                    .collect(Collectors.toList());
    }

    /**
     * Returns without doing anything when no provider with that id is registered. Each book
     * becomes an EbooksComFSNode on the computation scheduler, and toList gathers them so the
     * service is scheduled once for the whole batch. An empty book list still reaches the service
     * as an empty node list.
     */
    private void downloadSelected(Context context, List<EbooksComBook> books)
    {
        FSProvider fsProvider = EbookReaderApp.getFSProviders().findById("ebookscom").orElse(null);
        if (fsProvider == null)
            return;

        Observable.from(books)
                  .subscribeOn(Schedulers.computation())
                  .map(EbooksComFSNode::new)
                  .toList()
                  .subscribe((nodes) -> startGetBooksService(context, fsProvider, nodes));
    }

    /**
     * Removes any instance already registered under the class-name tag before showing a new one,
     * so the latest arguments are the ones shown. The ids are copied into an ArrayList because
     * Bundle stores string lists only as ArrayList.
     */
    public static void show(FragmentManager fragmentManager, long accountId, @NonNull List<String> presentBookIds)
    {
        String tag = LatestBooksFragmentDialog.class.getName();

        LatestBooksFragmentDialog dialog = (LatestBooksFragmentDialog) fragmentManager.findFragmentByTag(tag);

        if ( dialog != null )
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.remove( dialog );

            transaction.commit();
        }

        dialog = new LatestBooksFragmentDialog();

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putLong("key_account_id", accountId);
        args.putStringArrayList("key_present_books_ids",
                                new ArrayList<>(presentBookIds));

        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    /**
     * Without arguments, the fields keep their defaults. The host activity must be a MainActivity
     * or the cast throws, and hasPendingDownloads is cleared each time the fragment is created,
     * including re-creation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if ( args != null ) {
            accountId = args.getLong("key_account_id", -1);
            presentBookIds = args.getStringArrayList("key_present_books_ids");
        }

        // reset pending downloads flag
        ((MainActivity)getActivity()).hasPendingDownloads = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.latest_books_dialog, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        Button selectedBtn = root.findViewById(R.id.selected);
        Button allBtn = root.findViewById(R.id.all);

        root.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The database queries run here on the main thread, and the adapter receives a list that
        // is already sorted.
        LatestBooksAdapter adapter = new LatestBooksAdapter(
                loadLatestBooks(requireContext(), EbookReaderPrefs.Accounts.getAccountId()));

        recyclerView.setAdapter(adapter);

        allBtn.setOnClickListener((v) -> onSelectAllClicked(adapter, v));

        selectedBtn.setOnClickListener((v) -> onSelectedClicked(adapter, v));

        return root;
    }

    /**
     * Keeps each book's checked state in an Item rather than in the recycled row view, so
     * scrolling neither loses nor mixes up selections.
     */
    class LatestBooksAdapter extends RecyclerView.Adapter<LatestBooksAdapter.ViewHolder>
    {
        class Item
        {
            public EbooksComBook book;
            public boolean checked;

            public Item(EbooksComBook book, boolean checked)
            {
                this.book = book;
                this.checked = checked;
            }
        };

        class ViewHolder extends RecyclerView.ViewHolder
        {
            CheckBox checkBox;

            public ViewHolder(View v)
            {
                super(v);

                checkBox = v.findViewById(R.id.checkbox);
            }
        };

        private List<Item> items = new ArrayList<>();

        public LatestBooksAdapter(List<EbooksComBook> books)
        {
            items.addAll(StreamSupport.stream(books)
                         .map(book -> createItem(book))
                         .collect(Collectors.toList()));
        }

        private static EbooksComBook getBook(Item i) { return i.book; }

        private static boolean isChecked(Item i) {
            return i.checked;
        }

        private static EbooksComBook getItemBook(Item i) { return i.book; }

        /**
         * Every row starts unchecked.
         */
        private Item createItem(EbooksComBook b) { return new Item(b, false); }

        public List<EbooksComBook> getAllBooks() {
            return StreamSupport.stream(this.items).map((i) -> getBook(i)).collect(Collectors.toList());
        }

        /**
         * Returns a new list in display order; the click handlers call it and test whether it is
         * empty.
         */
        public List<EbooksComBook> getCheckedBooks() {
            return StreamSupport.stream(this.items).filter((i) -> isChecked(i)).map((i) -> getItemBook(i)).collect(Collectors.toList());
        }

        private static void setItemChecked(Item i, CompoundButton c, boolean checked) { i.checked = checked; }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position)
        {
            Item item = items.get(position);
            vh.checkBox.setText(item.book.title);
            // Detaching the listener first stops setChecked from writing a recycled row's state
            // into the item that row showed before.
            vh.checkBox.setOnCheckedChangeListener(null);
            vh.checkBox.setChecked(item.checked);
            vh.checkBox.setOnCheckedChangeListener((c, checked) -> setItemChecked(item, c, checked));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.latest_books_dialog_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };
}
