/*
 * Robolectric tests that start Countdown through the package's launcher intent and check its
 * display, sound, insets, icons, menu and Play screen, and how it uses the in-memory Firebase
 * database and the app's private files. setUp resets the single process-wide database, sets the
 * device id "device1" and records each media player created. Several tests depend on real time:
 * waitTicks sleeps and then runs the main looper's queued tasks, so that countdown ticks and the
 * database's posted deliveries reach the views.
 */
package com.landalor.death_countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {

    /**
     * NUMS and LABELS are parallel arrays ordered years to seconds, so index i of one belongs with
     * index i of the other; assertDisplay relies on this.
     */
    private static final int[] NUMS = {R.id.tvyearnum, R.id.tvdaynum, R.id.tvhournum, R.id.tvminnum, R.id.tvsecnum};
    private static final int[] LABELS = {R.id.tvyear, R.id.tvday, R.id.tvhour, R.id.tvmin, R.id.tvsec};

    /**
     * Shadows of the media players in creation order, filled by the create listener in setUp, so
     * players.get(0) is the first player the activity made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;
    /**
     * Controller of the most recent launch; tests use it to pause, stop and destroy the screen.
     */
    private ActivityController<Countdown> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's media player plays what it is told it knows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The tests store the user's record under users/device1, so this id has to match the child
        // the activity reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        // The database is one shared instance per process, so a refusal or a record left by an
        // earlier test would otherwise carry over; setValue(null) deletes the whole users node.
        FirebaseDatabase.getInstance().setReadsRefused(false);
        FirebaseDatabase.getInstance().getReference("users").setValue(null);
    }

    private Countdown launch() {
        // Launching through the launcher intent also checks that the manifest makes Countdown the
        // launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Countdown.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(Countdown.class, launcher).setup();
        return controller.get();
    }

    @Test
    public void startShowsScreenLocksPortraitPlaysSoundAndPadsForSystemBars() {
        Countdown countdown = launch();

        String[] units = {"Years", "Days", "Hours", "Minutes", "Seconds"};
        for (int i = 0; i < LABELS.length; i++) {
            assertEquals(units[i], text(countdown, LABELS[i]));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, countdown.getRequestedOrientation());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        View main = countdown.findViewById(R.id.main);
        // System-bar insets of left 1, top 2, right 3, bottom 4 must come back as the same four
        // paddings on the root view.
        main.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(main.getPaddingLeft(), main.getPaddingTop(),
                main.getPaddingRight(), main.getPaddingBottom()));
    }

    /** Lets the countdown's ticks of the given real time reach the screen. */
    private static void waitTicks(long millis) throws InterruptedException {
        // The sleep lets wall-clock time pass, and idle then runs whatever has been posted to the
        // main looper by then.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Countdown countdown, int id) {
        return ((TextView) countdown.findViewById(id)).getText().toString();
    }

    private static Map<String, Object> user(long totaltime) {
        // totaltime is held as a string of epoch seconds, the form the activity reads and stores.
        return Map.of("name", "Ann", "email", "ann@example.org", "totaltime", "" + totaltime);
    }

    private String file(String name) throws IOException {
        // Reads through Functions, the same helper that writes the app's private files.
        return new Functions().readin(name, app);
    }

    @Test
    public void countsDownToTheUsersEndTimeAndFollowsChanges() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        DatabaseReference me = FirebaseDatabase.getInstance().getReference("users").child("device1");
        // The end time is 3 days, 2 hours and 10 minutes away; the 10 minutes absorb the 1.5 s
        // wait, so the days stay 3 and the hours stay 2.
        me.setValue(user(now + 3 * 86400 + 2 * 3600 + 600));

        Countdown countdown = launch();
        waitTicks(1500);
        assertEquals("3", text(countdown, R.id.tvdaynum));
        assertEquals("2", text(countdown, R.id.tvhournum));
        // The server's end time is expected to be mirrored into the totaltimeoffline file.
        assertEquals("" + (now + 3 * 86400 + 2 * 3600 + 600), file("totaltimeoffline"));

        // Changing only the child still changes the value at users/device1, so the listener is
        // told again; 5 days and 10 minutes gives days 5, hours 0.
        me.child("totaltime").setValue("" + (now + 5 * 86400 + 600));
        waitTicks(1500);
        assertEquals("5", text(countdown, R.id.tvdaynum));
        assertEquals("0", text(countdown, R.id.tvhournum));
        assertEquals("" + (now + 5 * 86400 + 600), file("totaltimeoffline"));

        // A closed screen no longer follows the server.
        controller.pause().stop().destroy();
        // After destroy the listener should be gone, so this change must not reach the file.
        me.child("totaltime").setValue("" + (now + 86400));
        waitTicks(100);
        assertEquals("" + (now + 5 * 86400 + 600), file("totaltimeoffline"));
    }

    @Test
    public void refusedReadUsesTheCachedEndTimeElseZeros() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        FirebaseDatabase.getInstance().getReference("users/device1").setValue(user(now + 9 * 86400));
        // With reads refused, the database cancels the listener instead of sending a value, so the
        // activity has to fall back on the file.
        FirebaseDatabase.getInstance().setReadsRefused(true);
        new Functions().writein("totaltimeoffline", "" + (now + 2 * 86400 + 600), app);

        Countdown cached = launch();
        waitTicks(1500);
        assertEquals("2", text(cached, R.id.tvdaynum));

        // With neither a server value nor a cached file, every number shows "00".
        app.deleteFile("totaltimeoffline");
        Countdown uncached = launch();
        waitTicks(1500);
        for (int id : NUMS) {
            assertEquals("00", text(uncached, id));
        }
    }

    @Test
    public void firstRunRecordIsWrittenOnceWithTheEndTimeKnownThen() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        new Functions().writein("totaltimeoffline", "" + (now + 86400), app);
        FirebaseDatabase.getInstance().getReference("users/device1").setValue(user(now + 7 * 86400));

        launch();
        // totaltime.txt holds the cached end time known at launch (1 day), not the server's later
        // 7 days.
        assertEquals("" + (now + 86400), file("totaltime.txt"));
        assertEquals("" + (now + 7 * 86400), file("totaltimeoffline"));

        launch();
        // A second launch leaves totaltime.txt alone even though the cache now says 7 days, so the
        // record is written once.
        assertEquals("" + (now + 86400), file("totaltime.txt"));
    }

    @Test
    public void displayReadsYearsOf360DaysAndMarksLeadingZerosRed() throws Exception {
        Countdown countdown = launch();

        // 31,190,461 s is 360 × 86,400 = 31,104,000 plus 86,400 plus 61, so it shows 1 year, 1
        // day, 0 hours, 1 minute and 1 second; the zero hours show as "0" and stay white because
        // they are not leading.
        countdown.updatetime(31_190_461);
        assertDisplay(countdown, new String[] {"1", "1", "0", "1", "1"}, 0);

        // 3,661 s is 1 hour, 1 minute and 1 second; the zero years and days lead, so they show
        // "00" in red.
        countdown.updatetime(3_661);
        assertDisplay(countdown, new String[] {"00", "00", "1", "1", "1"}, 2);

        // An end time far in the past makes all five units "00" and red.
        FirebaseDatabase.getInstance().getReference("users/device1").setValue(user(1_000_000_000L));
        waitTicks(1500);
        assertDisplay(countdown, new String[] {"00", "00", "00", "00", "00"}, 5);
    }

    private static void assertDisplay(Countdown countdown, String[] expected, int redUnits) {
        for (int i = 0; i < NUMS.length; i++) {
            // The first redUnits units are red, for both the number and its label; the rest are
            // white.
            int colour = i < redUnits ? Color.RED : Color.WHITE;
            assertEquals(expected[i], text(countdown, NUMS[i]));
            assertEquals(colour, ((TextView) countdown.findViewById(NUMS[i])).getCurrentTextColor());
            assertEquals(colour, ((TextView) countdown.findViewById(LABELS[i])).getCurrentTextColor());
        }
    }

    @Test
    public void iconsHideAfterThreeTicksAndATapShowsThem() throws Exception {
        Countdown countdown = launch();
        View share = countdown.findViewById(R.id.ivshare);
        View play = countdown.findViewById(R.id.ivplaywithlife);

        waitTicks(1500);
        // After 1.5 s the icons are still shown; by about 3.5 s, three ticks, they are hidden.
        assertEquals(View.VISIBLE, share.getVisibility());
        waitTicks(2000);
        assertEquals(View.INVISIBLE, share.getVisibility());
        assertEquals(View.INVISIBLE, play.getVisibility());

        // A tap on the countdown area shows both icons again.
        countdown.findViewById(R.id.llcountdown).performClick();
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());

        // A closed screen no longer ticks.
        controller.pause().stop().destroy();
        // 3.5 s after closing, no tick hides the share icon.
        waitTicks(3500);
        assertEquals(View.VISIBLE, share.getVisibility());
    }

    /**
     * Opens the share icon's popup, fires its listener with the given item and returns the next
     * started activity, or null when none was started.
     */
    private Intent pick(Countdown countdown, int item) {
        countdown.findViewById(R.id.ivshare).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void menuSharesRatesChecksForUpdateAndOpensPrivacy() {
        Countdown countdown = launch();

        Intent share = pick(countdown, R.id.item_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app-site.example/countdownapp.php"));

        Intent market = pick(countdown, R.id.item_rateus);
        assertEquals("market://details?id=com.landalor.death_countdown", market.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT, market.getFlags());

        assertEquals("http://app-site.example/countdownapp.php", pick(countdown, R.id.item_update).getDataString());
        assertEquals("https://privacy.example/privacy-policy", pick(countdown, R.id.item_privacy).getDataString());

        // With no app to take them: a toast for sharing, the store's web page for rating.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                        + app.getPackageName())), browser());
        // The share chooser is expected to start nothing and show a toast instead.
        assertNull(pick(countdown, R.id.item_share));
        assertEquals("No App Installed for Sharing", ShadowToast.getTextOfLatestToast());
        assertEquals("http://play.google.com/store/apps/details?id=com.landalor.death_countdown",
                pick(countdown, R.id.item_rateus).getDataString());
    }

    /**
     * A minimal entry, with package and class name only, enough for the package manager to resolve
     * the store's web intent.
     */
    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "browser.Main";
        return info;
    }

    @Test
    public void privacyLinkOpensThePolicyThroughTheLayoutsOnClick() {
        Countdown countdown = launch();
        countdown.findViewById(R.id.tvprivacy).performClick();
        assertEquals("https://privacy.example/privacy-policy", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void playIconOpensPlay() {
        Countdown countdown = launch();
        countdown.findViewById(R.id.ivplaywithlife).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Play.class.getName(), started.getComponent().getClassName());

        Play play = Robolectric.buildActivity(Play.class, started).setup().get();
        // One child under the content view shows that Play's layout was inflated.
        assertEquals(1, ((ViewGroup) play.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void randomNumberStaysWithinBothEndsAndReachesThem() {
        Set<Integer> seen = new HashSet<>();
        // Over 200 draws from 4 to 6, every one of 4, 5 and 6 should come up, and nothing outside
        // them.
        for (int i = 0; i < 200; i++) {
            seen.add(Countdown.getRandomNumberInts(4, 6));
        }
        assertEquals(Set.of(4, 5, 6), seen);
        assertEquals(7, Countdown.getRandomNumberInts(7, 7));
        // Reversed bounds must throw rather than return a value.
        assertThrows(IllegalArgumentException.class, () -> Countdown.getRandomNumberInts(6, 4));
    }
}
