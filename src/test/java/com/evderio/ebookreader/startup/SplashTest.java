package com.evderio.ebookreader.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The splash's branches: a book handed over by another app. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void aBrokenBookFileEndsInAnErrorThatLeadsToTheBookshelf() throws Exception {
        File file = Files.createTempFile("broken", ".epub").toFile();
        Files.write(file.toPath(), "not a book".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/epub+zip")
                .setClassName(AppStart.launcherIntent().getComponent().getPackageName(), SplashActivity.class.getName());
        ActivityController<SplashActivity> splash = AppStart.start(view);
        AppStart.waitFor("the import error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Book cannot be opened", error.getTitleView().getText().toString());
        error.getActionButton(DialogAction.POSITIVE).performClick();
        ActivityController<MainActivity> main = AppStart.next(MainActivity.class, splash);
        assertTrue(splash.get().isDestroyed());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.section_container) instanceof BookshelfFragment);
    }
}
