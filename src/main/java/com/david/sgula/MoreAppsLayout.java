/*
 * A horizontal scrolling strip of buttons, each opening one app's store page. All three
 * constructors run init, so the view works whether it is created in code or from XML. init
 * inflates the buttons into this view and makes it their click listener. onClick maps the clicked
 * id to a package name, opens its details page in the market app with a web page as fallback, and
 * logs the package in an analytics event.
 */
package com.david.sgula;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.david.sgula.utils.MyFlurryAgent;

import java.util.TreeMap;

public class MoreAppsLayout extends HorizontalScrollView implements View.OnClickListener {

    public MoreAppsLayout(Context context) {
        super(context);
        init(context);
    }

    public MoreAppsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MoreAppsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflating with this as root adds the layout's views as children of the scroll view.
     */
    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.more_apps_layout, this);
        setScrollBarStyle(SCROLLBARS_INSIDE_INSET);

        // SET ONCLICK LISTENERS
        v.findViewById(R.id.more_apps_button_honey).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_invite).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_modeani).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_picpicker).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_ramban).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_shma).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_tehilim).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_yo).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_sgula).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_spotit).setOnClickListener(this);
        v.findViewById(R.id.more_apps_button_math).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String app = null;
        // Ids other than the listed buttons return at once, with no navigation and no event
        // logged.
        switch (view.getId()) {
            default:
                return;
            case R.id.more_apps_button_honey:
                app = "com.david.honey";
                break;
            case R.id.more_apps_button_invite:
                app = "com.david.invite";
                break;
            case R.id.more_apps_button_modeani:
                app = "com.david.modeani";
                break;
            case R.id.more_apps_button_picpicker:
                app = "com.david.gallery";
                break;
            case R.id.more_apps_button_ramban:
                app = "com.david.ramban";
                break;
            case R.id.more_apps_button_shma:
                app = "com.david.shma";
                break;
            case R.id.more_apps_button_tehilim:
                app = "com.david.tehilim";
                break;
            case R.id.more_apps_button_yo:
                app = "com.david.yo";
                break;
            case R.id.more_apps_button_sgula:
                app = "com.david.sgula";
                break;
            case R.id.more_apps_button_spotit:
                app = "com.david.spotit";
                break;
            case R.id.more_apps_button_math:
                app = "com.david.math";
                break;
        }
        // append referrer
        app += "&referrer=sgula";

        // The referrer suffix added above becomes part of both store addresses and of the logged
        // app name. The market scheme needs an app that handles it; without one the same page is
        // opened over http, and if nothing handles that either, a toast shows the error.
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        } catch (ActivityNotFoundException anfe) {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
            } catch (ActivityNotFoundException anfe2) {
                Toast.makeText(getContext(), R.string.error_opening_play_store, Toast.LENGTH_LONG).show();
            }
        }

        // Logged after the attempt whether or not any page opened.
        TreeMap<String, String> eventParams = new TreeMap<>();
        eventParams.put("app name", app);
        MyFlurryAgent.logEvent("more apps pressed", eventParams);
    }
}
