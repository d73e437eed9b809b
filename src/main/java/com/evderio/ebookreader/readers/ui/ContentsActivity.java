/*
 * Shows a book's table of contents as a list and returns the chosen entry to the activity that
 * opened it. start() launches it for a result, with the app plugin and book id as extras; onCreate
 * then has the plugin load the entries on a background scheduler and delivers them on the main
 * thread to showContents, which builds an indented list. Tapping an entry returns its target with
 * RESULT_OK, while the Up button returns RESULT_CANCELED. Missing extras, a null plugin or a load
 * error all show an empty list, and the pending load is unsubscribed in onDestroy.
 */
package com.evderio.ebookreader.readers.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.constants.IntentKeys;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.models.ReaderContentsTarget;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.EBookProgressBar;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContentsActivity extends BaseActivity {
    private ArrayAdapter<ContentsItem> contentsAdapter;
    /**
     * Kept so onDestroy can stop a load that is still running; stays null when no load was
     * started.
     */
    private Subscription contentsSubscription;

    private void showContents(List<ContentsItem> items) {
        // A new adapter and click listener are installed on every call, replacing any earlier
        // list.
        this.contentsAdapter = new ArrayAdapter<ContentsItem>(this, R.layout.item_contents, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                Resources res = getContext().getResources();
                int padding = res.getDimensionPixelSize(R.dimen.list_item_padding);
                int shift = res.getDimensionPixelSize(R.dimen.contents_padding);

                // Left padding grows linearly with the item's getPage() value: with padding 16px,
                // shift 8px and getPage() 2, the left padding is 16 + 2 * 8 = 32px.
                v.setPadding(padding + getItem(position).getPage() * shift, 0, padding, 0);

                return v;
            }
        };
        ListView lv = findViewById(R.id.contents);
        lv.setAdapter(contentsAdapter);
        lv.setOnItemClickListener(this::onContentsItemClick);
    }

    private void onContentsItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentsItem item = contentsAdapter.getItem(position);
        ReaderContentsTarget target = item.getTarget();

        Intent data = new Intent();
        data.putExtra(IntentKeys.TARGET.name(), target);
        // The target goes back under the TARGET key, so the caller can read it from the result
        // Intent it receives for its request code.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Runs on the computation thread; emits the whole list as a single item and then completes. An
     * exception thrown here is passed by RxJava to the error callback, onLoadError.
     */
    private void loadContents(AppPlugin plugin, Intent intent, Subscriber<? super List<ContentsItem>> subscriber) {
        List<ContentsItem> contents = plugin.loadContents(this, intent.getExtras().getLong(IntentKeys.BOOK_ID.name()));
        subscriber.onNext(contents);
        subscriber.onCompleted();
    }

    /**
     * Error path: an empty list is shown instead of the entries, and the progress bar is hidden,
     * just as on completion.
     */
    private void onLoadError(EBookProgressBar progressBar, Throwable throwable) {
        showContents(Collections.emptyList());
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Completion callback; it runs only after the list has been delivered to showContents.
     */
    private static void hideProgress(EBookProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
    }

    private void handleNotification(Intent intent, UtilNotification.NotificationType type) {
        UtilNotification.finishWithResult(this, intent);
    }

    /**
     * The plugin travels as a Serializable extra and is read back with getSerializable in
     * onCreate; the result comes back under requestCode.
     */
    public static void start(Activity caller, int requestCode, AppPlugin plugin, long bookId) {
        Intent intent = new Intent(caller, ContentsActivity.class);
        intent.putExtra(IntentKeys.APP_PLUGIN.name(), plugin);
        intent.putExtra(IntentKeys.BOOK_ID.name(), bookId);

        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contents);

        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ab_ic_back);

        actionBar.setTitle(R.string.activity_contents);

        EBookProgressBar progressBar = findViewById(R.id.progressBar);

        Intent intent = getIntent();
        // Both extras must be present before a load starts; otherwise an empty list is shown.
        if (intent != null && intent.getExtras().containsKey(IntentKeys.APP_PLUGIN.name()) &&
                intent.getExtras().containsKey(IntentKeys.BOOK_ID.name())) {
            AppPlugin plugin = (AppPlugin) intent.getExtras().getSerializable(IntentKeys.APP_PLUGIN.name());
            if (plugin != null) {
                // subscribeOn keeps the plugin's loading off the UI thread, and observeOn delivers
                // the list, error and completion back on the main thread, where the adapter and
                // views can be changed.
                contentsSubscription = Observable.<List<ContentsItem>>create(subscriber -> loadContents(plugin, intent, subscriber))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showContents, throwable -> onLoadError(progressBar, throwable), () -> hideProgress(progressBar));
            } else {
                // A null plugin cannot load anything, so an empty list is shown without starting a
                // load.
                showContents(Collections.emptyList());
            }
        } else {
            showContents(Collections.emptyList());
        }
    }

    @Override
    protected void onDestroy() {
        if (contentsSubscription != null) {
            // Unsubscribing stops a load that finishes after the activity is destroyed from
            // calling back into its views.
            contentsSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Notification intents that arrive while this screen is open are passed to
        // UtilNotification, which can finish the activity with a result.
        UtilNotification.handleNotificationIntent(intent, type -> this.handleNotification(intent, type));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button leaves without a selection, and the caller sees RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
