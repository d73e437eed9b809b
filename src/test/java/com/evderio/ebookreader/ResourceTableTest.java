package com.evderio.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every R package of the app and the hand-written androidx R classes name one resource table. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void allRPackagesShareOneTable() {
        int appName = R.string.app_name;
        int[] others = {
                com.evderio.ebookreader.base.R.string.app_name, com.evderio.ebookreader.cloudmsg.R.string.app_name,
                com.evderio.ebookreader.clouds.R.string.app_name, com.evderio.ebookreader.db.R.string.app_name,
                com.evderio.ebookreader.promotions.R.string.app_name, com.evderio.ebookreader.readers.base.R.string.app_name,
                com.evderio.ebookreader.readers.epub.R.string.app_name, com.evderio.ebookreader.readers.pdf.R.string.app_name,
                com.evderio.ebookreader.utils.R.string.app_name, biz.valnonix.epub3reader.R.string.app_name};
        for (int id : others) {
            assertEquals(appName, id);
        }
        assertEquals(R.attr.colorPrimary, androidx.appcompat.R.attr.colorPrimary);
        assertEquals("Ebook Reader", context.getString(appName));
    }

    @Test
    public void handWrittenIdsNameTheirEntries() {
        Resources res = context.getResources();
        assertEquals("com.evderio.ebookreader:animator/fragment_open_enter",
                res.getResourceName(androidx.fragment.R.animator.fragment_open_enter));
        assertEquals("com.evderio.ebookreader:color/cardview_light_background",
                res.getResourceName(androidx.cardview.R.color.cardview_light_background));
        assertEquals("com.evderio.ebookreader:dimen/fastscroll_margin",
                res.getResourceName(androidx.recyclerview.R.dimen.fastscroll_margin));
        assertEquals("com.evderio.ebookreader:style/CardView", res.getResourceName(androidx.cardview.R.style.CardView));
        // attr and anim: linked with their types exchanged, swapped back by tools/ResTypeSwap.java
        assertEquals("com.evderio.ebookreader:attr/layoutManager",
                res.getResourceName(androidx.recyclerview.R.attr.layoutManager));
        assertEquals(androidx.recyclerview.R.attr.layoutManager, R.attr.layoutManager);
        assertEquals("com.evderio.ebookreader:anim/fragment_fast_out_extra_slow_in",
                res.getResourceName(androidx.fragment.R.anim.fragment_fast_out_extra_slow_in));
        assertNotNull(AnimatorInflater.loadAnimator(context, androidx.fragment.R.animator.fragment_open_enter));
    }
}
