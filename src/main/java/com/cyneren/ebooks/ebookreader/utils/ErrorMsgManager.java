package com.cyneren.ebooks.ebookreader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.LoginActivity;

/**
 * This UI class is used to show any error dialogs that can occur during user's work with app.
 */
public class ErrorMsgManager
{
	/**
	 * UID for bundle to send to showErrorDialog function if you want to show user's book's name in error message.
	 */
	public static final String KEY_BOOK_S_TITLE = "book's title";
	private static final boolean HELPDESK_LINK_NEEDED = true;
	private static final boolean HELPDESK_LINK_NOT_NEEDED = false;
	private static final ErrorDefinition[] errorsIDxs = {
			new ErrorDefinition(
					R.string.error_could_not_sync_title,
					R.string.error_could_not_sync_message,
					HELPDESK_LINK_NEEDED),
			// 2
			new ErrorDefinition(
					R.string.error_bookshelf_is_up_to_date_title,
					R.string.error_bookshelf_is_up_to_date_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 3
			new ErrorDefinition(
					R.string.error_internet_connection_title,
					R.string.error_internet_connection_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 4
			new ErrorDefinition(
					R.string.error_server_error_title,
					R.string.error_server_error_message,
					HELPDESK_LINK_NEEDED),
			// 5
			new ErrorDefinition(
					R.string.error_account_empty_title,
					R.string.error_account_empty_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 6
			new ErrorDefinition(
					R.string.error_login_information_title,
					R.string.error_login_information_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 7
			new ErrorDefinition(
					R.string.error_login_failed_title,
					R.string.error_login_failed_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 8
			new ErrorDefinitionForDownloadError(
					R.string.error_download_failed_title,
					R.string.error_download_failed_message,
					HELPDESK_LINK_NEEDED),
			// 9
			new ErrorDefinition(
					R.string.error_book_wont_open_title,
					R.string.error_book_wont_open_message,
					HELPDESK_LINK_NEEDED),
			// 10
			new ErrorDefinition(
					R.string.error_cant_trust_certificate_title,
					R.string.error_cant_trust_certificate_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 11
			new ErrorDefinition(
					R.string.error_requested_book_is_not_available_title,
					R.string.error_requested_book_is_not_available_message,
					HELPDESK_LINK_NEEDED),
			// 12
			new ErrorDefinition(
					R.string.error_no_space_on_device_title,
					R.string.error_no_space_on_device_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 13
			new ErrorDefinition(
					R.string.error_account_locked_title,
					R.string.error_account_locked_message,
					HELPDESK_LINK_NEEDED),
			// 14
			new ErrorDefinition(
					R.string.error_out_of_memory_title,
					R.string.error_out_of_memory_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 15
			new ErrorDefinition(
					R.string.error_fill_fields_title,
					R.string.error_fill_fields_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 16
			new ErrorDefinition(
					R.string.error_match_passwords_title,
					R.string.error_match_passwords_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 17
			new ErrorDefinition(
					R.string.error_user_already_exist_title,
					R.string.error_user_already_exist_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 18
			new ErrorDefinition(
					R.string.error_some_error_occurred_title,
					R.string.error_some_error_occurred_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 19
			new ErrorDefinition(
					R.string.error_wrong_email_title,
					R.string.error_wrong_email_message,
					HELPDESK_LINK_NOT_NEEDED),
			// 20
			new ErrorDefinition(
					R.string.error_account_mismatch_title,
					R.string.error_account_mismatch_message,
					HELPDESK_LINK_NOT_NEEDED) };

	/**
	 * Every new error message should be added to the enumeration. The position should be kept and will be used
	 * as index in array of resources
	 */
	public enum ErrorType
	{
		COULD_NOT_SYNC,
		BOOKSHELF_IS_UP_TO_DATE,
		INTERNET_CONNECTION,
		SERVER_ERROR,
		ACCOUNT_EMPTY,
		LOGIN_INFORMATION_NEEDED,
		LOGIN_FAILED,
		DOWNLOAD_FAILED,
		BOOK_WONT_OPEN,
		CANT_TRUST_CERTEFICATE,
		REQUESTED_BOOK_IS_NOT_AVAILABLE,
		NO_SPACE_ON_DEVICE,
		ACCOUNT_LOCKED,
		OUT_OF_MEMORY,
		SOME_FIELDS_ARE_NOT_FILLED,
		PASSWORD_DOES_NOT_MATCH_THE_CONFIRM_PASSWORD,
		USER_ALREADY_EXISTS,
		SOME_ERROR_OCCURRED,
		WRONG_EMAIL,
		ACCOUNT_MISMATCH
	}

	/**
	 * Every error message should have own title resource, message resource and call to HelpDesk setting
	 */
	private static class ErrorDefinition
	{
		public final int title;
		public final int message;

		/** TRUE if HelpDesk link needed */
		public final boolean needHelpDeskLink;

		public ErrorDefinition(final int title, final int message, final boolean needHelpDeskLink)
		{
			this.title = title;
			this.message = message;
			this.needHelpDeskLink = needHelpDeskLink;
		}

		/**
		 * This return function can be overloaded in child classes, in case of error's default message is
		 * should be customized
		 *
		 * @param context
		 * @param arguments
		 *            bundle with necessary arguments
		 * @return error's long message
		 */
		public String getMessageText(final Context context, final Bundle arguments)
		{
			return context.getString(message);
		}
	}

	/**
	 * Error definition whose message is formatted with the book's title passed in the arguments bundle
	 * under {@link #KEY_BOOK_S_TITLE}.
	 */
	private static class ErrorDefinitionForDownloadError extends ErrorDefinition
	{
		public ErrorDefinitionForDownloadError(final int title, final int message, final boolean needHelpDeskLink)
		{
			super(title, message, needHelpDeskLink);
		}

		@Override
		public String getMessageText(final Context context, final Bundle arguments)
		{
			String result;
			if (arguments != null)
			{
				final String bookName = arguments.getString(KEY_BOOK_S_TITLE);
				result = context.getString(message, bookName);
			}
			else result = context.getString(message);
			return result;
		}
	}

	/**
	 * Show the necessary(@ErrorType) error dialog with custom {@link Context} if necessary.
	 *
	 * @param context
	 * @param errorID
	 *            unique number from {@link ErrorType}
	 * @deprecated please use {@link #createErrorDialog(Context, int)} and then dialog.show() if you want to do so
	 */
	@Deprecated
	public static void showErrorDialog(final Context context, final int errorID)
	{
		final MyErrorDialog dialog = createErrorDialog(context, errorID);
		dialog.show();
	}

	/**
	 * Create error dialog for your need
	 */
	public static MyErrorDialog createErrorDialog(final Context context, final int errorID)
	{
		return new MyErrorDialog(context, errorID, null);
	}

	/**
	 * Show the necessary(@ErrorType) error dialog with custom {@link Context} and bundle of necessary arguments if necessary.
	 *
	 * @param context
	 * @param errorID
	 *            unique number from {@link ErrorType}
	 * @param arguments
	 *            the bundle with necessary parameters to construct error text
	 * @deprecated please use {@link #createErrorDialog(Context, int, Bundle)} and then dialog.show() if you want to do so
	 */
	@Deprecated
	public static void showErrorDialog(final Context context, final int errorID, final Bundle arguments)
	{
		final MyErrorDialog dialog = createErrorDialog(context, errorID, arguments);
		dialog.show();
	}

	/**
	 * Create error dialog for your need
	 */
	public static MyErrorDialog createErrorDialog(final Context context, final int errorID, final Bundle arguments)
	{
		return new MyErrorDialog(context, errorID, arguments);
	}

	/**
	 * Get the title for this error
	 *
	 * @param errorID
	 *            the error constant
	 * @return the title resource of error message according to the input
	 */
	public static int getTitle(final ErrorType errorID)
	{
		return errorsIDxs[errorID.ordinal()].title;
	}

	/**
	 * Get the error message for this error
	 *
	 * @param errorID
	 *            the error constant
	 * @return the message resource of error message according to the input
	 */
	public static int getMessage(final ErrorType errorID)
	{
		return errorsIDxs[errorID.ordinal()].message;
	}

	/**
	 * Shall we have the link to HelpDesk in this error?
	 *
	 * @param errorID
	 *            the error constant
	 * @return with or without helpdesk link setting(boolean) for this error
	 */
	public static boolean isNeedHelpDeskLink(final ErrorType errorID)
	{
		return errorsIDxs[errorID.ordinal()].needHelpDeskLink;
	}

	/**
	 * The class provides creation of a simple dialog with an error message and OK button. Also with help desk
	 * button if necessary.
	 */
	public static class MyErrorDialog extends Dialog
	{
		// The unique error message id
		int errorID;

		TextView title;
		TextView message;
		Button okButton;
		Button helpDeskButton;

		@Override
		public void show()
		{
			super.show();
		}

		public MyErrorDialog(final Context context, final int errorID, final Bundle arguments)
		{
			super(context, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
			if (context instanceof Activity) setOwnerActivity((Activity) context);

			this.errorID = errorID;

			final ErrorDefinition error = errorsIDxs[errorID];
			if (error == null) throw new IllegalArgumentException();

			setContentView(R.layout.dialog_error_message);
			title = (TextView) findViewById(R.id.textErrorMessageTitle);
			message = (TextView) findViewById(R.id.textViewErrorMessage);
			okButton = (Button) findViewById(R.id.buttonOK);
			helpDeskButton = (Button) findViewById(R.id.buttonHelpDesk);

			title.setText(error.title);
			message.setText(error.getMessageText(context, arguments));

			if (error.needHelpDeskLink)
			{
				helpDeskButton.setVisibility(View.VISIBLE);
				helpDeskButton.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(final View v)
					{
						final String uriHelpDesk = context.getString(R.string.url_siteEbookHelpDesk);

						final Intent callHelpDeskIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriHelpDesk));
						context.startActivity(callHelpDeskIntent);
					}

				});
			}
			else helpDeskButton.setVisibility(View.GONE);

			okButton.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(final View v)
				{
					getOwnerActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					dismiss();

					if (MyErrorDialog.this.errorID == 17)
					{
						final Intent intGoToLogin = new Intent(getOwnerActivity(), LoginActivity.class);

						final Uri data = getOwnerActivity().getIntent().getData();
						intGoToLogin.setData(data);
						intGoToLogin.putExtra("request", 0);
						getOwnerActivity().startActivity(intGoToLogin);

						getOwnerActivity().finish();
					}

				}
			});
		}

	}

}
