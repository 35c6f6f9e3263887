package org.cocos2dx.javascript;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mymahjongconnect.mi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopAlertActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MahjongPrivacy_file", 0);

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, READ_PHONE_STATE);
    }

    private PopAlertActivity launch(boolean agreed) {
        prefs.edit().putBoolean("MahjongPrivacy_key", agreed).commit();
        return Robolectric.buildActivity(PopAlertActivity.class).setup().get();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertAdThenGame(PopAlertActivity activity) {
        assertEquals(activity.getString(R.string.ad_loaded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeingStoresConsentShowsAdThenOpensGame() {
        PopAlertActivity activity = launch(false);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("MahjongPrivacy_key", false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.splash_container)).getChildCount());
        assertAdThenGame(activity);
    }

    @Test
    public void laterLaunchShowsAdWithoutDialog() {
        PopAlertActivity activity = launch(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertAdThenGame(activity);
    }

    @Test
    public void tappingAdShowsToastAndSkipOpensGameAtOnce() {
        PopAlertActivity activity = launch(true);
        ViewGroup container = activity.findViewById(R.id.splash_container);
        container.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.ad_click), ShadowToast.getTextOfLatestToast());
        TextView skip = (TextView) container.getChildAt(1);
        assertEquals("跳过", skip.getText().toString());
        skip.performClick();
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

}
