/*
 * Shows one category of text at a time, chosen from a navigation drawer, as an expandable list
 * built from a plain-text asset file. setSgula(int) stores the choice in preferences and picks the
 * title string and asset. setSgula(int, String) then reads that file, splits it into sections and
 * installs an anonymous adapter over them. Each section body passes through markPasukName, which
 * greys and shrinks matching leading words line by line and reads the stored choice to pick its
 * starting point. Lifecycle callbacks pair the banner ad and analytics calls, and onCreate
 * restores the last choice.
 */
package com.david.sgula;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.david.sgula.utils.LogTag;
import com.david.sgula.utils.MyFlurryAgent;
import com.david.sgula.utils.SettingsManager;
import com.david.sgula.utils.UpdateNotification;
import com.david.sgula.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Category ids 0 to 17. setSgula also uses each value directly as a position in the drawer
     * menu, so this order has to match the order of the menu items.
     */
    public static final int SGULA_ID_PARNASA = 0;
    public static final int SGULA_ID_ZIVUG = 1;
    public static final int SGULA_ID_DREAMS = 2;
    public static final int SGULA_ID_SUCCESS = 3;
    public static final int SGULA_ID_DIRA = 4;
    public static final int SGULA_ID_BANIM = 5;
    public static final int SGULA_ID_LEDA = 6;
    public static final int SGULA_ID_PIRYON = 7;
    public static final int SGULA_ID_EZRA = 8;
    public static final int SGULA_ID_REFUA = 9;
    public static final int SGULA_ID_YAMIM = 10;
    public static final int SGULA_ID_BNIYA = 11;
    public static final int SGULA_ID_ZERA = 12;
    public static final int SGULA_ID_LIMUD = 13;
    public static final int SGULA_ID_AVEDA = 14;
    public static final int SGULA_ID_AYIN = 15;
    public static final int SGULA_ID_SLOM_BAYIT = 16;
    public static final int SGULA_ID_DEREH = 17;

    /**
     * Passed to String.split as a regular expression, so it matches three literal asterisks that
     * divide a section's title from its body.
     */
    public static final String TITLE_SEPARATOR = "\\*\\*\\*"; // * is a special character so it needs to be escaped
    /**
     * Splits the whole asset text into sections, one list group each; it has no regex
     * metacharacters, so split treats it literally.
     */
    public static final String GROUP_SEPARATOR = "---";
    /**
     * Compared with startsWith rather than used as a regex, so it needs no escaping; a line whose
     * first word starts with it gets that first character coloured.
     */
    public static final String ADDITIONAL_SEPARATOR = "*";

    /**
     * Name of the timed analytics event started in onResume and ended in onPause.
     */
    private static final String TIME_EVENT = "IgeretActivity timing";
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Preference key for the last shown category id, read in onCreate to restore it and by
     * markPasukName to choose where its scan starts.
     */
    public static final String PREF_LAST_VIEWED_SGULA_ID = "last_viewed";

    private TextView mTitleTextView;
    private ExpandableListView mExpandableListView;

    /**
     * Loaded once in onCreate and applied by the adapter to newly inflated group and child views.
     */
    private Typeface mRegularTypeface;
    private Typeface mBoldTypeface;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The typefaces, title view, list and navigation view must all be assigned before the
        // setSgula call below, because it sets the title, builds views with these typefaces and
        // checks a drawer item.
        mRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/davidclm-medium-webfont.ttf");
        mBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/davidclm-bold-webfont.ttf");

        mDrawerLayout = findViewById(R.id.drawer_layout);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        mTitleTextView = findViewById(R.id.title_textview);
        mTitleTextView.setTypeface(mBoldTypeface);

        mExpandableListView = findViewById(R.id.expandable_list);

        // Restores the category shown last; with nothing stored this falls back to 0, the first
        // category.
        setSgula(SettingsManager.getPrefInt(PREF_LAST_VIEWED_SGULA_ID, 0));

        // The ad view is then paused, resumed and destroyed in step with the activity in onPause,
        // onResume and onDestroy.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        SettingsManager.reportApplicationOpen();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Once the stored flag is true the promo area is hidden; until then its button opens the
        // settings screen. The flag is checked on every start, so the promo disappears on the
        // first start after it changes.
        if (SettingsManager.getPrefBoolean("pref_settings_screen_opened", false)) {
            findViewById(R.id.promo_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.promo_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                }
            });
        }

        super.onStart();
    }

    @Override
    protected void onPause() {
        // Everything begun in onResume is ended here, so each visible period gets its own
        // analytics session and timing.
        mAdView.pause();

        MyFlurryAgent.endTimedEvent(TIME_EVENT);
        MyFlurryAgent.onEndSession(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here, not in onStart, because onPause ends them.
        MyFlurryAgent.onStartSession(this, true);
        MyFlurryAgent.logTimedEvent(TIME_EVENT);

        UpdateNotification.cancelReminderNotification();

        mAdView.resume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The default branch is listed first, but Java still matches the listed ids; only unknown
        // ids go to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

            case R.id.action_rate:
                MyFlurryAgent.logEvent("rate us actionbar pressed");
                MyAPP.rateUs(this);
                return true;

            case R.id.action_share:
                MyFlurryAgent.logEvent("share this app actionbar pressed");
                MyAPP.shareThisApp(this);
                return true;
        }
    }

    /**
     * Reads the whole asset as UTF-8, line by line, appending a newline after each line, so the
     * result ends with a newline whenever the file is non-empty.
     */
    public String readTextFromAssetsFile(String fileName) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(getAssets().open(fileName), "UTF-8"));

            // do reading, usually loop until end of file reading
            String mLine = reader.readLine();
            while (mLine != null) {
                builder.append(mLine);
                builder.append('\n');
                mLine = reader.readLine();
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and reported. The method still
            // returns whatever was read before the failure, possibly an empty string.
            MyFlurryAgent.onError("readTextFromAssetsFile", "failed to rtead from file", e);
            LogTag.e(TAG, "readTextFromAssetsFile exception!", e);
            //log the exception
            e.printStackTrace();
        } finally {
            // The reader is closed in finally whether or not reading failed; a failure while
            // closing is only printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //log the exception
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer item ids map one to one onto the category constants; the settings, share and rate
        // items reuse the same ids as the options menu.
        switch (item.getItemId()) {
            case R.id.nav_parnasa:
                setSgula(SGULA_ID_PARNASA);
                break;
            case R.id.nav_zivug:
                setSgula(SGULA_ID_ZIVUG);
                break;
            case R.id.nav_dreams:
                setSgula(SGULA_ID_DREAMS);
                break;
            case R.id.nav_success:
                setSgula(SGULA_ID_SUCCESS);
                break;
            case R.id.nav_dira:
                setSgula(SGULA_ID_DIRA);
                break;
            case R.id.nav_banim:
                setSgula(SGULA_ID_BANIM);
                break;
            case R.id.nav_leda:
                setSgula(SGULA_ID_LEDA);
                break;
            case R.id.nav_piryon:
                setSgula(SGULA_ID_PIRYON);
                break;
            case R.id.nav_ezra:
                setSgula(SGULA_ID_EZRA);
                break;
            case R.id.nav_refua:
                setSgula(SGULA_ID_REFUA);
                break;
            case R.id.nav_yamim:
                setSgula(SGULA_ID_YAMIM);
                break;
            case R.id.nav_bniya:
                setSgula(SGULA_ID_BNIYA);
                break;
            case R.id.nav_zera:
                setSgula(SGULA_ID_ZERA);
                break;
            case R.id.nav_limud:
                setSgula(SGULA_ID_LIMUD);
                break;
            case R.id.nav_aveda:
                setSgula(SGULA_ID_AVEDA);
                break;
            case R.id.nav_ayin:
                setSgula(SGULA_ID_AYIN);
                break;
            case R.id.nav_shlom_bayit:
                setSgula(SGULA_ID_SLOM_BAYIT);
                break;
            case R.id.nav_tfilat_hadereh:
                setSgula(SGULA_ID_DEREH);
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.action_share:
                MyFlurryAgent.logEvent("share this app drawer pressed");
                MyAPP.shareThisApp(this);
                break;

            case R.id.action_rate:
                MyFlurryAgent.logEvent("rate us drawer pressed");
                MyAPP.rateUs(this);
                break;
        }

        // The drawer closes after every item, and returning true shows the item as selected.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Maps a category id to its title string and asset file, shows that category, and checks the
     * matching drawer item by position.
     */
    private void setSgula(int sgulaId) {
        // Stored before rendering, because markPasukName reads this preference while the new
        // list's child views are built.
        SettingsManager.setPrefInt(PREF_LAST_VIEWED_SGULA_ID, sgulaId);
        switch (sgulaId) {
            // An id outside 0 to 17, such as an old stored value, falls through to the first
            // category. sgulaId is reset to 0 so the menu lookup below gets a valid position.
            default: // fall through
            case SGULA_ID_PARNASA:
                setSgula(R.string.parnasa, "parnasa.txt");
                sgulaId = SGULA_ID_PARNASA;
                break;
            case SGULA_ID_ZIVUG:
                setSgula(R.string.zivug, "zivug.txt");
                break;
            case SGULA_ID_DREAMS:
                setSgula(R.string.dreams, "dreams.txt");
                break;
            case SGULA_ID_SUCCESS:
                setSgula(R.string.success, "success.txt");
                break;
            case SGULA_ID_DIRA:
                setSgula(R.string.dira, "dira.txt");
                break;
            case SGULA_ID_BANIM:
                setSgula(R.string.banim, "banim.txt");
                break;
            case SGULA_ID_LEDA:
                setSgula(R.string.leda, "leda.txt");
                break;
            case SGULA_ID_PIRYON:
                setSgula(R.string.piryon, "piryon.txt");
                break;
            case SGULA_ID_EZRA:
                setSgula(R.string.ezra, "ezra.txt");
                break;
            case SGULA_ID_REFUA:
                setSgula(R.string.refua, "refua.txt");
                break;
            case SGULA_ID_YAMIM:
                setSgula(R.string.yamim, "yamim.txt");
                break;
            case SGULA_ID_BNIYA:
                setSgula(R.string.bniya, "bniya.txt");
                break;
            case SGULA_ID_ZERA:
                setSgula(R.string.zera, "zera.txt");
                break;
            case SGULA_ID_LIMUD:
                setSgula(R.string.limud, "limud.txt");
                break;
            case SGULA_ID_AVEDA:
                setSgula(R.string.aveda, "aveda.txt");
                break;
            case SGULA_ID_AYIN:
                setSgula(R.string.ayin, "ayin.txt");
                break;
            case SGULA_ID_SLOM_BAYIT:
                setSgula(R.string.shlom_bayit, "shlombayit.txt");
                break;
            case SGULA_ID_DEREH:
                setSgula(R.string.tfilat_hadereh, "dereh.txt");
                break;
        }
        // getItem takes a menu position, not a resource id, so the right item is checked only
        // while the menu order matches the constants.
        mNavigationView.getMenu().getItem(sgulaId).setChecked(true);
    }

    /**
     * The text is prefixed with a newline and split on GROUP_SEPARATOR; each piece becomes one
     * group, titled by the text before TITLE_SEPARATOR, with the text after it as its single
     * child. For example, the file "A***x---\nB***y" becomes "\nA***x---\nB***y", giving two
     * groups titled "\nA" and "\nB" with children "x" and "y".
     */
    private void setSgula(int titleResId, String fileName) {
        mTitleTextView.setText(titleResId);
        final String[] text = ("\n" + readTextFromAssetsFile(fileName)).split(GROUP_SEPARATOR);

        // A new adapter is built for each category and holds the split array. That array never
        // changes afterwards, so the position-based ids stay stable within one adapter.
        mExpandableListView.setAdapter(new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return text.length;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public Object getGroup(int groupPosition) {
                // getGroup is also called from getGroupView, so a file with a single section is
                // expanded whenever its title is drawn.
                if (getGroupCount() == 1) {
                    mExpandableListView.expandGroup(0);
                }
                // If the piece has no TITLE_SEPARATOR, the whole piece becomes the title.
                return text[groupPosition].split(TITLE_SEPARATOR)[0];
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return 1;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                // Only the text between the first and second TITLE_SEPARATOR is returned; a piece
                // without one yields an empty child.
                final String[] contents = text[groupPosition].split(TITLE_SEPARATOR);
                if (contents.length > 1) {
                    return contents[1];
                } else {
                    return "";
                }
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // Views are recycled, so the typeface is set only on newly inflated views, while
                // the text is set on every call with a right-to-left mark in front.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.title_text_view, parent, false);
                    //noinspection ConstantConditions
                    ((TextView) convertView).setTypeface(mBoldTypeface);
                }
                //noinspection ConstantConditions
                ((TextView) convertView).setText("\u200f" + getGroup(groupPosition));
                return convertView;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.igeret_view,
                            parent, false);
                    ((TextView) convertView).setTypeface(mRegularTypeface);
                }
                TextView textView = (TextView) convertView;
                String childString = getChild(groupPosition, childPosition).toString();
                // A "d:" marker splits the body: the text before it is shown, and the rest, with
                // line breaks removed and trimmed, names a drawable shown below the text. For "abc
                // d:pic\n" the shown text is "abc " and the drawable name is "pic".
                int drawableIdentifierIndex = childString.indexOf("d:");
                if (drawableIdentifierIndex >= 0) {
                    textView.setText(markPasukName("\u200f" + childString.substring(0, drawableIdentifierIndex)));
                    String drawableIdentifier = childString.substring(drawableIdentifierIndex + 2);
                    int drawableId = Utils.getDrawableResourceId(drawableIdentifier.
                            replace("\n", "").
                            trim());
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableId);
                } else {
                    textView.setText(markPasukName("\u200f" + childString));
                    // Clears any drawable left on a recycled view by another group.
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return false;
            }
        });
    }

    /**
     * Ignores the clicked view and opens the rating flow through MyAPP.rateUs.
     */
    public void updateApp(View view) {
        MyAPP.rateUs(this);
    }


    /**
     * Scans the text line by line. When a line's first word equals the next expected entry of
     * abc_list, that word is shrunk to 0.75 size and greyed, and the scan then expects the
     * following entry. Other lines are left alone, except that a first word starting with
     * ADDITIONAL_SEPARATOR gets its first character in the accent colour.
     */
    public CharSequence markPasukName(String text) {
        String[] pasukNameIndicators = getResources().getStringArray(R.array.abc_list);
        Spannable spannable = new SpannableString(text);

        // The scan starts two characters in, at entry 3, when that entry is found there. Otherwise
        // it starts at entry 0, or, when the stored category is SGULA_ID_LIMUD, at entry 56 from
        // that entry's first occurrence; if that entry is absent, offset is -1 and the text is
        // returned unmarked.
        int offset = 2;
        int letterIndex = 3;

        // Choose where in the letter list to start, depending on the text and the current sgula
        if (!text.startsWith(pasukNameIndicators[letterIndex], offset)) {
            if (SettingsManager.getPrefInt(PREF_LAST_VIEWED_SGULA_ID, -1) == SGULA_ID_LIMUD) {
                letterIndex = 56;
                offset = text.indexOf(pasukNameIndicators[letterIndex]);
            } else {
                letterIndex = 0;
            }
        }

        int end;
        String nextLetter;
        // Each line starts with a letter word; matching ones are marked in order
        while (offset >= 0) {
            // Each pass takes the word from offset up to the next space; if no space follows, the
            // scan ends.
            int next = offset + 1;
            end = text.indexOf(' ', next);
            if (end < 0) {
                break;
            }
            nextLetter = text.substring(offset, end);
            // At entry 33, a one-character word equal to the first character of entry 0 is treated
            // as entry 0, so the sequence restarts there and the word is marked.
            if (letterIndex == 33 && nextLetter.length() == 1 && nextLetter.charAt(0) == pasukNameIndicators[0].charAt(0)) {
                nextLetter = pasukNameIndicators[0];
                letterIndex = 0;
            } else if (letterIndex == 12 && nextLetter.length() == 2 && nextLetter.startsWith("\n") && nextLetter.charAt(1) == pasukNameIndicators[0].charAt(0)) {
                nextLetter = pasukNameIndicators[0];
                letterIndex = 0;
                // At entry 12 the word may begin with a line break. offset moves past it so only
                // the word itself is marked, and the sequence restarts at entry 0.
                offset = next;
            } else if (letterIndex == 64) {
                // skip to the next paragraph and continue from a later position in the list
                letterIndex = 88;
                // At entry 64 the rest of the paragraph is skipped: the scan resumes after the
                // next blank line and expects entry 88, marking nothing on this pass.
                offset = text.indexOf("\n\n", offset) + 2;
                continue;
            }
            if (nextLetter.equals(pasukNameIndicators[letterIndex])) {
                // Both spans cover exactly the matched word, from offset up to the space.
                spannable.setSpan(new RelativeSizeSpan(0.75f), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
                spannable.setSpan(new ForegroundColorSpan(Color.GRAY), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// set color
                letterIndex++; // advance to next letter index
            } else if (nextLetter.startsWith(ADDITIONAL_SEPARATOR)) {
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.accent_dark)), offset, offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// set color
            }

            // Moves to the first character after the next line break. When no line break remains,
            // indexOf gives -1, offset becomes 0, and the marked text is returned.
            offset = text.indexOf('\n', end + 1) + 1;
            if (offset <= 0) {
                return spannable;
            }
        }
        return spannable;
    }
}
