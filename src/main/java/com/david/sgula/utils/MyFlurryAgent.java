/*
 * Event-reporting helpers whose public logEvent, logTimedEvent and logBackgroundEvent overloads
 * all lead into the private logEvent. That method makes sure a user id is loaded or generated,
 * adds the app-open count and weeks in service to the parameter map, and writes the event to the
 * debug log through LogTag.d. Background events are wrapped between onStartSession and
 * onEndSession, which themselves only log. The user id, open counter and installation time are
 * kept in SharedPreferences through SettingsManager, so SettingsManager.initWithContext must have
 * run before any event is logged.
 */
package com.david.sgula.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class MyFlurryAgent {
    /**
     * Preference key under which the generated user id is stored and read back;
     * setAndGenerateUserId and getUserID must use the same key.
     */
    private static final String FLURRY_PRAM_UNIQUE_ID = "user_id";
    private static final String TAG = MyFlurryAgent.class.getSimpleName();
    /**
     * Parameter key added to every event by the private logEvent, holding whole weeks since
     * installation.
     */
    private static final String FLURRY_PRAM_WEEKS_IN_SERVICE = "weeks_in_service";
    /**
     * User id cached for the process; it stays null until the first event or a direct
     * setAndGenerateUserId call loads it from preferences.
     */
    private static String sUserID;
    /**
     * Evaluates to 86,400,000, which fits in int range before being widened to long, so the
     * product does not overflow.
     */
    public static final long NUM_OF_MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    public static void init(Context context) {
    }

    /**
     * Common path for every event. The map passed in is changed in place: both standard parameters
     * are put into it, overwriting any values the caller stored under the same keys, so callers
     * must pass a mutable map. The resulting debug line looks like ZLOG:<version> [Flurry Event:
     * <event> {key=value, ...}], with keys in sorted order when the map is a TreeMap.
     */
    private static void logEvent(String event, Map<String, String> params,
                                 boolean timed) {
        // The id is loaded or created on the first event only; later events reuse the cached value
        // without reading preferences.
        if (sUserID == null) {
            setAndGenerateUserId();
        }
        // Reads the counter that SettingsManager.reportApplicationOpen increments; because that
        // method logs its event before incrementing, both it and this line store the same count
        // under this key for the app-opened event.
        params.put(Events.PARAM_APP_OPENED_COUNT, Integer.toString
                (SettingsManager.getPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 0)));
        // Integer division drops partial weeks: 20 days in service gives 20 / 7 = 2.
        params.put(FLURRY_PRAM_WEEKS_IN_SERVICE, Long.toString(getNumOfDaysInService() / 7));

        // Only written when LogTag's level allows debug output.
        LogTag.d(TAG, "Flurry Event: ", event, params);
    }

    /**
     * Gets the user id, generate one if it isn't already available.
     *
     * @return true if a new user id was generated
     */
    public static boolean setAndGenerateUserId() {
        // Re-reads preferences on every call, so a stored id replaces whatever was cached.
        sUserID = getUserID();
        // Covers both a missing key, where getUserID returns null, and an empty stored string.
        if (TextUtils.isEmpty(sUserID)) {
            sUserID = UUID.randomUUID().toString();
            // Persisted so the same id is found after a restart; setPrefString skips empty values,
            // which a UUID string never is.
            SettingsManager.setPrefString(
                    FLURRY_PRAM_UNIQUE_ID, sUserID);
            return true;
        }
        // An existing id was found, so nothing is written.
        return false;
    }

    /**
     * Gets the stored user id, or null if none was saved yet.
     */
    private static String getUserID() {
        // Null as the default keeps a missing key apart from any saved id.
        return SettingsManager.getPrefString(
                FLURRY_PRAM_UNIQUE_ID, null);
    }

    /**
     * Log background event.
     *
     * @param event the event
     */
    public static void logBackgroundEvent(String event) {
        // A new TreeMap on each call, since the private logEvent adds parameters to the map it
        // receives.
        logBackgroundEvent(event, new TreeMap<String, String>());
    }

    /**
     * Log background event.
     *
     * @param event the event
     */
    public synchronized static void logBackgroundEvent(String event,
                                                       TreeMap<String, String> eventParams) {
        // we need to open a session before sending the event and close it after
        MyFlurryAgent.onStartSession(SettingsManager.getApplicationContext(), false);
        // The synchronized method holds the class lock for the whole start, log and end sequence,
        // so two logBackgroundEvent calls from different threads do not interleave their log
        // lines.
        MyFlurryAgent.logEvent(event, eventParams, false);
        MyFlurryAgent.onEndSession(SettingsManager.getApplicationContext());
    }

    /**
     * Log event.
     *
     * @param event the event
     */
    public static void logEvent(String event) {
        // An empty TreeMap still receives the two standard parameters before logging.
        logEvent(event, new TreeMap<String, String>(), false);
    }

    /**
     * Log timed event.
     *
     * @param event the event
     */
    public static void logTimedEvent(String event) {
        // Same as logEvent(String) except that the timed flag is true.
        logEvent(event, new TreeMap<String, String>(), true);
    }

    /**
     * Log event.
     *
     * @param event       the event
     * @param eventParams the event params
     */
    public static void logEvent(String event, Map<String, String> eventParams) {
        // The caller's map is changed by the private logEvent; an unmodifiable map would make its
        // put calls throw UnsupportedOperationException.
        logEvent(event, eventParams, false);
    }

    /**
     * Log timed event.
     *
     * @param event       the event
     * @param eventParams the event params
     */
    public static void logTimedEvent(String event, Map<String, String> eventParams) {
        logEvent(event, eventParams, true);
    }

    /**
     * On start session.
     *
     * @param context the context
     */
    public static void onStartSession(Context context, boolean isFirstInstall) {
        // Only writes a debug line containing the context's string form.
        LogTag.d(TAG, "onStartSession", context);
    }

    public static void endTimedEvent(String event) {
    }

    public static void endTimedEvent(String event, Map<String, String>
            eventParams) {
    }

    /**
     * On end session.
     *
     * @param context the context
     */
    public static void onEndSession(Context context) {
        // Only writes a debug line containing the context's string form.
        LogTag.d(TAG, "onEndSession", context);
    }

    public static void onError(String errorId, String message, String errorClass) {
        // All three values are joined with spaces into one debug line.
        LogTag.d(TAG, "onError", errorId, message, errorClass);
    }

    public static void onError(String errorId, String message, Exception exception) {
        // The exception is appended through its toString, so the line shows its class and message
        // but no stack trace.
        LogTag.d(TAG, "onError", errorId, message, exception);
    }

    /**
     * Returns whole days since the installation_time preference. A clock now earlier than the
     * stored time resets the stored time and yields 0.
     */
    public static long getNumOfDaysInService() {

        long currentTime = System.currentTimeMillis();
        long startTime = SettingsManager.getPrefLong("installation_time", 0);

        if (currentTime < startTime) {
            // user's system clock has probably been changed to an epoch BEFORE the current epoch
            // reset installation time
            SettingsManager.setPrefLong("installation_time", currentTime);
            // After the reset, later calls count from this moment instead of the earlier stored
            // time.
            return 0;   // no days to service

        } else {
            long timeDiff = currentTime - startTime;
            // Example: 45 hours elapsed is 162,000,000 ms, and 162,000,000 / 86,400,000 = 1 whole
            // day.
            return timeDiff / NUM_OF_MILLISECONDS_IN_DAY;
        }

    }

    /**
     * Event names, parameter keys and parameter values; the strings appear unchanged as event
     * names and map keys in the logged output.
     */
    public static class Events {
        public static final String PARAM_IS_SENT_BY_CHECKED = "is sent by checked";
        public static final String FIRST_INSTALLATION = "first install";
        /**
         * Logged by SettingsManager.reportApplicationOpen as a background event.
         */
        public static final String APP_OPENED = "application opened";
        public static final String MESSAGE_SENT = "message sent";
        public static final String MESSAGE_DELIVERED = "message delivered";
        public static final String MESSAGE_SENDING_FAILED = "message sending failed";
        public static final String RATE_US = "rate us pressed";
        public static final String RATE_US_FROM_ABOUT = "rate us from about popup " +
                "pressed";
        public static final String GIVE_US_FEEDBACK = "feedback pressed";
        public static final String VISIT_OUR_WEBSITE = "visit website pressed";
        public static final String SHARE_THIS_APP_ACTIONBAR = "share this app pressed" +
                " - actionbar";
        public static final String SHARE_THIS_APP_SETTINGS = "share this app pressed" +
                " - settings";
        public static final String PARAM_PATH = "tutorial started from";
        public static final String PARAM_PATH_VALUE_ACTIONBAR = "actionbar";
        public static final String PARAM_PATH_VALUE_PROMO = "promo";
        public static final String TUTORIAL_SHOWN = "tutorial shown";
        public static final String ABOUT_US = "about us pressed";
        public static final String DONATION = "donation pressed";
        public static final String PICK_TIME_CLICKED = "pick time clicked";
        public static final String PICK_DATE_CLICKED = "pick date clicked";
        public static final String DONATION_RESPONSE = "donation response";
        public static final String PARAM_DONATION_RESULT = "donation result";
        public static final String SELECTED_PROMO = "selected promo";
        public static final String PARAM_SELECTED_PROMO_DONATION = "donation button";
        public static final String PARAM_SELECTED_PROMO_RATE_US_BUTTON = "rate us button";
        public static final String PARAM_SELECTED_PROMO_RATE_US_POPUP = "rate us popup";
        public static final String PARAM_SELECTED_PROMO_NOTHING = "nothing";
        public static final String PARAM_SELECTED_PROMO_TUTORIAL_BUTTON =
                "show tutorial button";
        public static final String PARAM_SELECTED_PROMO_RESTART = "restart button";
        public static final String UPGRADE = "upgrade";
        public static final String PARAM_UPGRADE_FROM = "from";
        public static final String PARAM_UPGRADE_TO = "to";
        public static final String PARAM_UPGRADE_NUMBER = "upgrads number";
        public static final String SORT_BY_CHANGED = "sort by changed";
        public static final String PARAM_SORT_BY_CHANGED_FROM = "change from";
        public static final String PARAM_SORT_BY_CHANGED_TO = "change to";
        /**
         * Shared by SettingsManager.reportApplicationOpen and the private logEvent, which sets it
         * from the stored counter on every event.
         */
        public static final String PARAM_APP_OPENED_COUNT = "application opened count";
        /**
         * Put by reportApplicationOpen as whole days, alongside the weeks-in-service key added by
         * the private logEvent.
         */
        public static final String PARAM_APP_OPENED_DAYS_IN_SERVICE =
                "days in service";
        public static final String CLEAR_ALL_EVENT_INFORMATION_PRESSED =
                "clear all event information pressed";
        public static final String CLEAR_ALL_EVENT_INFORMATION_APPROVED =
                "clear all event information approved";
        public static final String CLEAR_ALL_EVENT_INFORMATION_AFTER_DATE_PASSED =
                "clear all event information after date passed";
        public static final String CLEAR_INVITATIONS_SEND_REPORTS =
                "clear invitations reports pressed";
        /**
         * Event name used by ReferrerReceiver for referrer broadcasts.
         */
        public static final String REFERRER = "referrer install";
        public static final String CLEAR_GUESTS_LIST = "clear guests list pressed";
        public static final String VALUE_NO_TEXT = "no text";
        public static final String PARAM_MESSAGES_SEGMENTS_COUNT = "messages " +
                "segments count";
        public static final String PARAM_MESSAGE_LENGTH = "message length";
        public static final String PARAM_MESSAGE_TEXT = "message text";
        public static final String PARAM_PLEASE_REPLY_TEXT = "please reply text";
        public static final String INCOMING_RESPONE = "incoming response";
        public static final String PARAM_RESPONSE_TEXT = "response text";
        public static final String PARAM_RECIPIENT_NUMBER = "recipient number";
        public static final String PARAM_RESPONSE_TYPE = "response type";
        public static final String PARAM_RESPONSE_INVITATION_TEXT = "invitation text";
        public static final String PARAM_RESPONSE_NUMBER = "response number";
        public static final String PARAM_ERROR_TYPE = "error type";
        public static final String ERROR_SENDING_EXCEPTION = "sending exception";
        public static final String REPORT_LIST_ITEM_CLICKED = "report list item " +
                "clicked";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_SENT_MESSAGE = "sent " +
                "message";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_RESPONE_1 = "response 1";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_RESPONE_2 = "response 2";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_RESPONE_3 = "response 3";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_SMS_APPROVE_STATE =
                "sms approve " +
                        "state";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_USER_APPROVE_STATE =
                "user approve " +
                        "state";
        public static final String PARAM_REPORT_LIST_ITEM_CLICKED_NEW_USER_APPROVE_STATE =
                "new user " +
                        "approve state";
        public static final String REPORT_LIST_ITEM_CLICKED_USER_APPROVE_CHANGED =
                "user approve changed";
        public static final String PARAM_SENDING_PATH = "path";
        public static final String SENDING_INVITATIONS_CONFIRMED = "sending confirmed";
        public static final String PARAM_NUMBER_OF_GUESTS = "number of guests";
        public static final String PARAM_NUMBER_OF_RECIPIENTS = "number of recipients";
        public static final String PARAM_PAGE_START_NUMBER = "page start number";
        public static final String PARAM_PAGE_END_NUMBER = "page end number";
        public static final String PARAM_IS_INITIALIZED = "is initialized successfully";
        public static final String PARAM_VERSION_NUMBER = "version";
        public static final String PARAM_IS_INVITATION_SENT = "is invite sent";
        public static final String PARAM_FROM = "from where";
        public static final String PARAM_FROM_VALUE_PROMO = "event promo";
        public static final String PARAM_FROM_VALUE_SETTINGS = "settings";

        public static final String VALUE_APP_OPENED_PATH_LAUNCHER = "launcher";
        public static final String VALUE_APP_OPENED_PATH_NOTIFICATION = "notification";

        public static final String PARAM_APP_OPENED_PATH = "application opened path";
        public static final String FULL_SCREEN_AD_SHOWN = "full screen ad shown";

    }


}
