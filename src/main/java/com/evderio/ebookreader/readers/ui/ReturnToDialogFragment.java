/*
 * Shows a dialog listing ReaderBackAction entries, newest first, with a default action always
 * added, and reports the tapped entry to an ItemClickListener. newInstance adds the default entry,
 * sorts the list and stores it in the fragment arguments. onCreateDialog reads the list back from
 * those arguments and fills a RecyclerView through ReturnToRecyclerAdapter, whose clicks reach
 * notifyItemClicked. When the fragment is recreated from saved state, the listener is rebound to
 * the host activity's reader controller.
 */
package com.evderio.ebookreader.readers.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.models.ReaderBackAction;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ReturnToDialogFragment extends DialogFragment {

    public interface ItemClickListener {
        void onItemClick(ReaderBackAction item);
    }

    /**
     * Arguments key for the sorted action list.
     */
    private static final String ARG_ACTIONS = "actions";

    @NonNull
    private List<ReaderBackAction> actions = new ArrayList<>();
    /**
     * Not saved with the fragment; taps are dropped while it is null.
     */
    private ItemClickListener itemClickListener;

    @NonNull
    private List<ReaderBackAction> withDefaultAction(@Nullable List<ReaderBackAction> actions) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(ReaderBackAction.defaultAction());
        return actions;
    }

    private void notifyItemClicked(ReaderBackAction item) {
        // Read once into a local, so the null check and the call use the same listener.
        final ItemClickListener listener = itemClickListener;

        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    // Descending order
    private static int compareActions(ReaderBackAction left, ReaderBackAction right) {
        return Long.valueOf(right.getTimestamp()).compareTo(left.getTimestamp());
    }

    public static ReturnToDialogFragment newInstance(List<ReaderBackAction> actions) {
        final ReturnToDialogFragment result = new ReturnToDialogFragment();
        result.setActions(actions);
        final Bundle args = new Bundle();
        // Stored as an ArrayList because putSerializable needs a Serializable list; the entries
        // must also be serializable when the arguments are saved.
        args.putSerializable(ARG_ACTIONS, new ArrayList<>(result.actions));
        result.setArguments(args);
        return result;
    }

    private void setActions(List<ReaderBackAction> actions) {
        this.actions = StreamSupport.stream(withDefaultAction(actions))
                .sorted(ReturnToDialogFragment::compareActions)
                .collect(Collectors.toList());
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public ReturnToDialogFragment() {

    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are lost when the fragment is recreated (rotation, process restore); the arguments
        // are kept, and the listener is taken again from the recreated activity's controller.
        actions = (List<ReaderBackAction>) requireArguments().getSerializable(ARG_ACTIONS);
        // On first creation the listener given through setItemClickListener is kept. The host must
        // be a ReaderActivity, because the cast runs when an item is clicked.
        if (savedInstanceState != null) {
            setItemClickListener(action -> ((ReaderActivity) requireActivity()).getReaderController()
                    .onReturnActionSelected(this, action));
        }
        // The false argument keeps the custom view from being wrapped in a scroll view, leaving
        // scrolling to the RecyclerView.
        final MaterialDialog dialog = new MaterialDialog.Builder(requireContext())
                .customView((R.layout.return_to_dialog_layout), false)
                .build();

        View view = dialog.getCustomView();

        final RecyclerView recyclerView = view.findViewById(R.id.recycler);
        // The adapter receives the sorted list and routes clicks through notifyItemClicked, so
        // whichever listener is current at click time is used.
        final ReturnToRecyclerAdapter adapter = new ReturnToRecyclerAdapter(actions, this::notifyItemClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        return dialog;
    }
}
