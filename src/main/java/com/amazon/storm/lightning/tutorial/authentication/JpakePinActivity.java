/*
 * Shows a non-cancelable dialog with a PIN and a device name taken from the launching intent. It
 * also holds a wake lock that turns the screen on. The activity registers as a TutorialApplication
 * close listener in onResume and unregisters in onPause, so a close broadcast dismisses it only
 * while it is in the foreground. The Ignore button sends a PIN-mode broadcast with the ignored
 * flag set, then finishes. A repeat launch replaces the stored intent, so the next onResume shows
 * the new PIN and name.
 */
package com.amazon.storm.lightning.tutorial.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.storm.lightning.tutorial.R;
import com.amazon.storm.lightning.tutorial.TutorialApplication;

public class JpakePinActivity extends Activity implements TutorialApplication.AuthenticationEventListener {
    public static final String BROADCAST_PERMISSION = "com.amazon.storm.lightning.permission.ALLOW_AUTHENTICATION";
    public static final String FRIENDLY_NAME_INTENT_EXTRA_KEY = "friendly_name_intent_extra_key";
    public static final String PIN_INTENT_EXTRA_KEY = "pin_intent_extra_key";
    public static final String PIN_SETUP_IGNORED_EXTRA = "com.amazon.intent.extra.pin_setup_ignored";
    public static final String SET_PIN_SETUP_MODE_ACTION = "com.amazon.intent.action.PIN_MODE";
    private static final String TAG = "LS:JpakePinActivity";
    private AlertDialog mPinDialog;
    private TextView mPinText;
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "received intent to show pin dialog");
        FrameLayout frameView = new FrameLayout(this);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(frameView).setTitle(R.string.jpake_pin_title).setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent pinModeIntent = new Intent();
                pinModeIntent.setAction(JpakePinActivity.SET_PIN_SETUP_MODE_ACTION);
                pinModeIntent.putExtra(JpakePinActivity.PIN_SETUP_IGNORED_EXTRA, true);
                // Only receivers holding BROADCAST_PERMISSION get this intent.
                JpakePinActivity.this.sendBroadcast(pinModeIntent, JpakePinActivity.BROADCAST_PERMISSION);
                JpakePinActivity.this.finish();
            }
        });
        // Back and outside taps cannot dismiss the dialog, so it ends only through Ignore or
        // close().
        dialogBuilder.setCancelable(false);
        this.mPinDialog = dialogBuilder.create();
        // The layout is inflated into frameView, which is already the dialog's view. The returned
        // view is frameView, and the search for pinDisplay runs from there.
        View pinTextLayout = this.mPinDialog.getLayoutInflater().inflate(R.layout.jpake_pin_alert_dialog, frameView);
        this.mPinText = pinTextLayout.findViewById(R.id.pinDisplay);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.e(TAG, "JpakePinActivity was started again while already shown");
        // onResume follows onNewIntent, so storing the new intent here makes onResume read its PIN
        // and name.
        setIntent(newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TutorialApplication.addAuthenticationObserver(this);
        Resources res = getResources();
        // Defaults for extras the intent lacks: an empty PIN and the unknown-device name.
        String friendlyName = res.getString(R.string.unknown_device);
        String pin = "";
        Intent intent = getIntent();
        if (intent != null) {
            String tempPin = intent.getStringExtra(PIN_INTENT_EXTRA_KEY);
            if (tempPin != null) {
                pin = tempPin;
            }
            String tempFriendlyName = intent.getStringExtra(FRIENDLY_NAME_INTENT_EXTRA_KEY);
            if (tempFriendlyName != null) {
                friendlyName = tempFriendlyName;
            }
        }
        this.mPinText.setText(pin);
        // The name fills the format placeholder in jpake_pin_body.
        String bodyText = String.format(res.getString(R.string.jpake_pin_body), friendlyName);
        this.mPinDialog.setMessage(bodyText);
        // Runs on every resume, so the dialog shows again with fresh text after a pause.
        this.mPinDialog.show();
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Full wake lock that also turns the screen on while the PIN is shown
            this.mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            // A non-reference-counted lock is freed by one release, however many times it was
            // acquired.
            this.mWakeLock.setReferenceCounted(false);
            this.mWakeLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "Exception trying to Wake Lock:", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TutorialApplication.removeAuthenticationObserver(this);
        // The null check covers a first resume where creating the lock failed.
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
    }

    @Override
    public void close() {
        // The dialog is dismissed before finishing, so it is not left attached to a finishing
        // activity.
        this.mPinDialog.dismiss();
        finish();
    }
}
