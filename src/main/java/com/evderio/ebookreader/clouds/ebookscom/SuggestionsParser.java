package com.evderio.ebookreader.clouds.ebookscom;

import android.util.JsonReader;

import com.evderio.ebookreader.db.models.BookshelfBook;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the store's suggestions feed: a JSON array of books, each an object with "id", "title",
 * "author" and "publisher". Unknown keys are skipped; a book without an id is dropped. The stream
 * is read in the default charset, the one a ReaderInputStream over the body writes.
 */
public class SuggestionsParser {

    public List<BookshelfBook> parse(InputStream stream) throws IOException {
        List<BookshelfBook> books = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
            reader.beginArray();
            while (reader.hasNext()) {
                BookshelfBook book = readBook(reader);
                if (book.id > 0) {
                    books.add(book);
                }
            }
            reader.endArray();
        }
        return books;
    }

    private static BookshelfBook readBook(JsonReader reader) throws IOException {
        BookshelfBook book = new BookshelfBook();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    book.id = reader.nextLong();
                    break;
                case "title":
                    book.title = reader.nextString();
                    break;
                case "author":
                    book.author = reader.nextString();
                    // The bookshelf rows show language as the author line, as for the store's books.
                    book.language = book.author;
                    break;
                case "publisher":
                    book.publisher = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return book;
    }
}
