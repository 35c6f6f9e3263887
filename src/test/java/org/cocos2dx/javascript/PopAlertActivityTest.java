/*
 * Robolectric tests that drive PopAlertActivity through its consent dialogs and splash ad, with
 * the ad SDK replaced by the stub. Each test seeds the stored consent flag, launches the activity
 * through a full lifecycle, then clicks dialog buttons or ad views and inspects toasts, started
 * intents and the saved flag. The helpers share the controller field set by launch, plus
 * Robolectric's latest dialog and toast, which are cleared between tests. Time is driven by idling
 * the paused main looper, so the stub's delayed dismissal fires only when a test advances the
 * clock.
 */
package org.cocos2dx.javascript;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mymahjongconnect.mi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopAlertActivityTest {
    /**
     * Built for each test instance from that test's application, so every test starts with no
     * stored flag until launch writes one.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MahjongPrivacy_file", Context.MODE_PRIVATE);

    @Before
    public void grantPermissions() {
        // All three permissions start granted so agreeing leads straight to the ad; the last test
        // revokes them to reach the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, READ_PHONE_STATE);
    }

    /**
     * Set by launch; only the permission test uses it, to pause and resume the same activity.
     */
    private ActivityController<PopAlertActivity> controller;

    private PopAlertActivity launch(boolean agreed) {
        // commit writes synchronously, so the flag is stored before setup runs the activity.
        prefs.edit().putBoolean("MahjongPrivacy_key", agreed).commit();
        // setup runs create, start and resume and makes the activity visible, so any dialog or ad
        // is already showing when launch returns.
        controller = Robolectric.buildActivity(PopAlertActivity.class).setup();
        return controller.get();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs only work that is due now, such as showing the next dialog, and leaves delayed
        // tasks like the ad's dismissal pending.
        ShadowLooper.idleMainLooper();
    }

    private void assertAdThenGame(PopAlertActivity activity) {
        assertEquals(activity.getString(R.string.ad_loaded), ShadowToast.getTextOfLatestToast());
        // Nothing has started yet because the stub's dismissal is still waiting on the paused
        // looper.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing 1000 ms runs that delayed dismissal, so this passes only if the activity's
        // splash timeout is at most one second.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // The latest dialog's message, its underline, blue and click spans on exactly the two titles
    private ClickableSpan[] assertMessage(PopAlertActivity activity, String field) {
        Spanned text = (Spanned) ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText();
        // The private message field is read by reflection, so renaming that field breaks this
        // check.
        assertEquals(ReflectionHelpers.getField(activity, field), text.toString());
        // Each span type must appear exactly twice, first over the agreement title and then over
        // the privacy title, in the order getSpans returns them.
        for (Class<?> type : new Class<?>[] {UnderlineSpan.class, ForegroundColorSpan.class, ClickableSpan.class}) {
            Object[] spans = text.getSpans(0, text.length(), type);
            assertEquals(2, spans.length);
            assertEquals("《用户协议》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
            assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
            for (Object span : spans) {
                if (span instanceof ForegroundColorSpan) {
                    assertEquals(Color.BLUE, ((ForegroundColorSpan) span).getForegroundColor());
                }
            }
        }
        // Returned so the caller can fire the two links in title order.
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void firstLaunchShowsConsentDialogWhoseLinksOpenTheirPages() {
        PopAlertActivity activity = launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is a custom view, not the dialog's standard title.
        assertEquals("用户协议和隐私政策", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ClickableSpan[] links = assertMessage(activity, "showDesString");
        String[] pages = {"agreement", "privacy"};
        for (int i = 0; i < 2; i++) {
            // The link gets a null view, so the activity's click handler must not use its
            // argument.
            links[i].onClick(null);
            // getNextStartedActivity removes the intent it returns, so the second pass sees only
            // the privacy link's intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://www.mymahjongconnect.com/" + pages[i] + ".html", intent.getDataString());
        }
    }

    @Test
    public void refusingOnceShowsSecondNoticeWhereAgreeingStoresConsent() {
        PopAlertActivity activity = launch(false);
        // Refusing opens a second notice instead of closing, and agreeing there stores consent
        // just as the first dialog does.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertMessage(activity, "showDesString2");
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("MahjongPrivacy_key", false));
    }

    @Test
    public void agreeingStoresConsentShowsAdThenOpensGame() {
        PopAlertActivity activity = launch(false);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("MahjongPrivacy_key", false));
        // Every permission was granted before launch, so no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The stub ad adds two children: the coloured ad view and the skip button.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.splash_container)).getChildCount());
        assertAdThenGame(activity);
    }

    @Test
    public void laterLaunchShowsAdWithoutDialog() {
        PopAlertActivity activity = launch(true);
        // A stored agreement means no dialog is built at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertAdThenGame(activity);
    }

    @Test
    public void tappingAdShowsToastAndSkipOpensGameAtOnce() {
        PopAlertActivity activity = launch(true);
        ViewGroup container = activity.findViewById(R.id.splash_container);
        // Child 0 is the ad view; tapping it reports a click but starts nothing.
        container.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.ad_click), ShadowToast.getTextOfLatestToast());
        TextView skip = (TextView) container.getChildAt(1);
        assertEquals("跳过", skip.getText().toString());
        // Skipping starts the game at once; the idle below then starts nothing more because the
        // skip handler removed the pending dismissal.
        skip.performClick();
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeingAsksForFirstMissingPermissionThenWaitsForAd() {
        // Undoes the grant from grantPermissions so the request path runs.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        PopAlertActivity activity = launch(false);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the request as a started intent; only the first missing permission
        // is asked for, not all three.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Pause and resume mirror coming back from the permission prompt, after which the ad and
        // game follow as on a granted launch.
        controller.pause().resume();
        assertAdThenGame(activity);
    }
}
