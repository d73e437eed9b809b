/*
 * Shows a dialog listing up to five importable books as checkboxes and queues either the ticked
 * books or all listed books for download. The adapter keeps each row's checked state in its own
 * Item objects rather than in the views. On a choice, the dialog closes and each book is marked as
 * downloading. Each book is then wrapped as a file-system node, and the nodes are passed as one
 * list to the download service.
 */
package com.evderio.ebookreader.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.evderio.ebookreader.BooksStateManager;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSNode;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.models.DownloadingState;
import com.evderio.ebookreader.getbooks.GetBooksService;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.schedulers.Schedulers;

public class LatestBooksFragmentDialog extends DialogFragment {

    /**
     * Any dialog already shown under the class-name tag is removed first, so only one copy is on
     * screen. The account id goes into the arguments bundle so it is still there when the fragment
     * is recreated.
     */
    public static void show(FragmentManager fm, long accountId) {
        String name = LatestBooksFragmentDialog.class.getName();
        FragmentTransaction transaction = fm.beginTransaction();
        LatestBooksFragmentDialog fragment = (LatestBooksFragmentDialog) fm.findFragmentByTag(name);

        if (fragment != null) {
            transaction.remove(fm.findFragmentByTag(name));
        }

        fragment = new LatestBooksFragmentDialog();
        fragment.setStyle(STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putLong("key_account_id", accountId);
        fragment.setArguments(args);
        // Showing through the same transaction commits the removal of the previous dialog
        fragment.show(transaction, name);
    }

    /**
     * -1 means no account id was passed. The add buttons then only close the dialog and schedule
     * nothing.
     */
    private long mAccountId = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mAccountId = args.getLong("key_account_id", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater ___, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.latest_books_dialog, container, false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        Button btnAddSelected = (Button) root.findViewById(R.id.selected);
        Button btnAddAll = (Button) root.findViewById(R.id.all);
        View clBtnClose = root.findViewById(R.id.close);

        clBtnClose.setOnClickListener(__ -> dismiss());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The list is built from the account id stored in preferences and cut to its first
        // entries. For example, eight importable books show only the first five, in the order
        // returned.
        LatestBooksAdapter adapter = new LatestBooksAdapter(
                StreamSupport.stream(EbooksComBookContract.getBooksForImport(getActivity(), EbookReaderPrefs.Accounts.getEbooksComAccountId()))
                        .limit(5)
                        .collect(Collectors.toList()),
                new ItemListener() {
                    @Override
                    public void onItemClick(int position, boolean isChecked) {

                    }

                    @Override
                    public void allDeselected() {

                    }
                });

        recyclerView.setAdapter(adapter);

        btnAddAll.setOnClickListener(__ -> {
            dismiss();
            if (mAccountId != -1) scheduleEbooksCom(getActivity(), adapter.getAllBooks());
        });

        // With nothing ticked, this button does nothing and the dialog stays open.
        btnAddSelected.setOnClickListener(__ -> {
            if (!adapter.getSelectedBooks().isEmpty()) {
                dismiss();
                if (mAccountId != -1) scheduleEbooksCom(getActivity(), adapter.getSelectedBooks());
            }
        });

        return root;
    }

    private void scheduleEbooksCom(Context ctx, List<EbooksComBook> list) {
        // If no provider is registered as "ebookscom", no book is marked or scheduled.
        FSProvider provider = EbookReaderApp.getFSProviders().byIdentifierOpt("ebookscom").map(f -> (FSProvider) f).orElse(null);

        if (provider != null) {
            // This runs on the computation scheduler and marks each book DOWNLOADING one at a
            // time. toList then gathers the nodes so GetBooksService.schedule is called once with
            // the whole batch. An empty list still reaches schedule, with no nodes.
            Observable
                    .from(list)
                    .subscribeOn(Schedulers.computation())
                    .doOnNext(b -> BooksStateManager.updateState(ctx, b.uniqueId, DownloadingState.DOWNLOADING, null))
                    .map(b -> new EbooksComFSNode(b))
                    .toList()
                    .subscribe(v -> GetBooksService.schedule(ctx, provider, v));
        }
    }

    class LatestBooksAdapter extends RecyclerView.Adapter<LatestBooksAdapter.ViewHolder> {

        /**
         * Holds one Item per book, in the order given, and is the only place the tick state lives.
         */
        private List<Item> mData = new ArrayList<>();
        private ItemListener mListener;

        public LatestBooksAdapter(List<EbooksComBook> books, ItemListener listener) {
            mListener = listener;
            mData.addAll(StreamSupport.stream(books).map(b -> new Item(b, false)).collect(Collectors.toList()));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.latest_books_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Item item = mData.get(position);
            holder.checkBox.setText(item.book.title);
            // The old listener is cleared before setChecked. Otherwise, setting the state of a
            // recycled row would fire the listener of the item it showed before and overwrite that
            // item's flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isChecked);
            holder.checkBox.setOnCheckedChangeListener((__, isChecked) -> {
                // The row is written back to its Item so the tick survives scrolling and
                // recycling.
                item.isChecked = isChecked;

                mListener.onItemClick(position, isChecked);

                // This check runs on every change, so allDeselected fires each time the last
                // ticked item is unticked.
                if (getSelectedBooks().isEmpty()) mListener.allDeselected();
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Rebuilt from mData on each call, so it reflects the ticks at the moment the button is
         * pressed.
         */
        public List<EbooksComBook> getSelectedBooks() {
            return StreamSupport.stream(mData).filter(i -> i.isChecked).map(i -> i.book).collect(Collectors.toList());
        }

        public List<EbooksComBook> getAllBooks() {
            return StreamSupport.stream(mData).map(i -> i.book).collect(Collectors.toList());
        }

        class Item {
            public EbooksComBook book;
            public boolean isChecked;

            public Item(EbooksComBook book, boolean isChecked) {
                this.book = book;
                this.isChecked = isChecked;
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            CheckBox checkBox;

            public ViewHolder(View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            }
        }
    }

    /**
     * The position passed is the adapter index captured when the row was bound.
     */
    public interface ItemListener {
        void onItemClick(int position, boolean isChecked);
        void allDeselected();
    }
}
