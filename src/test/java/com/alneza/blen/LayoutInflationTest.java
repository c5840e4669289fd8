/*
 * This test inflates every layout resource under the app theme and fails once, listing every
 * layout that throws.
 */
package com.alneza.blen;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /** Every layout in R.layout (each one is inflated by the app) must inflate with the app theme. */
    @Test
    public void everyLayoutInflates() throws Exception {
        // Inflating through a themed context lets theme attributes in the layouts resolve as they
        // do in the app.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout parent = new FrameLayout(context);
        List<String> failed = new ArrayList<String>();
        // Each public field of R.layout holds one layout's resource id, so reflection reaches all
        // of them.
        for (Field layout : R.layout.class.getFields()) {
            try {
                // Passing a parent without attaching gives the root element its layout params, as
                // a real inflation would.
                inflater.inflate(layout.getInt(null), parent, false);
            } catch (RuntimeException e) {
                // The innermost cause is kept, because inflation errors arrive wrapped.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(layout.getName() + ": " + cause);
            }
        }
        // Failures are gathered rather than thrown, so one run names every broken layout.
        assertTrue("layouts that do not inflate: " + failed, failed.isEmpty());
    }
}
