/*
 * Drives one dialog through note modes chosen by changeNoteViewTo. On show it asks the subclass
 * for the note list: an empty list opens a new note from createNote in write mode, otherwise the
 * texts are listed. Tapping an item views that note, edit switches to edit mode, back reloads the
 * list, and delete calls the subclass delete and then dismisses. mNotes and mCurrentNote are the
 * shared state, and dismiss resets both.
 */
package com.cyneren.ebooks.ebookreader.library.dialogs;

import android.content.Context;
import android.graphics.Typeface;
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
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.cyneren.ebooks.ebookreader.utils.NoWhiteSpacesTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Note dialog with four modes: write, edit, view one note and list notes. Subclasses supply the
 * storage through delete, save, createNote and getNoteList.
 */
public abstract class AbstractNoteCommonDialog extends EBookReaderDialog {
	/**
	 * Mode codes for changeNoteViewTo; NONE_TYPE_VIEW clears the text fields and detaches the
	 * button listeners.
	 */
	private static final int NONE_TYPE_VIEW 		 = 0;
	private static final int WRITE_NOTE_TYPE_VIEW	 = 1;
	private static final int EDIT_NOTE_TYPE_VIEW	 = 2;
	private static final int VIEW_A_NOTE_TYPE_VIEW 	 = 3;
	private static final int VIEW_NOTES_TYPE_VIEW	 = 4;
	
	private final Typeface mTf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
	
	private String mTitleWriteNoteString;
	private String mTitleEditNoteString;
	private String mTitleViewANoteString;
	private String mTitleViewNotesString;
	
	private String mDeleteButtonString;
	private String mSaveButtonString;
	private String mEditButtonString;
	private String mNewButtonString;
	private String mBackButtonString;

	private Button mBntLeft;
	private Button mBntRight;
	
	protected EditText mWriteEditText;
	private TextView mViewTextNote;
	/**
	 * Note being shown or edited; the view and edit modes read its text, so it must be set before
	 * switching to them.
	 */
	protected IAnnotation mCurrentNote;
	
	private Spinner mSpinner;
	private ListView mListNoteView;
	/**
	 * Holds the very list getNoteList returned, so the clear in dismiss empties that same list
	 * object.
	 */
	private List<IAnnotation> mNotes = new ArrayList<>();
	
	
	public AbstractNoteCommonDialog(Context context) {
		super(context);
		setContent(R.layout.dialog_common_note);
		initDialog(context);
	}
	
	protected abstract void delete();
	protected abstract void save();
	protected abstract IAnnotation createNote();
	protected abstract List<IAnnotation> getNoteList();
	
	private void initDialog(Context context) {
		mTitleWriteNoteString = context.getString(R.string.title_dialog_write_a_note);
		mTitleEditNoteString = context.getString(R.string.title_dialog_edit_a_note);
		mTitleViewANoteString = context.getString(R.string.title_dialog_view_a_note);
		mTitleViewNotesString = context.getString(R.string.title_dialog_view_notes);
		
		mDeleteButtonString = context.getString(R.string.delete_text_button_dialog);
		mSaveButtonString = context.getString(R.string.save_text_button_dialog);
		mEditButtonString = context.getString(R.string.edit_text_button_dialog);
		mNewButtonString = context.getString(R.string.new_text_button_dialog);
		mBackButtonString = context.getString(R.string.back_text_button_dialog);
		
		mWriteEditText = (EditText)findViewById(R.id.write_text_dialog_common_note);
		mWriteEditText.addTextChangedListener(new NoWhiteSpacesTextWatcher());
		mWriteEditText.setLongClickable(false);

		mViewTextNote = (TextView)findViewById(R.id.view_text_dialog_common_note);
		mViewTextNote.setMovementMethod(new ScrollingMovementMethod());
		
		mListNoteView = (ListView)findViewById(R.id.list_dialog_common_notes);
		mListNoteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mNotes directly, which works because the adapter strings are
				// built from mNotes in the same order.
				mCurrentNote = mNotes.get(position);
				changeNoteViewTo(VIEW_A_NOTE_TYPE_VIEW);
			}
		});

		mSpinner = (Spinner)findViewById(R.id.spinner_dialog_common_note);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, 
				R.array.share_note, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		
		mBntLeft = (Button)findViewById(R.id.left_button_dialog_common_note);
		mBntRight = (Button)findViewById(R.id.right_button_dialog_common_note);
	}
	
	private void updateContent() {
		mNotes = getNoteList();
		int numberOfNotes = mNotes.size();
		// With no notes there is nothing to list, so a fresh note from createNote opens straight
		// in write mode.
		if (numberOfNotes == 0) {
			mCurrentNote = createNote();
			changeNoteViewTo(WRITE_NOTE_TYPE_VIEW);
		} else {
			List<String> strings = new ArrayList<>();
			for (IAnnotation note : mNotes) {
				strings.add(note.getText().toString());
			}
			
			ListAdapter adapter = new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_list_item_1, strings) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// simple_list_item_1 yields a TextView, which the casts rely on; each row is
					// one serif line at 16 sp, cut with an ellipsis at the end.
					View view = super.getView(position, convertView, parent);
					((TextView)view).setSingleLine(true);
					((TextView)view).setEllipsize(TextUtils.TruncateAt.END);
					((TextView)view).setTypeface(mTf);
					((TextView)view).setTextSize(16);
					
					return view;
				}
			};
			mListNoteView.setAdapter(adapter);

			changeNoteViewTo(VIEW_NOTES_TYPE_VIEW);
		}
	}
	
	@Override
	public void show() {
		// The mode and content are chosen from a fresh note list before the dialog becomes
		// visible.
		updateContent();
		super.show();
	}

	@Override
	public void dismiss() {
		// NONE mode empties both text fields and detaches the button listeners before the notes
		// are dropped, so the next show starts clean.
		changeNoteViewTo(NONE_TYPE_VIEW);
		mNotes.clear();
		mCurrentNote = null;
		UtilsIme.hideIme(getContext(), mWriteEditText);
		super.dismiss();
	}

	private void changeNoteViewTo(int viewTypeID) {
		// Each mode starts with all content widgets and both buttons hidden, so a case only shows
		// what it needs.
		mWriteEditText.setVisibility(View.GONE);
		mListNoteView.setVisibility(View.GONE);
		mViewTextNote.setVisibility(View.GONE);
		
		mBntLeft.setVisibility(View.GONE);
		mBntRight.setVisibility(View.GONE);

		switch (viewTypeID) {
		case WRITE_NOTE_TYPE_VIEW:
			setTitleEBookReaderTitle(mTitleWriteNoteString);

			mWriteEditText.setVisibility(View.VISIBLE);
			mWriteEditText.requestFocus();
			// Write mode offers delete even for a note not yet saved; that listener runs the
			// subclass delete and then dismisses.
			mBntLeft.setText(mDeleteButtonString);
			mBntLeft.setVisibility(View.VISIBLE);
			mBntLeft.setOnClickListener(delete);
			mBntRight.setText(mSaveButtonString);
			mBntRight.setVisibility(View.VISIBLE);
			mBntRight.setOnClickListener(save);
			break;
		case EDIT_NOTE_TYPE_VIEW:
			setTitleEBookReaderTitle(mTitleEditNoteString);

			mWriteEditText.setVisibility(View.VISIBLE);
			String textNote = mCurrentNote.getText().toString();
			mWriteEditText.setText(textNote);
			// Puts the cursor after the existing text, for example at position 12 for a
			// 12-character note.
			mWriteEditText.setSelection(textNote.length());
			mWriteEditText.requestFocus();
			mBntLeft.setText(mDeleteButtonString);
			mBntLeft.setVisibility(View.VISIBLE);
			mBntLeft.setOnClickListener(delete);
			mBntRight.setText(mSaveButtonString);
			mBntRight.setVisibility(View.VISIBLE);
			mBntRight.setOnClickListener(save);

			break;
		case VIEW_A_NOTE_TYPE_VIEW:
			setTitleEBookReaderTitle(mTitleViewANoteString);

			mViewTextNote.setVisibility(View.VISIBLE);
			mViewTextNote.setText(mCurrentNote.getText().toString());
			mViewTextNote.requestFocus();
			mBntLeft.setText(mBackButtonString);
			mBntLeft.setVisibility(View.VISIBLE);
			mBntLeft.setOnClickListener(back);

			mBntRight.setText(mEditButtonString);
			mBntRight.setVisibility(View.VISIBLE);
			mBntRight.setOnClickListener(edit);
			break;
		case VIEW_NOTES_TYPE_VIEW:
            setTitleEBookReaderTitle(mTitleViewNotesString);

            mListNoteView.setVisibility(View.VISIBLE);

			mBntLeft.setText(mNewButtonString);
			mBntLeft.setVisibility(View.VISIBLE);
			mBntLeft.setOnClickListener(createNew);

			// The right button stays hidden in list mode, and its listener is dropped too.
			mBntRight.setOnClickListener(null);
			break;
		case NONE_TYPE_VIEW:
			mBntLeft.setOnClickListener(null);
			mBntRight.setOnClickListener(null);
			mWriteEditText.setText("");
			mViewTextNote.setText("");
			break;
			default:
			break;
		}
	}
	
	/**
	 * Button listeners
	 */
	View.OnClickListener delete = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			delete();
			dismiss();
		}
	};
	
	View.OnClickListener save = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Saving leaves the dialog open in its current mode; any dismissal is up to the
			// subclass.
			save();
		}
	};
	
	View.OnClickListener createNew = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCurrentNote = createNote();
            changeNoteViewTo(WRITE_NOTE_TYPE_VIEW);
		}
	};
	
	View.OnClickListener back = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// updateContent chooses the mode: the list view, or with no notes a new note in write
			// mode.
			updateContent();
		}
	};
	
	View.OnClickListener edit = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            changeNoteViewTo(EDIT_NOTE_TYPE_VIEW);
		}
	};
}
