/*
 * Manages a book's notes for one spine item and percent range, inside a single dialog with several
 * modes. Setup reads strings, binds views, clears the dialog to an empty mode, then loads notes
 * through the listener using the range stored in the arguments. With no notes it starts a new note
 * in write mode; otherwise it lists them. One left/right button pair is reused by every mode:
 * changeNoteViewTo hides everything, then a per-mode setter shows views and rewires the buttons.
 * mCurrentNote is the shared state that list clicks or createNote set and that view, edit, save
 * and delete read.
 */
package com.belnevo.ebookreader.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.UtilsIme;
import com.cyneren.ebooks.ebookreader.utils.NoWhiteSpacesTextWatcher;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;

import java.util.ArrayList;
import java.util.List;

public class NoteCommonDialogFragment extends AbstractDialogFragment {
	
	/**
	 * Argument keys written by prepareBundle and read by updateContent; both sides must use these
	 * same constants or the range reads back as 0.
	 */
	private static final String SPINE = "SPINE";
	private static final String SPINE_PERCENT_MIN = "SPINE_PERCENT_MIN";
	private static final String SPINE_PERCENT_MAX = "SPINE_PERCENT_MAX";

	/**
	 * Null until updateContent or a click assigns it; setViewANote and setEditNote dereference it,
	 * so those modes must only be reached after it is set.
	 */
	protected EpubAnnotation mCurrentNote;
	private EditText mWriteEditText;
	private TextView mViewTextNote;
	private ListView mListNoteView;
	private Spinner mSpinner;
	
	private Button mBntLeft;
	private Button mBntRight;
	
	private String mTitleWriteNoteString;
	private String mTitleEditNoteString;
	private String mTitleViewANoteString;
	private String mTitleViewNotesString;
	
	private String mDeleteButtonString;
	private String mSaveButtonString;
	private String mEditButtonString;
	private String mNewButtonString;
	private String mBackButtonString;
	
	/**
	 * One typeface instance shared by every list row that updateContent's adapter renders.
	 */
	private final Typeface mTf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

    /**
     * Kept parallel to the list adapter's strings, so ListView position i is mNotes.get(i);
     * updateContent replaces both together.
     */
    private List<EpubAnnotation> mNotes = new ArrayList<EpubAnnotation>();
    
    
    /**
     * Bound to the left button in write and edit modes; it deletes through the listener and closes
     * without saving the field's text.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(final View v) {
			delete();
			dismiss();
		}
	};

	/**
	 * save dismisses the dialog on every path, even when nothing is stored.
	 */
	View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(final View v) {
			save();
		}
	};
	
	/**
	 * List mode's "new" action gets a fresh note from the listener before switching, so save later
	 * routes it by that note's id.
	 */
	View.OnClickListener createNewListener = new View.OnClickListener() {
		public void onClick(final View v) {
			mCurrentNote = createNote();
			changeNoteViewTo(ViewType.WRITE_NOTE);
		}
	};
	
	/**
	 * Reloads the notes from the listener before showing the list, so changes made since the last
	 * load appear.
	 */
	View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(final View v) {
			updateContent();
			changeNoteViewTo(ViewType.VIEW_NOTES);
		}
	};
	
	View.OnClickListener editListener = new View.OnClickListener() {
		public void onClick(final View v) {
			changeNoteViewTo(ViewType.EDIT_NOTE);
		}
	};
	
	/**
	 * Empty text or a null current note skips the listener but still dismisses. An id of -1 marks
	 * a note not yet stored: a new note typed as "abc" with id -1 goes to onSaveNote, one with id
	 * 7 goes to onUpdateNote.
	 */
	protected void save(){
		final String noteText = mWriteEditText.getText().toString();
		if (!TextUtils.isEmpty(noteText) && mCurrentNote != null){
			mCurrentNote.setText(noteText);
			
            if(mCurrentNote.getId() == -1) {
            	getListener().onSaveNote(mCurrentNote);
            } else {
        		getListener().onUpdateNote(mCurrentNote);
            }
		}
		dismiss();
	}
	
	protected void delete(){
		getListener().onDeleteNote(mCurrentNote);
	}
	
	protected List<EpubAnnotation> getNoteList(){
		return getListener().onGetNotes();
	}
	
	/**
	 * The spine index and percent bounds pass straight to the listener; nothing here checks that
	 * min is below max.
	 */
	protected List<EpubAnnotation> getNoteList(final int spin, final int percentInSpinMin, final int percentInSpinMax){
		return getListener().onGetNotes(spin, percentInSpinMin, percentInSpinMax);
	}
	
	protected EpubAnnotation createNote(){
		return getListener().onCreateNote();
	}


	/**
	 * Fixed title and layout; the dialog asks for no dimming and not to be cancelable, so the
	 * buttons' dismiss calls are what close it.
	 */
	@Override
	protected Bundle getDialogSettings(final Bundle arguments) {
		final Bundle settings = new Bundle();
		settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_note_title);
		settings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_common_note);
		settings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
		settings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
		settings.putBoolean(DialogSettings.CANCELABLE.name(), false);
		return settings;
	}

	/**
	 * Order matters: strings must exist before a mode setter uses them, and views must be bound
	 * before changeNoteViewTo touches them; NONE clears texts and listeners, then updateContent
	 * picks the real mode.
	 */
	@Override
	protected void setUpContent(final View view) {
		if (view != null) {
			initStrings();
			initControls(view);
			changeNoteViewTo(ViewType.NONE);
			updateContent();
		}
	}

	@Override
	public void dismiss() {
		// Hides the soft keyboard tied to the edit field before closing; save and the delete
		// listener both close through here.
		UtilsIme.hideIme(getActivity(), mWriteEditText);
		super.dismiss();
	}
	
	private void initStrings(){
		// getActivity must be non-null here, so this runs only while the fragment is attached.
		final Context context = getActivity();
		mTitleWriteNoteString = context.getString(R.string.title_dialog_write_a_note);
		mTitleEditNoteString = context.getString(R.string.title_dialog_edit_a_note);
		mTitleViewANoteString = context.getString(R.string.title_dialog_view_a_note);
		mTitleViewNotesString = context.getString(R.string.title_dialog_view_notes);
		
		mDeleteButtonString = context.getString(R.string.delete_text_button_dialog);
		mSaveButtonString = context.getString(R.string.save_text_button_dialog);
		mEditButtonString = context.getString(R.string.edit_text_button_dialog);
		mNewButtonString = context.getString(R.string.new_text_button_dialog);
		mBackButtonString = context.getString(R.string.back_text_button_dialog);
	}
	
	private void initControls(final View view){
		mWriteEditText = (EditText)view.findViewById(R.id.write_text_dialog_common_note);
		mWriteEditText.addTextChangedListener(new NoWhiteSpacesTextWatcher());
		
		mViewTextNote = (TextView)view.findViewById(R.id.view_text_dialog_common_note);
		mListNoteView = (ListView)view.findViewById(R.id.list_dialog_common_notes);
		mListNoteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// position indexes mNotes, which matches the adapter because updateContent builds
            	// the strings in list order.
            	mCurrentNote = mNotes.get(position);
                changeNoteViewTo(ViewType.VIEW_A_NOTE);
            }
        });
		
		mSpinner = (Spinner)view.findViewById(R.id.spinner_dialog_common_note);
		mBntLeft = (Button)view.findViewById(R.id.left_button_dialog_common_note);
		mBntRight = (Button)view.findViewById(R.id.right_button_dialog_common_note);
		// Lets a long note scroll inside the view-mode text view.
		mViewTextNote.setMovementMethod(new ScrollingMovementMethod());
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.share_note, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);		
	}
	
	private void changeNoteViewTo(final ViewType viewType){
		// Hiding everything first means each setter only has to show its own views; listeners and
		// button texts are replaced by the setter, not here.
		setAllViewsGone();
		switch(viewType){
		    case WRITE_NOTE:
		    	setWriteNote();
		    	break;
		    	
		    case EDIT_NOTE:
		    	setEditNote();
		    	break;
		    	
		    case VIEW_A_NOTE:
		    	setViewANote();
		    	break;
		    	
		    case VIEW_NOTES:
		    	setViewNotes();
		    	break;
		    	
		    case NONE:
		    	setNone();
		    	break;
		}
	}
	
	private void setAllViewsGone(){
		mWriteEditText.setVisibility(View.GONE);
		mListNoteView.setVisibility(View.GONE);
		mViewTextNote.setVisibility(View.GONE);
		mBntLeft.setVisibility(View.GONE);
		mBntRight.setVisibility(View.GONE);
	}
	
	/**
	 * NONE shows nothing and detaches both button listeners so no earlier handler can fire.
	 */
	private void setNone(){
		mBntLeft.setOnClickListener(null);
		mBntRight.setOnClickListener(null);
		
		mWriteEditText.setText("");
		mViewTextNote.setText("");
	}
	
	private void setViewNotes(){
		setTitle(mTitleViewNotesString);
		mListNoteView.setVisibility(View.VISIBLE);
		
		mBntLeft.setText(mNewButtonString);
		mBntLeft.setVisibility(View.VISIBLE);
		mBntLeft.setOnClickListener(createNewListener);
		
		// The right button was hidden by setAllViewsGone; clearing its listener keeps an edit or
		// save handler from surviving into list mode.
		mBntRight.setOnClickListener(null);
	}
	
	private void setViewANote(){
		setTitle(mTitleViewANoteString);
		mViewTextNote.setVisibility(View.VISIBLE);		
		mViewTextNote.setText(mCurrentNote.getText().toString());
		mViewTextNote.requestFocus();
		
		mBntLeft.setText(mBackButtonString);
		mBntLeft.setVisibility(View.VISIBLE);
		mBntLeft.setOnClickListener(backListener);
		
		mBntRight.setText(mEditButtonString);
		mBntRight.setVisibility(View.VISIBLE);
		mBntRight.setOnClickListener(editListener);
	}
	
	private void setEditNote(){
		setTitle(mTitleEditNoteString);
		
		mWriteEditText.setVisibility(View.VISIBLE);
		final String textNote = mCurrentNote.getText().toString();
		mWriteEditText.setText(textNote);
		// Puts the cursor after the last character, e.g. a 12-character note gets selection 12.
		mWriteEditText.setSelection(textNote.length());
		mWriteEditText.requestFocus();
		
		mBntLeft.setText(mDeleteButtonString);
		mBntLeft.setVisibility(View.VISIBLE);
		mBntLeft.setOnClickListener(deleteListener);
		
		mBntRight.setText(mSaveButtonString);
		mBntRight.setVisibility(View.VISIBLE);
		mBntRight.setOnClickListener(saveListener);
	}
	
	private void setWriteNote(){
		setTitle(mTitleWriteNoteString);
		
		// Unlike edit mode, the field is not filled from mCurrentNote; it keeps whatever text it
		// already holds.
		mWriteEditText.setVisibility(View.VISIBLE);
		mWriteEditText.requestFocus();
		
		mBntLeft.setText(mDeleteButtonString);
		mBntLeft.setVisibility(View.VISIBLE);
		mBntLeft.setOnClickListener(deleteListener);
		
		mBntRight.setText(mSaveButtonString);
		mBntRight.setVisibility(View.VISIBLE);
		mBntRight.setOnClickListener(saveListener);
	}
	
	private void updateContent(){
		// getArguments must return a bundle, normally from prepareBundle; a missing key reads as
		// 0.
		Bundle args = getArguments();
		final int spin = args.getInt(SPINE);
		final int percentInSpinMin = args.getInt(SPINE_PERCENT_MIN);
		final int percentInSpinMax = args.getInt(SPINE_PERCENT_MAX);
		
		mNotes = getNoteList(spin, percentInSpinMin, percentInSpinMax);
        final int numberOfNotes = mNotes.size();
        
        // No notes in range: a new note is created and write mode opens directly instead of an
        // empty list.
        if (numberOfNotes == 0){
        	mCurrentNote = createNote();
        	changeNoteViewTo(ViewType.WRITE_NOTE);
        }else{
        	List<String> strings = new ArrayList<String>();
        	for (EpubAnnotation note : mNotes){
        		strings.add(note.getText().toString());
        	}
        	
        	// Rows show the whole note text, cut to one line with an ending ellipsis, in the
        	// shared serif typeface at 16 scaled pixels.
        	ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, strings) {
        	    @Override
        	    public View getView(final int position, final View convertView, final ViewGroup parent) {
        	        View view = super.getView(position, convertView, parent);
        	        ((TextView) view).setSingleLine(true);
        	        ((TextView) view).setEllipsize(TextUtils.TruncateAt.END);
        	        ((TextView) view).setTypeface(mTf);
        	        ((TextView) view).setTextSize(16);
        	        return view;
        	    }
        	};
            mListNoteView.setAdapter(adapter);
            
            changeNoteViewTo(ViewType.VIEW_NOTES);
        }
	}

    /**
     * Builds this dialog's arguments, e.g. prepareBundle(3, 10, 40) makes updateContent ask for
     * notes in spine item 3 between 10 and 40 percent.
     */
    public static Bundle prepareBundle(final int spin, final int percentInSpinMin, final int percentInSpinMax){
    	final Bundle bundle = new Bundle();
    	bundle.putInt(SPINE, spin);
    	bundle.putInt(SPINE_PERCENT_MIN, percentInSpinMin);
    	bundle.putInt(SPINE_PERCENT_MAX, percentInSpinMax);
    	return bundle;
    }
    
    private enum ViewType {
    	NONE, WRITE_NOTE, EDIT_NOTE, VIEW_A_NOTE, VIEW_NOTES
    }
}
