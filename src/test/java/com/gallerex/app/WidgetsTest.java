/*
 * Checks two widgets in a plain activity on a 1080dp-wide mdpi configuration, where one dp is one
 * pixel. ColumnGridLayoutManager is asked for 3 columns on a RecyclerView 2000 px wide and must
 * report 6. It keeps 6 across a detach and reattach, stays at 3 until the view has been laid out,
 * and stays at 3 when the adaptive_columns preference is false. CustomCheckboxPreference must bind
 * a title that can wrap onto more than one line.
 */
package com.gallerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 16 and 17: the column grid on a 1080 px wide screen, and the wrapping checkbox title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class WidgetsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /// a 3-column grid on a RecyclerView 2000 px wide in the activity, set before or after its layout
    private ColumnGridLayoutManager addGrid(boolean layOutFirst) {
        RecyclerView view = new RecyclerView(activity);
        // The fixed 2000 px width is what decides the column count, whatever the screen size.
        root.addView(view, new FrameLayout.LayoutParams(2000, 100));
        // Idling runs a layout pass, so the view already has a width when the manager is set;
        // skipping it leaves the width at zero.
        if (layOutFirst) shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        return manager;
    }

    @Test
    public void gridRaisesSpanCountToTheWidthAndKeepsItAcrossReattach() {
        ColumnGridLayoutManager manager = addGrid(true);
        assertEquals(6, manager.getSpanCount());

        View view = root.getChildAt(0);
        // Removing and re-adding the view detaches the manager and attaches it again, which must
        // not reset the count.
        root.removeView(view);
        root.addView(view);
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void gridWaitsForLayoutWhileTheWidthIsZero() {
        ColumnGridLayoutManager manager = addGrid(false);
        // The view has not been laid out yet, so with a width of zero the asked count of 3 holds.
        assertEquals(3, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void gridKeepsTheAskedCountWithoutAdaptiveColumns() {
        // commit writes synchronously, so the preference is in place before the grid reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", false).commit();
        assertEquals(3, addGrid(true).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The support library's preference item layout is inflated with root as parent but not
        // attached, as a RecyclerView would do.
        View item = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, root, false);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(((TextView) item.findViewById(android.R.id.title)).isSingleLine());
    }
}
