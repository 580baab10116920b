/*
 * Exercises the launcher activity under Robolectric: the grid of player entries plus the store
 * entry, where each entry leads, the store link chosen by device maker and installed handlers, the
 * share chooser, the column count on a large screen, and the multi-line title of the custom
 * checkbox preference. Taps are made on the recycler's view holders and the started activity is
 * read back from the application's shadow.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String PACKAGE = "com.sollania.animemusicostnightcore";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created, started and resumed for each test, as JUnit builds a new instance per test.
     */
    private final ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();

    private RecyclerView recycler() {
        // Idles the main looper first so posted layout work has run and the view holders exist.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.get().findViewById(R.id.recycler);
    }

    private Intent tap(int position) {
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
        // The activity the click started, or null if none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theLauncherListsThePlayersAndGooglePlay() {
        RecyclerView recycler = recycler();

        assertTrue(recycler instanceof DetachingRecyclerView);
        assertTrue(recycler.getLayoutManager() instanceof ColumnGridLayoutManager);
        // Four entries, the last being the store.
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Endings", ((TextView) recycler.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        assertEquals("Google Play", ((TextView) recycler.findViewHolderForAdapterPosition(3).itemView).getText().toString());
        // The ad layout is hidden in this configuration.
        assertEquals(View.GONE, ((LinearLayout) dashboard.get().findViewById(R.id.contentAdLayout)).getVisibility());
    }

    @Test
    public void aPlayerEntryStartsThatPlayer() {
        assertEquals(Audioplayer_1596186850_a74b8b5224.class.getName(), tap(1).getComponent().getClassName());
    }

    @Test
    public void googlePlayOpensTheMarketLinkOrElseTheWebPage() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
        // With no app for the market URI, the tap falls back to the web page.
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, tap(3).getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Once an activity resolves the market intent, the tap opens the market URI itself.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getDataString(), tap(3).getDataString());
    }

    @Test
    public void onAmazonDevicesGooglePlayOpensAmazonsStore() {
        ShadowBuild.setManufacturer("Amazon");
        // On an Amazon device the details?id= link becomes Amazon's android?p= form.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE, tap(3).getDataString());
        // A sublink not starting with details?id= gives the empty string.
        assertEquals("", ShareIntents.toAmazonAppPath("developer?id=Sollania"));
    }

    @Test
    public void shareSendsThePlayLink() {
        assertTrue(dashboard.get().onOptionsItemSelected(new RoboMenuItem(R.id.share)));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the Play details link built from the package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + PACKAGE));
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenAWiderGridHasMoreColumnsAndClosingDropsTheAdapter() {
        RecyclerView recycler = recycler();
        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager) recycler.getLayoutManager();
        // With the large qualifier and a width twice the screen's, the grid is measured and laid
        // out before it is attached.
        int width = 2 * ScreenUtils.getScreenWidth(app);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 500);

        layoutManager.onAttachedToWindow(recycler);
        // attached again, the count is worked out from the requested one, not from the last result
        layoutManager.onAttachedToWindow(recycler);
        // At twice the screen width the expected count is 4.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        // Destroying the activity leaves the recycler without an adapter.
        dashboard.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }

    @Test
    public void aCustomCheckboxShowsALongTitleOnSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(dashboard.get());
        // A title far longer than one line, bound into the preference's own layout, must be
        // allowed more than one line.
        preference.setTitle("Download every track of every player while on Wi-Fi, so that they play offline");

        View view = LayoutInflater.from(dashboard.get())
                .inflate(preference.getLayoutResource(), new LinearLayout(dashboard.get()), false);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertTrue(((TextView) view.findViewById(android.R.id.title)).getMaxLines() > 1);
    }
}
