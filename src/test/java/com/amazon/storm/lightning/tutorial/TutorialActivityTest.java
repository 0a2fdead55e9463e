/*
 * Drives the tutorial activity under Robolectric through intro, tap, balloon drag, hold and done,
 * checking the shown texts, view positions and the phase broadcasts it sends. Choreographer frames
 * are paused in setup, and advance steps the main looper in 10 ms slices, so animations and delays
 * move on only as a test moves the clock. Input goes in as synthetic touch and generic motion
 * events dispatched to the activity. phases reads back every phase-change broadcast the
 * application sent and checks that each carries version 1.
 */
package com.amazon.storm.lightning.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amazon.storm.lightning.common.tutorial.TutorialConstants.TutorialPhase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    /**
     * Action that the phase broadcasts are sent with; phases filters the application's sent
     * intents on it.
     */
    private static final String PHASE_ACTION = "com.amazon.storm.lightning.services.action.TUTORIAL_PHASE_CHANGE";

    private Application app;
    private ActivityController<TutorialActivity> controller;
    private TutorialActivity activity;

    /**
     * Launches the activity as the system would, from the package's launch intent, after asserting
     * that this intent names TutorialActivity, so the manifest's launcher entry is checked as
     * well.
     */
    @Before
    public void launch() {
        // Frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TutorialActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the views exist and the
        // wake lock is taken before a test begins.
        controller = Robolectric.buildActivity(TutorialActivity.class, launch).setup();
        activity = controller.get();
    }

    /**
     * Happy path: each advance waits out the delay or animation before the next screen the test
     * asserts.
     */
    @Test
    public void walkThroughFromLaunchToDone() {
        assertShows(R.id.introTitle, R.string.introTitle);
        assertShows(R.id.introSubtitle, R.string.introSubtitle);
        assertNotNull(text(R.id.introTitle).getTypeface());
        advance(7100);
        assertShows(R.id.tapSubtitle, R.string.tapSubtitle);
        assertFalse(view(R.id.tapNextButton).isEnabled());
        // It is a generic motion event, not a touch, that enables Next; the test on touches shows
        // that a touch move leaves it disabled.
        genericMotion(0, 0);
        assertShows(R.id.tapSubtitle, R.string.tapSubtitlePhaseTwo);
        assertTrue(view(R.id.tapNextButton).isEnabled());

        // After the click, 100 ms of frames brings up the drag step.
        view(R.id.tapNextButton).performClick();
        advance(100);
        assertShows(R.id.dragSubtitle, R.string.dragSubtitle);
        Rect balloon = rect(R.id.dragObject);
        // A generic move over the balloon's centre unlocks dragging and switches to the phase-two
        // subtitle and hint.
        genericMotion(balloon.centerX(), balloon.centerY());
        assertShows(R.id.dragSubtitle, R.string.dragSubtitlePhaseTwo);
        assertShows(R.id.dragSubtitleHint, R.string.dragSubtitlePhaseTwoHint);

        dropBalloonOnTarget();
        advance(550);
        assertShows(R.id.dragTitle, R.string.congratulateUserOnSuccess);
        advance(1550);
        assertShows(R.id.dragTitle, R.string.holdTitle);
        assertShows(R.id.dragSubtitle, R.string.holdSubtitle);

        // The ground's starting Y is kept so that the check below can show it moved down during
        // the hold.
        float groundTop = view(R.id.dragTargetImage).getY();
        // The hold is a press anywhere, here at (10, 10); 2100 ms of held press carries the
        // balloon up to BALLOON_CEILING_DP, converted to pixels, within 1 px.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        advance(2100);
        assertEquals(activity.convertDpToPixel(TutorialActivity.BALLOON_CEILING_DP), view(R.id.dragObject).getY(), 1f);
        // Screen Y grows downward, so a larger Y means the ground slid down while the balloon
        // rose.
        assertTrue(view(R.id.dragTargetImage).getY() > groundTop);
        assertEquals(0f, view(R.id.dragSubtitle).getAlpha(), 0.01f);
        // The drag title and the separate hold title both show the done text.
        assertEquals(activity.getString(R.string.holdTitleDone), text(R.id.dragTitle).getText().toString());
        assertShows(R.id.holdTitle, R.string.holdTitleDone);
        assertTrue(view(R.id.holdDoneButton).isShown());

        view(R.id.holdDoneButton).performClick();
        // The list must equal Tap, Drag, Hold and Done exactly and in that order, so no Intro or
        // in-between phase may have been broadcast.
        assertEquals(Arrays.asList(TutorialPhase.Tap.value, TutorialPhase.Drag.value, TutorialPhase.Hold.value,
                TutorialPhase.Done.value), phases());
        assertTrue(activity.isFinishing());
    }

    /**
     * A drag counts only when the press starts on the balloon and the release lands on the target.
     */
    @Test
    public void dragNeedsAPressOnTheBalloonAndADropOnTheTarget() {
        toBalloonStep();
        Rect start = rect(R.id.dragObject);
        Rect ground = rect(R.id.dragTargetImage);
        // A press 20 px right of the balloon's edge never grabs it, so the move and release over
        // the ground leave its rect unchanged.
        touch(MotionEvent.ACTION_DOWN, start.right + 20, start.top);
        touch(MotionEvent.ACTION_MOVE, ground.centerX(), ground.top);
        touch(MotionEvent.ACTION_UP, ground.centerX(), ground.top);
        assertEquals(start, rect(R.id.dragObject));

        // A release 100 px above the ground's top, near its right end, misses the target: the
        // balloon does not return to its start, yet the step stays on the drag texts and no Hold
        // phase is sent.
        dragBalloonBottomTo(ground.right - 10, ground.top - 100);
        advance(2000);
        assertNotEquals(start, rect(R.id.dragObject));
        assertShows(R.id.dragTitle, R.string.dragTitle);
        assertShows(R.id.dragSubtitle, R.string.dragSubtitlePhaseTwo);
        assertFalse(phases().contains(TutorialPhase.Hold.value));
    }

    @Test
    public void releasingBeforeTheTopLetsTheBalloonFallBack() {
        toBalloonStep();
        dropBalloonOnTarget();
        advance(2100);
        View balloon = view(R.id.dragObject);
        float rest = balloon.getY();

        // A short tap bounces the balloon a quarter of the way up, then it falls back.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 100 ms press, then a release; 300 ms later the balloon must be over 30 px higher, that
        // is at a smaller Y, than at rest.
        advance(100);
        touch(MotionEvent.ACTION_UP, 10, 10);
        advance(300);
        assertTrue(balloon.getY() < rest - 30);
        // 2500 ms is enough for it to settle back to within half a pixel of rest.
        advance(2500);
        assertEquals(rest, balloon.getY(), 0.5f);

        // A longer press let go before the top lets it fall from there.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // 1000 ms is under the 2100 ms the walk-through needs to reach the top, so the release
        // comes before the ceiling.
        advance(1000);
        touch(MotionEvent.ACTION_UP, 10, 10);
        advance(2500);
        assertEquals(rest, balloon.getY(), 0.5f);
        // Falling back leaves the hold step unfinished: no Done button, and the hold title still
        // shown.
        assertFalse(view(R.id.holdDoneButton).isShown());
        assertShows(R.id.dragTitle, R.string.holdTitle);
    }

    @Test
    public void leavingTheScreenEndsTheTutorialAndReleasesTheWakeLock() {
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(TutorialPhase.Done.value, lastPhase());
        assertTrue(activity.isFinishing());
        // The intro fade, run out after the tutorial ended, moves it on no further.
        advance(7100);
        // Done is still the only phase sent, so the intro delay running out after the finish
        // broadcast no Tap.
        assertEquals(Arrays.asList(TutorialPhase.Done.value), phases());
    }

    @Test
    public void aTouchLeavesNextDisabledAndAGenericMoveOffTheBalloonLeavesTheDragLocked() {
        advance(7100);
        // A touch move after the intro must not enable Next; the generic motion that follows does,
        // so the drag step can be reached.
        touch(MotionEvent.ACTION_MOVE, 10, 10);
        assertFalse(view(R.id.tapNextButton).isEnabled());
        genericMotion(0, 0);
        view(R.id.tapNextButton).performClick();
        advance(100);
        Rect balloon = rect(R.id.dragObject);
        // A generic move 20 px right of the balloon does not unlock it, so the hint stays hidden
        // and the first subtitle stays up.
        genericMotion(balloon.right + 20, balloon.centerY());
        assertFalse(view(R.id.dragSubtitleHint).isShown());
        assertShows(R.id.dragSubtitle, R.string.dragSubtitle);
    }

    /**
     * Goes from launch to an unlocked balloon by the same steps as the walk-through, ready for a
     * drag.
     */
    private void toBalloonStep() {
        advance(7100);
        genericMotion(0, 0);
        view(R.id.tapNextButton).performClick();
        advance(100);
        Rect balloon = rect(R.id.dragObject);
        genericMotion(balloon.centerX(), balloon.centerY());
    }

    private void dropBalloonOnTarget() {
        Rect ground = rect(R.id.dragTargetImage);
        // Aims the balloon's bottom at 50.8% across and 20% down the ground image, a point the
        // walk-through shows counts as a hit; for a 500 px wide image whose left edge is at 100, x
        // is 100 + 254 = 354.
        dragBalloonBottomTo(ground.left + ground.width() * 0.508f, ground.top + ground.height() * 0.2f);
    }

    /** Presses the balloon just above its bottom centre, moves it and lets go so its bottom is at (x, y). */
    private void dragBalloonBottomTo(float x, float y) {
        // The press is 1 px above the bottom edge, so it lands inside the balloon's rect; the same
        // 1 px is taken off y at the move and the release, so the offset carries through and the
        // bottom ends at y.
        Rect balloon = rect(R.id.dragObject);
        touch(MotionEvent.ACTION_DOWN, balloon.centerX(), balloon.bottom - 1);
        // A single move to the midpoint between start and target; for example, from bottom 400 to
        // y 200 it goes to 299.
        touch(MotionEvent.ACTION_MOVE, (x + balloon.centerX()) / 2, (y + balloon.bottom) / 2 - 1);
        touch(MotionEvent.ACTION_UP, x, y - 1);
    }

    /**
     * Builds a single-pointer event with the current uptime as both down time and event time and
     * no meta state, then sends it through the activity's dispatch, as real input would be.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Same as touch, but through the generic-motion path, which is the one that enables Next and
     * unlocks the balloon.
     */
    private void genericMotion(float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    /** Moves the clock a frame at a time, so that animations run as on a device. */
    private void advance(long millis) {
        // A duration that is not a multiple of 10 rounds up: 7105 runs 711 slices, which is 7110
        // ms.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /**
     * Rect in the same coordinates that the tests pass straight to touch and genericMotion.
     */
    private Rect rect(int id) {
        Rect rect = new Rect();
        view(id).getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * isShown needs the view and all its ancestors to be visible, so a view inside a hidden step
     * container fails here.
     */
    private void assertShows(int viewId, int stringId) {
        assertTrue(view(viewId).isShown());
        assertEquals(activity.getString(stringId), text(viewId).getText().toString());
    }

    /**
     * Keeps the shadow's recorded order; -99 stands in for a broadcast that has no phase extra, so
     * such a broadcast fails list comparisons.
     */
    private List<Integer> phases() {
        List<Integer> phases = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PHASE_ACTION.equals(intent.getAction())) {
                assertEquals(1, intent.getIntExtra("com.amazon.storm.lightning.services.TUTORIAL_EXTRA_VERSION", 0));
                phases.add(intent.getIntExtra("com.amazon.storm.lightning.services.TUTORIAL_EXTRA_PHASE", -99));
            }
        }
        return phases;
    }

    private int lastPhase() {
        List<Integer> phases = phases();
        // -99 when no phase broadcast was sent, which matches no phase value.
        return phases.isEmpty() ? -99 : phases.get(phases.size() - 1);
    }
}
