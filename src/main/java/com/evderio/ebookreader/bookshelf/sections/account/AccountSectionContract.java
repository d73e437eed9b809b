/*
 * Pairs the account section view with its presenter: the view can offer a format choice for a book
 * and redraw itself.
 */
package com.evderio.ebookreader.bookshelf.sections.account;

import com.evderio.ebookreader.db.models.BookshelfBook;

public interface AccountSectionContract {
  interface AccountSectionPresenter {
  }

  interface AccountSectionView {
    void showTypeDialog(final long accountId, final BookshelfBook b, final boolean isSaveAsEpub, final boolean isSaveAsPdf);

    void refresh();
  }
}
