package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

//
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
//---------------------------------------------  Класс таблицы настроек книг для форматов pdf | epub 3
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class BookSettingsContract
{
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	//- Таблица настроек для книг формата pdf
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	/** Имя таблицы */
	public static final String TABLE_SETTINGS_PDF = "book_settings_pdf";

	/**
	 * Интерфейс, который будет хранить константы для всех полей в таблице
	 */
	public static interface SettingsPdf extends BaseColumns
	{
		/** ID книги */
		public static final String BOOK_ID = "book_id";
		/** ID пользователя */
		public static final String USER_ID = "user_id";
		/** Масштаб */
		public static final String ZOOM = "zoom";
		/** Номер страницы слева - координаты css (страницу в просматривалке прокручивать не даем) */
		public static final String PAGE_NUMBER = "page_number";
		/** percent_x от page_number - относительно слова от начала страницы */
		public static final String PAGE_PERCENT_X = "page_percent_x";
		/** percent_y от page_number - относительно абзаца от начала страницы */
		public static final String PAGE_PERCENT_Y = "page_percent_y";
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// - URI
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	/** URI, ссылающийся на таблицу настроек pdf */
	public static final Uri CONTENT_URI_PDF = BookSettingsPdfAccessObject.CONTENT_URI;

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// - Интерфейс для быстрой работы с настройками книги
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static class BookSettingsPdf
	{
		/** ID книги */
		public long bookId;
		/** ID пользователя */
		public long userId;
		/** zoom книги */
		public int zoom;
		/** Номер страницы слева - координаты css (страницу в просматривалке прокручивать не даем) */
		public int pageNumber;
		/** percent_x от page_number - относительно слова от начала страницы */
		public int pagePercentX;
		/** percent_y от page_number - относительно абзаца от начала страницы */
		public int pagePercentY;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	//- [ END ] Таблица настроек для книг формата pdf
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	//- Таблица настроек для книг формата EPUB 3
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	/** Имя таблицы */
	public static final String TABLE_SETTINGS_EPUB = "book_settings_epub";

	/**
	 * Интерфейс, который будет хранить константы для всех полей в таблице
	 */
	public static interface SettingsEpub extends BaseColumns
	{
		/** ID книги */
		public static final String BOOK_ID = "book_id";
		/** ID пользователя */
		public static final String USER_ID = "user_id";
		/** номер параграфа */
		public static final String PARAGRAPH = "paragraph";
		/** номер слова в параграфе - относительно слова */
		public static final String WORD = "word";
		/** номер символа в параграфе */
		public static final String CHARACTER = "character";
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// - URI
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	/** URI, ссылающийся на таблицу настроек epub */
	public static final Uri CONTENT_URI_EPUB = BookSettingsEpubAccessObject.CONTENT_URI;

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// - Интерфейс для быстрой работы с настройками книги
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static class BookSettingsEpub
	{
		/** ID книги */
		public long bookId;
		/** ID пользователя */
		public long userId;
		/** номер параграфа */
		public int paragraph;
		/** номер слова в параграфе - относительно слова */
		public int word;
		/** номер символа в параграфе */
		public int character;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	//- [ END ] Таблица настроек для книг формата epub
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param context
	 *            Контекст приложения
	 * @param bookId
	 *            id книги, которую хотим получить настройки
	 * @param userId
	 *            id юзера
	 */
	public static void getPdfSettings(Context context, long bookId, long userId)
	{
		// Ссылка, заполненная начальными данными
		ContentValues values = new ContentValues();
		// Inserts a new row holding only BOOK_ID and USER_ID and reads nothing back. The other
		// columns get whatever the table supplies, and no check for an existing row is made.
		values.put(SettingsPdf.BOOK_ID, bookId);
		values.put(SettingsPdf.USER_ID, userId);
		// Добавление записи
		context.getContentResolver().insert(BookSettingsContract.CONTENT_URI_PDF, values);
	}

	/**
	 * Обновление из программы
	 * 
	 * @param context
	 *            Контекст для доступа к ContentResolver
	 * @param settings
	 *            Новые настройки
	 */
	public static void setPdfSettings(Context context, BookSettingsPdf settings)
	{
		// Ссылка, заполненная начальными данными
		ContentValues values = new ContentValues();
		// All four position fields are always put, so an update overwrites every one of them.
		values.put(SettingsPdf.ZOOM, settings.zoom);
		values.put(SettingsPdf.PAGE_NUMBER, settings.pageNumber);
		values.put(SettingsPdf.PAGE_PERCENT_X, settings.pagePercentX);
		values.put(SettingsPdf.PAGE_PERCENT_Y, settings.pagePercentY);
		ContentResolver contentResolver = context.getContentResolver();
		// Контролируем - если запись отсутствует в бд - то добавляем новую - если существует - то обновляем
		Cursor cursor = contentResolver.query(BookSettingsContract.CONTENT_URI_PDF, null, SettingsPdf.BOOK_ID + "=? AND " + SettingsPdf.USER_ID + "=?",
				new String[]{String.valueOf(settings.bookId), String.valueOf(settings.userId)}, null);
		// Counts as existing only when exactly one row matches. Zero rows, or several, lead to an
		// insert. For example, bookId 42 and userId 7 give args {"42","7"}.
		boolean exists = cursor != null && cursor.getCount() == 1;
		// The cursor is only needed for its count and is closed before the insert or update.
		if(cursor != null)
		{
			cursor.close();
		}
		// Если записи не существует
		if(!exists)
		{
			// Book and user ids are written only on insert; on update the where clause already
			// pins them, so they are left unchanged.
			values.put(SettingsPdf.BOOK_ID, settings.bookId);
			values.put(SettingsPdf.USER_ID, settings.userId);
			// Добавление
			contentResolver.insert(BookSettingsContract.CONTENT_URI_PDF, values);
		}
		else
		{
			// Обновление
			contentResolver.update(BookSettingsContract.CONTENT_URI_PDF, values, SettingsPdf.BOOK_ID + "=? AND " + SettingsPdf.USER_ID + "=?",
					new String[]{String.valueOf(settings.bookId), String.valueOf(settings.userId)});
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// - Методы для работы с настройками книги для epub
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * @param context
	 *            Контекст приложения
	 * @param bookId
	 *            id книги, которую хотим получить настройки
	 * @param userId
	 *            id юзера
	 */
	public static void getEpubSettings(Context context, long bookId, long userId)
	{
		// Ссылка, заполненная начальными данными
		ContentValues values = new ContentValues();
		values.put(SettingsEpub.BOOK_ID, bookId);
		values.put(SettingsEpub.USER_ID, userId);
		// Добавление записи
		context.getContentResolver().insert(BookSettingsContract.CONTENT_URI_EPUB, values);
	}

	/**
	 * Обновление из программы
	 * 
	 * @param context
	 *            Контекст для доступа к ContentResolver
	 * @param settings
	 *            Новые настройки
	 */
	public static void setEpubSettings(Context context, BookSettingsEpub settings)
	{
		// Ссылка, заполненная начальными данными
		ContentValues values = new ContentValues();
		// All three position fields are always put, so an update overwrites every one of them.
		values.put(SettingsEpub.PARAGRAPH, settings.paragraph);
		values.put(SettingsEpub.WORD, settings.word);
		values.put(SettingsEpub.CHARACTER, settings.character);
		ContentResolver contentResolver = context.getContentResolver();
		// Контролируем - если запись отсутствует в бд - то добавляем новую - если существует - то обновляем
		Cursor cursor = contentResolver.query(BookSettingsContract.CONTENT_URI_EPUB, null, SettingsEpub.BOOK_ID + "=? AND " + SettingsEpub.USER_ID + "=?",
				new String[]{String.valueOf(settings.bookId), String.valueOf(settings.userId)}, null);
		// Counts as existing only when exactly one row matches. Zero rows, or several, lead to an
		// insert.
		boolean exists = cursor != null && cursor.getCount() == 1;
		if(cursor != null)
		{
			// The cursor is only needed for its count and is closed before the insert or update.
			cursor.close();
		}
		// Если записи не существует
		if(!exists)
		{
			// Добавление
			values.put(SettingsEpub.BOOK_ID, settings.bookId);
			// Ids go into the values only for an insert; on update the where clause already fixes
			// them.
			values.put(SettingsEpub.USER_ID, settings.userId);
			contentResolver.insert(BookSettingsContract.CONTENT_URI_EPUB, values);
		}
		else
		{
			// Обновление
			contentResolver.update(BookSettingsContract.CONTENT_URI_EPUB, values, SettingsEpub.BOOK_ID + "=? AND " + SettingsEpub.USER_ID + "=?",
					new String[]{String.valueOf(settings.bookId), String.valueOf(settings.userId)});
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// - [END] Методы для работы с настройками книги для epub
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
}
