/*
 * Builds the add, rename and delete MaterialDialogs once, in the constructor, and shows one at a
 * time through showDialogFor. showDialogFor stores the CollectionModel that the button callbacks
 * and buildResult read later. Positive buttons write through CollectionsContract. autoDismiss is
 * off, so each callback dismisses its own dialog, and add or rename can stay open when the trimmed
 * name already exists. isAnyDialogShowing and buildResult let the owning fragment save the open
 * dialog and its typed text, and dismissAll closes them.
 */
package com.evderio.ebookreader.collections;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Collection;

public class CollectionsDialogManager
{
	private Handler                   handler;
	private Activity                  activity;
	private MaterialDialog            addDialog;
	private MaterialDialog            renameDialog;
	private MaterialDialog            deleteDialog;
	/**
	 * A single Toast is kept so that repeated duplicate-name warnings reuse it and only its text
	 * is reset.
	 */
	private Toast                     toast;
	/**
	 * Set only by showDialogFor; onDeletePositive, onRenamePositive and buildResult call methods
	 * on it, so showDialogFor must run before them.
	 */
	private CollectionsFragment.CollectionModel model;

	public CollectionsDialogManager(Activity activity)
	{
		this.handler = new Handler();
		this.activity = activity;
		this.toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
		createDialogs();
	}

	/**
	 * Returns the trimmed text, or null when getCustomView() yields no TextView.
	 */
	private String getDialogText(MaterialDialog dialog)
	{
		TextView text = (TextView) dialog.getCustomView();

		if (text != null)
			return text.getText().toString().trim();

		return null;
	}

	private void createAddDialog()
	{
		// With autoDismiss(false) the buttons do not close the dialog on their own; onAddPositive
		// and onAddNegative each call dismiss.
		this.addDialog = new MaterialDialog.Builder(this.activity)
				.title(R.string.collections_add)
				.customView(R.layout.dialog_collection_title, true)
				.positiveText(R.string.btn_ok)
				.negativeText(R.string.btn_cancel)
				.autoDismiss(false)
				.onPositive(this::onAddPositive)
				.onNegative(CollectionsDialogManager::onAddNegative)
				.build();

		// Asks for the soft keyboard to appear with the dialog, so the name can be typed at once.
		this.addDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void createDeleteDialog()
	{
		// The delete dialog's body is a plain message TextView built in code, not the editable
		// title layout used by add and rename.
		TextView message = new TextView(this.activity);
		message.setText(R.string.collections_delete_message);

		this.deleteDialog = new MaterialDialog.Builder(this.activity)
				.title(R.string.collections_delete)
				.customView(message, true)
				.positiveText(R.string.btn_ok)
				.negativeText(R.string.btn_cancel)
				.autoDismiss(false)
				.onPositive(this::onDeletePositive)
				.onNegative(CollectionsDialogManager::onDeleteNegative)
				.build();
	}

	private void createDialogs()
	{
		// All three dialogs exist from construction on, so dismissAll, isAnyDialogShowing and
		// buildResult can use any of them without null checks.
		createAddDialog();
		createRenameDialog();
		createDeleteDialog();
	}

	private void createRenameDialog()
	{
		// Uses the same title layout as the add dialog but is a separate instance, so the text
		// typed into one does not show in the other.
		this.renameDialog = new MaterialDialog.Builder(this.activity)
				.title(R.string.collections_rename)
				.customView(R.layout.dialog_collection_title, true)
				.positiveText(R.string.btn_ok)
				.negativeText(R.string.btn_cancel)
				.autoDismiss(false)
				.onPositive(this::onRenamePositive)
				.onNegative(CollectionsDialogManager::onRenameNegative)
				.build();

		this.renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Blank input closes the dialog without adding anything: for example "   " trims to "",
	 * TextUtils.isEmpty is true and the insert is skipped. A Collection with id -1L and the
	 * trimmed name is used for both the name check and the insert.
	 */
	private void onAddPositive(MaterialDialog dialog, DialogAction dialogAction)
	{
		TextView text = (TextView) dialog.getCustomView();

		if (text != null) {
			String trimmed = getDialogText(dialog);

			if (!TextUtils.isEmpty(trimmed)) {
				Collection collectionModel = new Collection(-1L, trimmed);

				// Keep the dialog open when the name is already taken
				if (CollectionsContract.hasCollectionNamed(this.activity, collectionModel)) {
					showAlreadyExistsToast();
					return;
				}

				CollectionsContract.addCollection(this.activity, collectionModel);
			}
		}

		dialog.dismiss();
	}

	private static void onAddNegative(MaterialDialog dialog, DialogAction dialogAction)
	{
		dialog.dismiss();
	}

	/**
	 * Deletes the collection by the id that came with the model from showDialogFor; no name check
	 * is made.
	 */
	private void onDeletePositive(MaterialDialog dialog, DialogAction dialogAction)
	{
		CollectionsContract.deleteCollection(this.activity,
						this.model.getId());

		dialog.dismiss();
	}

	private static void onDeleteNegative(MaterialDialog dialog, DialogAction dialogAction)
	{
		dialog.dismiss();
	}

	/**
	 * Follows the same steps as onAddPositive, but renames the row with model.getId() to the
	 * trimmed name instead of inserting. The name check uses a Collection with id -1L, not the
	 * model's id.
	 */
	private void onRenamePositive(MaterialDialog dialog, DialogAction dialogAction)
	{
		TextView text = (TextView) dialog.getCustomView();

		if (text != null) {
			String trimmed = getDialogText(dialog);

			if (!TextUtils.isEmpty(trimmed)) {
				Collection collectionModel = new Collection(-1L, trimmed);

				if (CollectionsContract.hasCollectionNamed(this.activity, collectionModel)) {
					showAlreadyExistsToast();
					return;
				}

				CollectionsContract.renameCollection(this.activity,
						this.model.getId(),
						trimmed);
			}
		}

		dialog.dismiss();
	}

	private static void onRenameNegative(MaterialDialog dialog, DialogAction dialogAction)
	{
		dialog.dismiss();
	}

	/**
	 * A fresh CREATE model has a null name, which a TextView shows as empty, so text from an
	 * earlier add is cleared.
	 */
	private void setDialogText(MaterialDialog dialog, String name)
	{
		TextView text = (TextView) dialog.getCustomView();

		if (text != null)
			text.setText(name);
	}

	private void showAlreadyExistsToast()
	{
		this.toast.setText(R.string.collection_already_exists);
		this.toast.show();
	}

	/**
	 * Dismisses the dialogs in turn, so whichever one is open is closed.
	 */
	public void dismissAll()
	{
		this.deleteDialog.dismiss();
		this.addDialog.dismiss();
		this.renameDialog.dismiss();
	}

	/**
	 * Captures the open dialog for saving state. CREATE and UPDATE copy the current trimmed field
	 * text into the model, so text that was typed but not yet confirmed is kept. DELETE needs only
	 * the id and name already stored. The same model object that showDialogFor stored is changed
	 * and returned.
	 */
	public CollectionsFragment.CollectionModel buildResult()
	{
		switch (this.model.getAction()) {
			case CREATE: {
				this.model.setName(getDialogText(this.addDialog));
				return this.model;
			}

			case UPDATE: {
				this.model.setName(getDialogText(this.renameDialog));
				return this.model;
			}

			case DELETE: {
				return this.model;
			}
		}

		return null;
	}

	public boolean isAnyDialogShowing()
	{
		return this.deleteDialog.isShowing() ||
				this.addDialog.isShowing() ||
				this.renameDialog.isShowing();
	}

	/**
	 * The model is stored first because the positive callbacks and buildResult read it after the
	 * dialog is shown.
	 */
	public void showDialogFor(CollectionsFragment.CollectionModel model)
	{
		this.model = model;

		switch (this.model.getAction()) {
			case CREATE: {
				setDialogText(this.addDialog, this.model.getName());
				this.addDialog.show();
				break;
			}

			case UPDATE: {
				setDialogText(this.renameDialog, this.model.getName());
				this.renameDialog.show();
				break;
			}

			case DELETE: {
				// The delete title is formatted from a string resource with the collection's name
				// as its argument.
				this.deleteDialog.setTitle(activity.getString(R.string.collections_delete,
						this.model.getName()));
				this.deleteDialog.show();
				break;
			}
		}
	}
}
