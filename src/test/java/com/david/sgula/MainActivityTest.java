/*
 * Drives MainActivity through Robolectric. The drawer picks one of eighteen texts read from
 * assets, the title and the checked drawer item follow that choice, and an expandable list shows
 * the text as groups whose bodies carry size and colour spans. Other tests cover the toolbar and
 * drawer actions that open settings, the store page or a share chooser, what happens when no
 * activity can open the store link, the promo banner, back handling, the open counter and its
 * notification, and how markPasukName walks the numerals. Preferences written through
 * SettingsManager persist between activities started in one test, so a later start sees what an
 * earlier one stored.
 */
package com.david.sgula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.david.sgula.utils.SettingsManager;
import com.david.sgula.utils.UpdateNotification;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    /**
     * Asset names in drawer order: drawer item i must show src/main/assets/FILES[i].txt, so adding
     * or moving a drawer item means changing this list to match.
     */
    private static final String[] FILES = {"parnasa", "zivug", "dreams", "success", "dira", "banim", "leda",
            "piryon", "ezra", "refua", "yamim", "bniya", "zera", "limud", "aveda", "ayin", "shlombayit", "dereh"};

    /**
     * setup() takes the activity through create, start, resume and visible, so it has read its
     * preferences and built its list before the helpers query views.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_textview)).getText().toString();
    }

    private static ExpandableListView list(MainActivity activity) {
        return activity.findViewById(R.id.expandable_list);
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asks for child 0 of a group, which is where the body view sits; passing an earlier view as
     * convertView checks how views are reused.
     */
    private static TextView body(ExpandableListAdapter adapter, int group, View convertView, ViewGroup parent) {
        return (TextView) adapter.getChildView(group, 0, true, convertView, parent);
    }

    @Test
    public void startShowsParnasa() {
        MainActivity activity = start();

        // With no stored choice the first drawer item is shown, and its text splits into two
        // groups.
        assertEquals(activity.getString(R.string.parnasa), title(activity));
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("תפילה לפרנסה", adapter.getGroup(0).toString().trim());
        assertEquals("הסבר", adapter.getGroup(1).toString().trim());
        assertTrue(drawer(activity).getItem(0).isChecked());
    }

    @Test
    public void bodyMarksNumeralsAndStarAndShowsDrawable() {
        MainActivity activity = start();
        ExpandableListView list = list(activity);
        Spanned text = (Spanned) body(list.getExpandableListAdapter(), 0, null, list).getText();

        String shown = text.toString();
        // The first numeral followed by a space starts a numbered line; that single character must
        // be shrunk to 0.75 of its size and greyed.
        int alef = shown.indexOf("א ");
        RelativeSizeSpan[] small = text.getSpans(alef, alef + 1, RelativeSizeSpan.class);
        assertEquals(0.75f, small[0].getSizeChange(), 0f);
        assertEquals(Color.GRAY, text.getSpans(alef, alef + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // Four size spans over the whole body means four numerals were marked in this asset, so
        // editing the text changes this expected count.
        assertEquals(4, text.getSpans(0, shown.length(), RelativeSizeSpan.class).length);
        // The asterisk is coloured accent_dark, resolved through ContextCompat from the resource
        // the activity uses.
        int star = shown.indexOf('*');
        assertEquals(ContextCompat.getColor(activity, R.color.accent_dark),
                text.getSpans(star, star + 1, ForegroundColorSpan.class)[0].getForegroundColor());

        // In the nav_ayin text the second group has a picture: its body view gets a bottom
        // compound drawable (index 3), and no "d:" text remains in what is shown.
        drawer(activity).performIdentifierAction(R.id.nav_ayin, 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        TextView withPicture = body(adapter, 1, null, list);
        assertNotNull(withPicture.getCompoundDrawables()[3]);
        assertFalse(withPicture.getText().toString().contains("d:"));
        // Reusing that view as convertView for group 0, which has no picture, must clear the
        // drawable, so a recycled view never keeps an old picture.
        assertNull(body(adapter, 0, withPicture, list).getCompoundDrawables()[3]);
    }

    @Test
    public void oneGroupTextOpensExpanded() {
        MainActivity activity = start();
        drawer(activity).performIdentifierAction(R.id.nav_dreams, 0);
        ExpandableListView list = list(activity);
        // The list is measured and laid out at a fixed 480 by 800 so its rows exist before the
        // expansion state is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // A text with only one group opens with that group already expanded.
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void drawerChoosesEachSgulaAndReopensIt() throws Exception {
        MainActivity activity = start();
        Menu menu = drawer(activity);
        // Picks every drawer item by id and checks the title, the checked item, and that group 0
        // equals the asset text up to its first "***", trimmed.
        for (int i = 0; i < FILES.length; i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);

            assertEquals(menu.getItem(i).getTitle().toString(), title(activity));
            assertTrue(menu.getItem(i).isChecked());
            // The asset is read straight from the source tree, relative to the module directory
            // the test runs in.
            String file = new String(Files.readAllBytes(Paths.get("src/main/assets", FILES[i] + ".txt")), StandardCharsets.UTF_8);
            assertEquals(file.substring(0, file.indexOf("***")),
                    list(activity).getExpandableListAdapter().getGroup(0).toString().trim());
        }
        // A new activity reopens the last item picked, index 17, so the choice is kept across
        // activities.
        assertEquals(menu.getItem(17).getTitle().toString(), title(start()));

        // A stored id that matches no text falls back to the first item and checks it in the
        // drawer.
        SettingsManager.setPrefInt(MainActivity.PREF_LAST_VIEWED_SGULA_ID, 99);
        MainActivity unknown = start();
        assertEquals(activity.getString(R.string.parnasa), title(unknown));
        assertTrue(drawer(unknown).getItem(0).isChecked());
    }

    @Test
    public void settingsRateAndShareFromToolbarAndDrawer() {
        MainActivity activity = start();
        // The same three actions run twice, from = 0 through the toolbar menu and from = 1 through
        // the drawer, and both paths must start the same intents.
        for (int from = 0; from < 2; from++) {
            int[] ids = {R.id.action_settings, R.id.action_rate, R.id.action_share};
            Intent[] started = new Intent[3];
            for (int i = 0; i < 3; i++) {
                if (from == 0) {
                    shadowOf(activity).clickMenuItem(ids[i]);
                } else {
                    drawer(activity).performIdentifierAction(ids[i], 0);
                }
                started[i] = next(activity);
            }
            assertEquals(SettingsActivity.class.getName(), started[0].getComponent().getClassName());
            assertEquals(Uri.parse("market://details?id=com.david.sgula"), started[1].getData());
            assertEquals(Intent.ACTION_CHOOSER, started[2].getAction());
            // The chooser wraps the plain-text send intent in EXTRA_INTENT; its text is
            // share_text, one space, then website_link.
            Intent share = started[2].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals(activity.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(activity.getString(R.string.share_text) + " " + activity.getString(R.string.website_link),
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void rateFallsBackToWebPageThenToast() {
        MainActivity activity = start();
        // With checkActivities(true), starting an intent that nothing resolves fails, so only
        // intents registered below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.david.sgula"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the web store page, so the market intent cannot start
        // and updateApp must open the web page instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        activity.updateApp(null);
        assertEquals(web.getData(), next(activity).getData());

        // With the browser removed as well, nothing starts and a toast reports the error.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        activity.updateApp(null);
        assertNull(next(activity));
        assertEquals(activity.getString(R.string.error_opening_play_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoOpensSettingsUntilSettingsWereOpened() {
        MainActivity activity = start();
        // The promo banner shows until the settings screen has been opened once, and its button
        // opens settings.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.promo_layout).getVisibility());
        activity.findViewById(R.id.promo_button).performClick();
        assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());

        // Once the opened flag is stored, a new activity hides the promo.
        SettingsManager.setPrefBoolean(SettingsActivity.PREF_SETTINGS_SCREEN_OPENED, true);
        assertEquals(View.GONE, start().findViewById(R.id.promo_layout).getVisibility());
    }

    @Test
    public void headerUpdateButtonOpensStorePage() {
        MainActivity activity = start();
        ViewGroup header = (ViewGroup) ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // Child 1 of the drawer header is the update button; it opens the same store details page
        // as Rate.
        header.getChildAt(1).performClick();
        assertEquals(Uri.parse("market://details?id=com.david.sgula"), next(activity).getData());
    }

    @Test
    public void backClosesOpenDrawerElseLeaves() {
        MainActivity activity = start();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opening without animation and idling the main looper lets the drawer reach its open
        // state before back is pressed.
        drawerLayout.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();

        // Back with the drawer open only closes it, so the activity stays; with the drawer closed,
        // back finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensAreCountedAndTenthPostsMoreApps() {
        MainActivity activity = start();
        // Each start counts and logs one open; a single open posts no notification.
        assertEquals(1, SettingsManager.getPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 0));
        assertNotNull(logLine("application opened"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        // Presetting the counter to 9 makes the next start the tenth open, which must post
        // notification id 2 on the reminder channel, linking to a store search.
        SettingsManager.setPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 9);
        start();
        Notification moreApps = shadowOf(manager).getNotification(2);
        assertEquals(UpdateNotification.CHANNEL_ID, moreApps.getChannelId());
        assertEquals(Uri.parse("market://search?q=pub:Example Apps"),
                shadowOf(moreApps.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void resumeRemovesReminderAndAdFollowsLifecycle() {
        // Reminder id 1 is posted before any activity exists, so the test can see that bringing
        // MainActivity up removes it.
        UpdateNotification.createNotification();
        NotificationManager manager = (NotificationManager) SettingsManager.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(manager).getNotification(1));
        // The rest of the lifecycle, with a second pause and resume, must run through to destroy
        // without throwing.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void markPasukNameWalksTheNumerals() {
        MainActivity activity = start();
        // The walk starts at ד when the body starts with it, else at א.
        assertMarked(activity, "\u200f\nד x\nה y\n", "ד", "ה");
        // The walk keeps numerals in order: ב follows א, but ד after ב breaks the sequence, so ד
        // is not marked.
        assertMarked(activity, "\u200f\nא x\nב y\nד z\n", "א", "ב");
        // 12 numerals, a blank line, then א again.
        assertMarked(activity, "\u200f\n" + lines(0, 12) + "\nא again\n", numerals(0, 12, "א"));
        // 33 numerals, then א again.
        assertMarked(activity, "\u200f\n" + lines(0, 33) + "א again\n", numerals(0, 33, "א"));
        // Limud starts at נז, and after סד the walk goes on at פט in the next paragraph.
        SettingsManager.setPrefInt(MainActivity.PREF_LAST_VIEWED_SGULA_ID, MainActivity.SGULA_ID_LIMUD);
        // lines(56, 64) writes entries 56 to 63, eight lines, and numerals(56, 64, "פט") expects
        // those eight plus פט, nine spans, with the opening line left unmarked.
        assertMarked(activity, "\u200f\nopening line\n" + lines(56, 64) + "rest\n\nפט x\n", numerals(56, 64, "פט"));
    }

    @Test
    public void emptyAndMissingTextsShowNothing() throws Exception {
        MainActivity activity = start();
        // A missing asset yields an empty string and a logged exception instead of a crash.
        assertEquals("", activity.readTextFromAssetsFile("missing.txt"));
        assertNotNull(logLine("readTextFromAssetsFile exception!"));

        // setSgula is private, so reflection calls it with a title id and a file name that does
        // not exist.
        Method setSgula = MainActivity.class.getDeclaredMethod("setSgula", int.class, String.class);
        setSgula.setAccessible(true);
        setSgula.invoke(activity, R.string.parnasa, "missing.txt");
        ExpandableListView list = list(activity);
        // An empty text still gives one group with an empty child, and its body shows only the
        // right-to-left mark U+200F.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("", list.getExpandableListAdapter().getChild(0, 0));
        assertEquals("\u200f", body(list.getExpandableListAdapter(), 0, null, list).getText().toString());
    }

    private static String lines(int from, int to) {
        // abc_list holds the numerals in order; each generated line is a numeral, a space and
        // "line".
        String[] all = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.abc_list);
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) {
            b.append(all[i]).append(" line\n");
        }
        return b.toString();
    }

    private static String[] numerals(int from, int to, String last) {
        String[] all = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.abc_list);
        // Copies entries from to to - 1 and adds last as one extra mark, so numerals(0, 12, "א")
        // gives 12 numerals plus the restarted א, 13 spans in all.
        String[] marked = new String[to - from + 1];
        System.arraycopy(all, from, marked, 0, to - from);
        marked[to - from] = last;
        return marked;
    }

    private static void assertMarked(MainActivity activity, String text, String... expected) {
        // Spans come back in no set order, so they are sorted by start before each marked
        // substring is compared; the count must match as well.
        Spanned spanned = (Spanned) activity.markPasukName(text);
        RelativeSizeSpan[] spans = spanned.getSpans(0, text.length(), RelativeSizeSpan.class);
        assertEquals(expected.length, spans.length);
        Arrays.sort(spans, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        for (int i = 0; i < spans.length; i++) {
            assertEquals(expected[i], text.substring(spanned.getSpanStart(spans[i]), spanned.getSpanEnd(spans[i])));
        }
    }
}
