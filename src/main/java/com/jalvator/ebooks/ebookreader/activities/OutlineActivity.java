/*
 * Lists a document's table of contents and returns the chosen entry's page to the caller.
 * prepareIntent packs a native document handle into the intent, and onCreate uses that handle to
 * load the outline through MuPdfOutline, falling back to an empty list when the handle is absent.
 * Tapping an entry sets RESULT_OK with the page and finishes the activity; leaving any other way
 * keeps the RESULT_CANCELED set in onCreate.
 */
package com.jalvator.ebooks.ebookreader.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BaseActivity;
import com.evderio.ebookreader.constants.IntentKey;
import com.jalvator.ebooks.ebookreader.adapters.OutlineAdapter;
import com.jalvator.ebooks.ebookreader.model.OutlineLink;

import java.util.ArrayList;
import java.util.List;

import org.melrodex.droids.mupdf.codec.MuPdfOutline;

public class OutlineActivity extends BaseActivity implements OnItemClickListener {

    public static final String KEY_DOCUMENT_HANDLE = "doc_handle";
    private static final int NO_HANDLE = 0;
    private ListView mChaptersList;
    private OutlineAdapter mChaptersAdapter;
    private ImageButton mBackButton;
    /**
     * Backing list shared by the adapter and onItemClick, so a clicked list position indexes
     * directly into it.
     */
    List<OutlineLink> outlineLinks;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chapters);
        
        // A missing extra yields NO_HANDLE (0), which is treated as no document.
        long documentHandle = getIntent().getLongExtra(KEY_DOCUMENT_HANDLE, NO_HANDLE);
        if (documentHandle != NO_HANDLE) {
            MuPdfOutline codecOutline = new MuPdfOutline(documentHandle);
            outlineLinks = codecOutline.getOutline();
        } else {
            outlineLinks = new ArrayList<OutlineLink>();
        }
        initGUI();
        // Default result, so finishing through the back button or system back reports
        // cancellation.
        setResult(RESULT_CANCELED);
    }

    private void initGUI() {
    	mBackButton = (ImageButton)findViewById(R.id.button1);
		Drawable back = getResources().getDrawable(R.drawable.selector_action_panel_back);
        mBackButton.setImageDrawable(back);
		
		TextView caption = (TextView) findViewById(R.id. textViewCaption);
		caption.setText(getString(R.string.tab_caption_Contents));
		
		ImageButton button2 = (ImageButton) findViewById(R.id.button2);
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		button2.setVisibility(View.INVISIBLE);

		mChaptersAdapter = new OutlineAdapter(this, outlineLinks);
        mChaptersList = (ListView) findViewById(R.id.chaptersList);
        mChaptersList.setAdapter(mChaptersAdapter);
        mChaptersList.setBackgroundResource(R.drawable.chapters_bg);

        mChaptersList.setOnItemClickListener(this);
        
        mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    /**
     * Builds the intent that onCreate expects; the handle must be nonzero for an outline to be
     * loaded.
     */
    public static Intent prepareIntent(Context context, long documentHandle) {
        Intent intent = new Intent(context, OutlineActivity.class);
        intent.putExtra(KEY_DOCUMENT_HANDLE, documentHandle);
        return intent;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // Stores the entry's target page minus one under the targetPageNumber key; for example, an
        // entry with targetPage 5 sends 4.
        result.putExtra(IntentKey.targetPageNumber.name(), outlineLinks.get(position).targetPage-1);
        setResult(RESULT_OK, result);
        finish();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }    
}
