/*
 * Tests the PIN dialog activity under Robolectric: what the dialog shows, that it holds a wake
 * lock and cannot be cancelled, what the negative button broadcasts and who receives it, how a
 * close broadcast to the application's receiver acts, and how missing extras and a new intent are
 * handled. Each test starts the activity with an explicit intent from pinIntent and reads the most
 * recent dialog through ShadowDialog.
 */
package com.amazon.storm.lightning.tutorial.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.storm.lightning.tutorial.R;
import com.amazon.storm.lightning.tutorial.TutorialApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class JpakePinActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsThePinAndTheFriendlyName() {
        start("4821", "Kitchen tablet");
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.jpake_pin_title), shadowOf(dialog).getTitle().toString());
        // The body is the format string with the friendly name filled in as its argument.
        assertEquals(app.getString(R.string.jpake_pin_body, "Kitchen tablet"), shadowOf(dialog).getMessage().toString());
        assertEquals("4821", pinText(dialog));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The dialog cannot be cancelled, so back leaves it showing.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void ignoreBroadcastsToPermissionHoldersAndFinishes() throws Exception {
        // One receiver is registered in the app's own context and one through another installed
        // package's context, to show the broadcast reaches the first and not the second.
        List<Intent> toHolder = listenForIgnore(app);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The package has to be installed first, or createPackageContext cannot resolve it and
        // throws.
        shadowOf(app.getPackageManager()).installPackage(other);
        List<Intent> toOtherApp = listenForIgnore(app.createPackageContext(other.packageName, 0));

        ActivityController<JpakePinActivity> controller = start("4821", "Kitchen tablet");
        // The negative button is the ignore action; idling the main looper delivers the resulting
        // broadcast to the registered receivers.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, toHolder.size());
        // The ignore flag extra must be true; false is the default used when the extra is missing.
        assertTrue(toHolder.get(0).getBooleanExtra(JpakePinActivity.PIN_SETUP_IGNORED_EXTRA, false));
        assertTrue(toOtherApp.isEmpty());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theReceiverClosesTheDialogInTheForeground() {
        ActivityController<JpakePinActivity> controller = start("4821", "Kitchen tablet");
        sendClose();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void missingExtrasFallBackAndANewStartShowsTheNewPin() throws Exception {
        // Without extras the PIN text is empty, and the body falls back to the unknown-device
        // string.
        start(null, null);
        AlertDialog dialog = shownDialog();
        assertEquals("", pinText(dialog));
        assertEquals(app.getString(R.string.jpake_pin_body, app.getString(R.string.unknown_device)),
                shadowOf(dialog).getMessage().toString());

        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, JpakePinActivity.class), 0);
        // Any launch mode other than standard lets an existing instance take the next start, and
        // this test delivers the new PIN through newIntent on that same instance, between pause
        // and resume.
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
        ActivityController<JpakePinActivity> controller = start("4821", "Kitchen tablet");
        controller.pause();
        controller.newIntent(pinIntent("1357", "Living room TV"));
        controller.resume();
        // The latest dialog after resume must show the new PIN and name, not the ones from the
        // first start.
        dialog = shownDialog();
        assertEquals("1357", pinText(dialog));
        assertEquals(app.getString(R.string.jpake_pin_body, "Living room TV"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theReceiverLeavesAPausedDialogAndWorksWithNone() {
        // A close sent with no activity running must not fail; a paused activity is then left
        // running by a second close.
        sendClose();
        ActivityController<JpakePinActivity> controller = start("4821", "Kitchen tablet");
        controller.pause();
        sendClose();
        assertFalse(controller.get().isFinishing());
    }

    private void sendClose() {
        // Explicit broadcast to the application's nested receiver class; idling the looper makes
        // sure it is handled before the caller checks.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, TutorialApplication.AuthenticationEventReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> listenForIgnore(Context context) {
        // The returned list fills as intents arrive; the receiver is never unregistered, so it
        // keeps listening for the rest of the test.
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(JpakePinActivity.SET_PIN_SETUP_MODE_ACTION));
        return received;
    }

    private ActivityController<JpakePinActivity> start(String pin, String friendlyName) {
        // setup runs the full sequence up to resume, so the dialog is already showing on return.
        return Robolectric.buildActivity(JpakePinActivity.class, pinIntent(pin, friendlyName)).setup();
    }

    /** An explicit intent for the manifest's entry, with the extras that are not null. */
    private Intent pinIntent(String pin, String friendlyName) {
        Intent intent = new Intent().setComponent(new ComponentName(app, JpakePinActivity.class));
        // Fails at once if the manifest does not declare the activity, rather than later at
        // launch.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        // A null argument leaves its extra absent, which is the fallback case the missing-extras
        // test needs.
        if (pin != null) {
            intent.putExtra(JpakePinActivity.PIN_INTENT_EXTRA_KEY, pin);
        }
        if (friendlyName != null) {
            intent.putExtra(JpakePinActivity.FRIENDLY_NAME_INTENT_EXTRA_KEY, friendlyName);
        }
        return intent;
    }

    private static AlertDialog shownDialog() {
        // The latest dialog shown by any activity; it must still be on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String pinText(AlertDialog dialog) {
        // Reads the pinDisplay view inside the dialog's content.
        return ((TextView) dialog.findViewById(R.id.pinDisplay)).getText().toString();
    }
}
