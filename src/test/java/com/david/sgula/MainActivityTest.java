package com.david.sgula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsParnasa() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.parnasa),
                ((TextView) activity.findViewById(R.id.title_textview)).getText().toString());
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandable_list)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("תפילה לפרנסה", adapter.getGroup(0).toString().trim());
        assertEquals("הסבר", adapter.getGroup(1).toString().trim());
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());
    }
}
