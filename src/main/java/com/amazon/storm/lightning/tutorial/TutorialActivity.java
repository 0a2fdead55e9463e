/*
 * Runs a gesture tutorial as a chain of phases, with setPhase as the one switch that records the
 * phase, hides every layout and shows the views for the new one. The intro fades into Tap, where a
 * generic-motion move enables Next, and Next opens Drag; a generic-motion event over the balloon
 * unlocks touch dragging, and dropping the balloon on the ground's target point snaps it into
 * place, then a fading congratulations leads to Hold. In Hold, pressing raises the balloon and
 * lowers the ground, and a full climb gives HoldComplete. Input handlers check the shared
 * _tutorialPhase field, so each gesture acts only in its own phase, and animation callbacks
 * advance the phase. Entering Done, from onDoneTap or onPause, broadcasts it and finishes the
 * activity; a screen wake lock is held between onResume and onPause.
 */
package com.amazon.storm.lightning.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.storm.lightning.common.tutorial.TutorialConstants;

public final class TutorialActivity extends Activity
{
    /**
     * Height in dp of the balloon's highest point in the Hold phase; convertDpToPixel turns it
     * into the pixel Y stored in _balloonCeiling, e.g. 270 px on a 320 dpi screen.
     */
    public static final int      BALLOON_CEILING_DP                = 135;
    /**
     * Milliseconds for a full 0-to-1 balloon climb; animateBalloonTo scales it by the fraction
     * still to travel, so going from 0.1 to 0.25 takes 300 ms.
     */
    static final float           BALLOON_ASCENT_DURATION           = 2000.0f;
    static final long            DRAG_COMPLETE_ANIM_DURATION       = 500L;
    private static final String  TAG                               = "LT:TutorialActivity";
    private static final boolean DEBUG_MODE                        = false;
    /**
     * Hold fraction that a short tap lifts the balloon to, and also the height below which a tap
     * still lifts it instead of letting it fall.
     */
    private static final float   TAP_ANIMATION_PERCENT             = 0.25f;
    /**
     * Fractions of the ground's visible rect that place the target point: 50.8% across and 20%
     * down from its top-left corner.
     */
    private static final float   TARGET_CENTER_PERCENTAGE_X        = 0.508f;
    private static final float   TARGET_CENTER_PERCENTAGE_Y        = 0.200f;
    /**
     * Half-sizes of the hit box around the target point, as fractions of the ground's width and
     * height; for a 1000x200 px ground the balloon's bottom-center must be within 110 px sideways
     * and 120 px vertically.
     */
    private static final float   TARGET_HIT_BOX_PERCENTAGE_X       = 0.110f;
    private static final float   TARGET_HIT_BOX_PERCENTAGE_Y       = 0.600f;
    /**
     * A Hold press released sooner than this after its ACTION_DOWN is treated as a tap.
     */
    private static final long    MAX_TAP_DURATION_IN_MS            = 400;
    /**
     * Alpha values for the intro fade, animated from 12 down to 0 over INTRO_FADE_DURATION ms; the
     * congratulations fade likewise runs from 6 to 0 over CONGRATS_FADE_DURATION ms.
     */
    private static final float   INTRO_FADE_ALPHA_START            = 12f;
    private static final float   INTRO_FADE_ALPHA_END              = 0f;
    private static final float   CONGRATS_FADE_ALPHA_START         = 6f;
    private static final float   CONGRATS_FADE_ALPHA_END           = 0f;
    private static final int     CONGRATS_FADE_DURATION            = 1500;
    private static final int     INTRO_FADE_DURATION               = 7000;

    private View                      _introLayout;
    private View                      _tapLayout;
    private View                      _balloonLayout;
    private View                      _balloon;
    private View                      _ground;
    private TextView                  _introSubtitle;
    private TextView                  _introTitle;
    private TextView                  _tapSubtitle;
    private TextView                  _tapTitle;
    private TextView                  _holdTitle;
    private Button                    _tapButton;
    private Button                    _holdDoneButton;
    private TextView                  _dragTitle;
    private TextView                  _dragSubtitle;
    private TextView                  _dragSubtitleHint;
    /**
     * Phase read by every input handler and animation callback; only setPhase assigns it after
     * construction, and onCreate moves it to Intro.
     */
    private TutorialConstants.TutorialPhase _tutorialPhase            = TutorialConstants.TutorialPhase.Tap;
    /**
     * True from an ACTION_DOWN that lands on the balloon in DragTwoFingerPhase until the matching
     * ACTION_UP.
     */
    private boolean                   _isDragging                     = false;
    /**
     * Pixel offset of the touch point from the balloon's top-left; setNewDragObjectPosition
     * shrinks or grows it whenever it clamps the balloon to the window.
     */
    private float                     _downXRelative;
    private float                     _downYRelative;
    /**
     * Hold geometry, set only on entering Hold: the ceiling Y in pixels, the distance from the
     * balloon's Y at that moment up to the ceiling, and twice the ground's height as the ground's
     * full downward travel.
     */
    private float                     _balloonCeiling;
    private float                     _totalBalloonTravelDist;
    private float                     _totalGroundTravelDist;
    /**
     * Running balloon-to-target animation; cancelled before a new one starts and cleared when it
     * ends.
     */
    private Animator                  _imageAnimator                  = null;
    /**
     * Running title fade; fadeOutTitle cancels it before starting another.
     */
    private Animator                  _textAnimator                   = null;
    /**
     * elapsedRealtime of the last Hold ACTION_DOWN, compared on release to tell a tap from a hold.
     */
    private long                      _lastActionDownTimeMs;
    /**
     * Screen wake lock, created anew on each onResume and released in onPause.
     */
    private PowerManager.WakeLock     wakeLock = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.tutorial );

        _introLayout = findViewById( R.id.introLayout );
        _tapLayout = findViewById( R.id.tapLayout );
        _balloonLayout = findViewById( R.id.balloonLayout );
        // Both drag views are looked up inside the balloon layout; the ground is the drop target.
        _ground = _balloonLayout.findViewById( R.id.dragTargetImage );
        _balloon = _balloonLayout.findViewById( R.id.dragObject );
        _holdDoneButton = findViewById( R.id.holdDoneButton );
        // If the font asset fails to load, the error is logged and the views below receive a null
        // typeface.
        Typeface wildWordsFont = null;
        try 
        {
            wildWordsFont = Typeface.createFromAsset( getAssets(), "fonts/CCWildWordsLowerRegular.otf" );
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "failed to load CCWildWordsLowerRegular.otf", ex );
        }

        try 
        {
            _introTitle = findViewById( R.id.introTitle );
            _introTitle.setTypeface( wildWordsFont );
            _introSubtitle = findViewById( R.id.introSubtitle );
            _introSubtitle.setTypeface( wildWordsFont );
            _tapTitle = findViewById( R.id.tapTitle );
            _tapTitle.setTypeface( wildWordsFont );
            _tapSubtitle = findViewById( R.id.tapSubtitle );
            _tapSubtitle.setTypeface( wildWordsFont );
            _tapButton = findViewById( R.id.tapNextButton );
            _tapButton.setTypeface( wildWordsFont );
            // Next stays disabled until a generic-motion move arrives in the Tap phase.
            _tapButton.setEnabled( false );
            _dragTitle = findViewById( R.id.dragTitle );
            _dragTitle.setTypeface( wildWordsFont );
            _dragSubtitle = findViewById( R.id.dragSubtitle );
            _dragSubtitle.setTypeface( wildWordsFont );
            _dragSubtitleHint = findViewById( R.id.dragSubtitleHint );
            _dragSubtitleHint.setTypeface( wildWordsFont );
            _holdTitle = findViewById( R.id.holdTitle );
            _holdTitle.setTypeface( wildWordsFont );
            _holdDoneButton.setTypeface( wildWordsFont );
        }
        catch ( Exception ex )
        {
        }

        // Intro shows its layout and starts the title fade, whose listener moves on to Tap without
        // further input.
        setPhase( TutorialConstants.TutorialPhase.Intro );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            PowerManager powerManager = ( PowerManager )getSystemService(Context.POWER_SERVICE);

            // FULL_WAKE_LOCK keeps the screen on and ACQUIRE_CAUSES_WAKEUP turns it on when
            // acquired; with reference counting off, the single release in onPause frees it
            // however many acquires came before.
            wakeLock = powerManager.newWakeLock
                (
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    TAG
                );

            wakeLock.setReferenceCounted( false );
            wakeLock.acquire();
        }
        catch ( Exception ex )
        {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Releases the lock only if one was created and is still held; the phase change below then
        // broadcasts Done and calls finish.
        if ( ( wakeLock != null ) && wakeLock.isHeld() ) { wakeLock.release();    }

        // make sure to end tutorial when we suspend
        setPhase( TutorialConstants.TutorialPhase.Done );
    }

    /**
     * Moves the balloon so the touch keeps its grab offset, clamps it inside the window's visible
     * rect, then tests for a drop on the target. On clamping, the overshoot is taken out of the
     * stored offset: with offset 50 and touch X 20 against a left edge of 0, newX is -30, so the
     * offset becomes 20 and newX 0; a later touch at X 25 then moves the balloon to 5 at once
     * instead of waiting for the finger to win back 30 px.
     */
    private void setNewDragObjectPosition( int newXMiddle, int newYMiddle )
    {
        // move object to (current touch pos) - (touch pos offset from the object's top-left corner)
        int newX = -( int ) _downXRelative + newXMiddle;
        int newY = -( int ) _downYRelative + newYMiddle;
        int objectWidth;
        int objectHeight;
        // Visible size of the balloon in screen pixels, used to keep its far edge inside the
        // window.
        Rect objectRect = new Rect();
        _balloon.getGlobalVisibleRect( objectRect );
        objectWidth = objectRect.width();
        objectHeight = objectRect.height();

        Rect viewRect = new Rect();
        getWindow( ).getDecorView( ).getGlobalVisibleRect( viewRect );

        boolean beyondLeft = false, beyondRight = false, beyondTop = false, beyondBottom = false;
        // Limits for the balloon's left edge: the window's left edge up to its right edge minus
        // the balloon width.
        int startBoundary = viewRect.left;
        int endBoundary = viewRect.right - objectWidth;
        if (newX < startBoundary )
        {
            beyondLeft = true;
        }
        else if ( newX > endBoundary )
        {
            beyondRight = true;
        }

        if ( beyondLeft )
        {
            // make it flush with the left edge
            _downXRelative -= ( startBoundary - newX );
            newX = startBoundary;
        }
        else if ( beyondRight )
        {
            // make it flush with the right edge
            _downXRelative += ( newX - endBoundary );
            newX = endBoundary;
        }

        // Same clamping vertically, between the window's top and its bottom minus the balloon
        // height.
        startBoundary = viewRect.top;
        endBoundary = viewRect.bottom - objectHeight;
        if ( newY < startBoundary )
        {
            beyondTop = true;
        }
        else if ( newY > endBoundary )
        {
            beyondBottom = true;
        }

        if ( beyondTop )
        {
            // make it flush with the top edge
            _downYRelative -= ( startBoundary - newY );
            newY = startBoundary;
        }
        else if ( beyondBottom )
        {
            // make it flush with the bottom edge
            _downYRelative += ( newY - endBoundary );
            newY = endBoundary;
        }

        _balloon.setX( newX );
        _balloon.setY( newY );

        // Tested after every move, so the drop triggers as soon as the balloon enters the hit box,
        // without waiting for release.
        transitionPhaseIfDragObjectIsWithinTarget( );
    }

    /**
     * Returns the balloon's bottom-center in screen pixels, the point that has to land on the
     * ground's target point.
     */
    private PointF calculateAlignmentPointDragObject()
    {
        Rect objectRect = new Rect();
        _balloon.getGlobalVisibleRect( objectRect );
        float objectCenterX = objectRect.left + objectRect.width( ) / 2.0f;
        float objectBottom = objectRect.top + objectRect.height( );

        return new PointF( objectCenterX, objectBottom );
    }

    /**
     * Returns the target point on the ground in screen pixels; for a ground rect at (0, 800) sized
     * 1000x200 it is (508, 840).
     */
    private PointF calculateAlignmentPointDragTarget()
    {
        Rect targetRect = new Rect();
        _ground.getGlobalVisibleRect( targetRect );
        float targetCenterX = targetRect.left + targetRect.width( ) * TARGET_CENTER_PERCENTAGE_X;
        float targetTop = targetRect.top + targetRect.height( ) * TARGET_CENTER_PERCENTAGE_Y;

        return new PointF( targetCenterX, targetTop );
    }

    /**
     * Compares the balloon's bottom-center with the target point against a box scaled from the
     * ground's size; when both gaps fit, it starts the snap animation and leaves
     * DragTwoFingerPhase, so onTouchEvent stops moving the balloon.
     */
    private void transitionPhaseIfDragObjectIsWithinTarget()
    {
        // target centering
        PointF alignPointObject = calculateAlignmentPointDragObject( );
        PointF alignPointTarget = calculateAlignmentPointDragTarget( );
        // Example: balloon point (450, 900) and target (508, 840) give gaps of 60 px vertically
        // and 58 px sideways, inside the 120 by 110 px limits of a 1000x200 ground, so the drop
        // counts.
        float verticalDistance = alignPointObject.y - alignPointTarget.y;
        float horizontalDistance = alignPointObject.x - alignPointTarget.x;
        Rect targetRect = new Rect();
        _ground.getGlobalVisibleRect( targetRect );
        float VERTICAL_REQUIREMENT = targetRect.height( ) * TARGET_HIT_BOX_PERCENTAGE_Y;
        boolean isWithinVertical = Math.abs( verticalDistance ) < VERTICAL_REQUIREMENT;
        float HORIZONTAL_REQUIREMENT = targetRect.width( ) * TARGET_HIT_BOX_PERCENTAGE_X;
        boolean isWithinHorizontal = Math.abs( horizontalDistance ) < HORIZONTAL_REQUIREMENT;

        if ( isWithinVertical && isWithinHorizontal )
        {
            // play target completion animation 
            animateDragObjectToTarget();
            // set next phase
            setPhase( TutorialConstants.TutorialPhase.DragOutroAnim );
        }
    }

    /**
     * Generic motion events advance the two phases that wait for them; in every other phase it
     * returns false so the event goes on to default handling.
     */
    @Override
    public boolean onGenericMotionEvent ( MotionEvent event )
    {
        boolean consumed = true;

        if ( _tutorialPhase == TutorialConstants.TutorialPhase.Tap )
        {
            // In Tap, any ACTION_MOVE counts as the requested gesture and enables Next.
            final boolean isFirstTwoFingerDragEvent =  ( event.getActionMasked() == MotionEvent.ACTION_MOVE );

            if ( isFirstTwoFingerDragEvent )
            {
                setPhase( TutorialConstants.TutorialPhase.TapButtonEnabled );
            }
        }
        else if ( _tutorialPhase == TutorialConstants.TutorialPhase.Drag )
        {
            // In Drag, an event whose raw screen point falls inside the balloon's visible rect
            // unlocks touch dragging; events elsewhere are consumed with no effect.
            final int X = ( int )event.getRawX();
            final int Y = ( int )event.getRawY();
            Rect balloonRect = new Rect();
            _balloon.getGlobalVisibleRect( balloonRect );
            final boolean doesOverlapWithDragObject = balloonRect.contains( X, Y );

            if ( doesOverlapWithDragObject )
            {
                setPhase( TutorialConstants.TutorialPhase.DragTwoFingerPhase );
            }
        }
        else
        {
            consumed = false;
        }

        return consumed;
    }

    /**
     * Touch input acts only in DragTwoFingerPhase, where it drags the balloon, and in Hold, where
     * pressing lifts it; it returns true in every phase.
     */
    @Override
    public boolean onTouchEvent ( MotionEvent event )
    {
        if ( _tutorialPhase == TutorialConstants.TutorialPhase.DragTwoFingerPhase )
        {
            final int X = ( int )event.getRawX();
            final int Y = ( int )event.getRawY();

            switch ( event.getActionMasked() ) 
            {
                // A drag starts only if the press lands on the balloon, so moves and releases
                // without such a press are ignored.
                case MotionEvent.ACTION_DOWN:
                {
                    // get current global coordinates for balloon
                    Rect rect = new Rect( );
                    _balloon.getGlobalVisibleRect( rect );

                    // check if the motion event is within the visible bounds of the drag object
                    if ( rect.contains( X, Y ) )
                    {
                        // store relative position of touch point within the drag object (in pixels)
                        _downXRelative = X - rect.left;
                        _downYRelative = Y - rect.top;
                        _isDragging = true;
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    // don't update drag position if we're not dragging
                    if ( _isDragging )
                    {
                        setNewDragObjectPosition( X, Y );
                    }
                }
                break;

                // The release point is applied once more so the drop test also runs where the
                // finger lifts.
                case MotionEvent.ACTION_UP:
                {
                    if ( _isDragging )
                    {
                        setNewDragObjectPosition( X, Y );
                        _isDragging = false;
                    }
                }
                break;
            }
        }
        else if ( _tutorialPhase == TutorialConstants.TutorialPhase.Hold )
        {
            switch ( event.getAction() & MotionEvent.ACTION_MASK )
            {
                case MotionEvent.ACTION_DOWN:
                    // Pressing sets the target to 1.0, the ceiling; a full climb takes up to
                    // BALLOON_ASCENT_DURATION ms, and its end action moves to HoldComplete.
                    _lastActionDownTimeMs = SystemClock.elapsedRealtime();
                    // set new destination (offset in screen space)
                    animateBalloonTo( 1.0f );
                    break;

                // On release a new balloon animation replaces the climb, starting from the current
                // height, so the climb's end action never runs. A press shorter than 400 ms with
                // the balloon under 0.25 sends it up to 0.25, whose end action brings it back to
                // 0; a longer press, or one released higher, drops it straight to 0, so the
                // ceiling is reached only by holding.
                case MotionEvent.ACTION_UP:
                {
                    if ( _imageAnimator != null ) {  _imageAnimator.cancel();  }

                    boolean isATapGesture = SystemClock.elapsedRealtime() - _lastActionDownTimeMs < MAX_TAP_DURATION_IN_MS;

                    if ( isATapGesture && balloonIsBelowTapHeight() )
                    {
                        animateBalloonTo( TAP_ANIMATION_PERCENT );
                    }
                    else
                    {
                        animateBalloonTo( 0.0f );
                    }
                }

                break;
            }
        }
        return true;
    }

    /**
     * Next opens the Drag phase, where a generic-motion event over the balloon unlocks the drag.
     */
    public void onCenterTap( View view )
    {
        setPhase( TutorialConstants.TutorialPhase.Drag );
    }

    public void onDoneTap( View view )
    {
        setPhase( TutorialConstants.TutorialPhase.Done );
    }

    /**
     * Sets the phase and rebuilds the screen for it: all three layouts are hidden and the hint
     * made invisible first, so each case shows only what its phase needs. Only Tap, Drag, Hold and
     * Done are broadcast. Hold reads layout geometry here, so the balloon's Y at that moment
     * becomes percent 0 of the climb.
     */
    public void setPhase( final TutorialConstants.TutorialPhase val )
    {
        _tutorialPhase = val;

        _introLayout.setVisibility( View.GONE );
        _tapLayout.setVisibility( View.GONE );
        _balloonLayout.setVisibility( View.GONE );
        _dragSubtitleHint.setVisibility( View.INVISIBLE );

        switch ( _tutorialPhase )
        {
        case Done:
            broadcastPhase(_tutorialPhase);
            finish();
            break;

        case Intro:
        {
            _introLayout.setVisibility( View.VISIBLE );
            // When the intro fade ends or is cancelled, the tutorial moves on to Tap, where a
            // generic-motion move enables the Next button.
            fadeOutTitle( _introTitle, _introSubtitle, INTRO_FADE_ALPHA_START, INTRO_FADE_ALPHA_END, INTRO_FADE_DURATION, TutorialConstants.TutorialPhase.Tap );
        }
        break;

        case Tap:
        {
            broadcastPhase(_tutorialPhase);
            // Resets the button and subtitle so this step begins locked until the gesture arrives.
            _tapButton.setEnabled( false );
            _tapSubtitle.setText( R.string.tapSubtitle );
            _tapLayout.setVisibility( View.VISIBLE );
        }
        break;


        case TapButtonEnabled:
        {
            _tapButton.setEnabled( true );
            _tapSubtitle.setText( R.string.tapSubtitlePhaseTwo );
            _tapLayout.setVisibility( View.VISIBLE );
        }
        break;

        case Drag:
        {
            broadcastPhase(_tutorialPhase);
            _dragTitle.setText( R.string.dragTitle );
            _dragSubtitle.setText( R.string.dragSubtitle );
            _balloonLayout.setVisibility( View.VISIBLE );
        }
        break;

        case DragTwoFingerPhase:
        {
            _dragTitle.setText( R.string.dragTitle );
            _dragSubtitle.setText( R.string.dragSubtitlePhaseTwo );
            _dragSubtitleHint.setVisibility( View.VISIBLE );
            _dragSubtitleHint.setText( R.string.dragSubtitlePhaseTwoHint );
            _balloonLayout.setVisibility( View.VISIBLE );
        }
        break;

        // Texts stay as in the drag step while the snap animation runs; that animation's listener
        // moves to Congratulations.
        case DragOutroAnim:
        {
            _dragTitle.setText( R.string.dragTitle );
            _dragSubtitle.setText( R.string.dragSubtitlePhaseTwo );
            _balloonLayout.setVisibility( View.VISIBLE );
        }
        break;

        case Congratulations:
        {
            _dragTitle.setText( R.string.congratulateUserOnSuccess );
            _dragSubtitle.setText( R.string.emptyString );
            _balloonLayout.setVisibility( View.VISIBLE );
            // Fades only the title, with no subtitle, and moves on to Hold when the fade ends.
            fadeOutTitle( _dragTitle, null, CONGRATS_FADE_ALPHA_START, CONGRATS_FADE_ALPHA_END, CONGRATS_FADE_DURATION, TutorialConstants.TutorialPhase.Hold );
        }
        break;

        case Hold:
        {
            broadcastPhase(_tutorialPhase);
            // Example: at 320 dpi the ceiling is 270 px; a balloon at Y 800 then has 530 px to
            // climb, and a 200 px ground travels up to 400 px down.
            _balloonCeiling = convertDpToPixel( BALLOON_CEILING_DP );
            _totalBalloonTravelDist = _balloon.getY() - _balloonCeiling;
            _totalGroundTravelDist = _ground.getHeight() * 2;
            // The congratulations fade left the title at alpha 0, so it is restored before the
            // Hold text is shown.
            _dragTitle.setAlpha( 1.0f );
            _dragTitle.setText( R.string.holdTitle );
            _dragSubtitle.setText( R.string.holdSubtitle );
            _balloonLayout.setVisibility( View.VISIBLE );
        }
        break;

        case HoldComplete:
        {
            // Reached from the end action of a full climb, which has just shown the Done button
            // and the hold title.
            _dragTitle.setText( R.string.holdTitleDone );
            _dragSubtitle.setText( R.string.emptyString );
            _balloonLayout.setVisibility( View.VISIBLE );
        }
        
        }
    }

    /**
     * Sends a broadcast carrying the phase's value and a version number of 1 to any receiver
     * listening for tutorial phase changes.
     */
    private void broadcastPhase(TutorialConstants.TutorialPhase phase)
    {
        final Intent intent = new Intent("com.amazon.storm.lightning.services.action.TUTORIAL_PHASE_CHANGE");
        // send phase/activity version to listeners
        intent.putExtra("com.amazon.storm.lightning.services.TUTORIAL_EXTRA_PHASE",phase.value);
        intent.putExtra("com.amazon.storm.lightning.services.TUTORIAL_EXTRA_VERSION",1);

        sendBroadcast(intent);
    }

    /**
     * Called to determine whether balloon animation state is below a tap height
     *
     * @return indicates whether balloon is below a tap height
     */
    private boolean balloonIsBelowTapHeight()
    {
        // With the 0.25 tap height, a balloon at 0.1 counts as below it, so a tap lifts it.
        return getCurrentHoldAnimationPercent() < TAP_ANIMATION_PERCENT;
    }

    /**
     * Animates the balloon, ground and drag texts together to a Hold fraction from 0 (start) to 1
     * (ceiling), starting from wherever the balloon is now. Needs the Hold geometry fields, which
     * are set only on entering Hold.
     */
    private void animateBalloonTo( final float percent )
    {
        float oldPercent = getCurrentHoldAnimationPercent();
        // The balloon's Y runs from where Hold found it, at percent 0, up to the ceiling at
        // percent 1. The ground moves down by up to twice its height, so the two move apart.
        final float balloonTarget = _balloonCeiling + _totalBalloonTravelDist * ( 1 - percent );
        // Example with ceiling 270, travel 530 and ground travel 400: percent 0.25 puts the
        // balloon at Y 667.5 and the ground 100 px down, and the texts fade to alpha 0.75.
        final float groundTarget = _totalGroundTravelDist * percent;
        // Rising decelerates into its target; falling accelerates, like a drop.
        boolean directionIsUp = ( percent > oldPercent);
        BaseInterpolator interpolator;

        if ( directionIsUp )
        {
            interpolator = new DecelerateInterpolator();
        }
        else
        {
            interpolator = new AccelerateInterpolator();
        }

        // Duration scales with the distance left: from 0 to 1 takes 2000 ms, from 0.1 to 0.25
        // takes 300 ms.
        long duration = ( long )( BALLOON_ASCENT_DURATION * Math.abs( percent - oldPercent ) );

        _balloon.animate()
            .withEndAction( null )
            .y( balloonTarget )
            .setInterpolator( interpolator )
            .setDuration( duration )
            .withEndAction
            ( 
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs only when this animation finishes instead of being replaced;
                        // reaching 1.0 completes the step, stopping at a raised height such as
                        // 0.25 falls back to 0, and reaching 0 does nothing more.
                        if ( percent == 1.0f )
                        {
                            _holdDoneButton.setVisibility( View.VISIBLE );
                            _holdTitle.setVisibility( View.VISIBLE );
                            setPhase( TutorialConstants.TutorialPhase.HoldComplete );
                        }
                        else if ( percent > 0.01f )
                            animateBalloonTo( 0.0f );
                    }
                }
            );

        // Ground and texts use the same interpolator and duration so they stay in step with the
        // balloon.
        _ground.animate()
           .translationY( groundTarget )
           .setInterpolator( interpolator )
           .setDuration( duration );

        _dragTitle.animate()
            .alpha( 1 - percent )
            .setInterpolator( interpolator )
            .setDuration( duration );

        _dragSubtitle.animate()
            .alpha( 1 - percent )
            .setInterpolator( interpolator )
            .setDuration( duration );
    }


    /**
     * Inverts the balloon formula from its current Y: Y 667.5 with ceiling 270 and travel 530
     * gives 1 - 397.5/530 = 0.25.
     */
    private float getCurrentHoldAnimationPercent()
    {
        return 1 - ( _balloon.getY() - _balloonCeiling ) / _totalBalloonTravelDist;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density. 
     * 
     * @param dp A value in dp (density-independent pixel) unit, which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */ 
    public float convertDpToPixel(float dp)
    { 
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Android takes 160 dpi as the density where one dp is one pixel; 135 dp at 480 dpi gives
        // 405 px.
        float px = dp * ( metrics.densityDpi / 160f );
        return px;
    }

    /**
     * Fades the title, and the subtitle if given, from startAlpha to endAlpha, then enters
     * nextPhase, where Invalid means no follow-up. Starting a fade cancels the one held in
     * _textAnimator, and that cancel fires the older set's listener, which can itself change the
     * phase.
     */
    private void fadeOutTitle( TextView title, TextView optionalSubtitle, float startAlpha, float endAlpha, long duration, final TutorialConstants.TutorialPhase nextPhase )
    {
        if ( _textAnimator != null )
        {
            _textAnimator.cancel();
        }

        AnimatorSet animSet = new AnimatorSet();
        // Both alpha animators play together over the same duration.
        AnimatorSet.Builder builder = animSet.play( ObjectAnimator.ofFloat( title, View.ALPHA, startAlpha, endAlpha ) );

        if ( optionalSubtitle != null )
        {
            builder.with( ObjectAnimator.ofFloat( optionalSubtitle, View.ALPHA, startAlpha, endAlpha ) );
        }

        animSet.setDuration( duration );
        animSet.addListener
        ( 
            new AnimatorListenerAdapter() 
            {
                // Runs on both end and cancel, so cutting a fade short still moves the tutorial
                // on, unless the tutorial has already ended.
                private void onComplete() 
                {
                    _textAnimator = null;
                    if ( nextPhase != TutorialConstants.TutorialPhase.Invalid && _tutorialPhase != TutorialConstants.TutorialPhase.Done )
                    {
                        setPhase( nextPhase );
                    }
                }

                @Override 
                public void onAnimationEnd( Animator animation ) 
                {
                    onComplete();
                }

                @Override 
                public void onAnimationCancel( Animator animation ) 
                {
                    onComplete();
                }
            }
        );
        animSet.start();
        // Kept after start so a later fade can cancel it and its own listener can clear it.
        _textAnimator = animSet;
    }

    /**
     * Slides the balloon so its bottom-center lands on the target point over 500 ms, then enters
     * Congratulations whether the slide ends or is cancelled. Example: bottom-center (450, 900)
     * and target (508, 840) shift it by +58 px in X and -60 px in Y.
     */
    private void animateDragObjectToTarget()
    {
        // cancel existing animations
        if ( _imageAnimator != null ) {  _imageAnimator.cancel();  }
        PointF alignPointObject = calculateAlignmentPointDragObject( );
        PointF alignPointTarget = calculateAlignmentPointDragTarget( );
        float currentX = _balloon.getX();
        float currentY = _balloon.getY();
        float x0 = currentX;
        // Only the gap between the two screen-space points is added, so the move works on the
        // view's own X and Y without converting coordinates.
        float x1 = currentX + ( alignPointTarget.x - alignPointObject.x );
        float y0 = currentY;
        float y1 = currentY + ( alignPointTarget.y - alignPointObject.y );
        AnimatorSet animSet = new AnimatorSet();
        animSet
            .play( ObjectAnimator
            .ofFloat( _balloon, View.X, x0, x1 ) )
            .with( ObjectAnimator.ofFloat( _balloon, View.Y, y0, y1 ) );
        animSet.setDuration( DRAG_COMPLETE_ANIM_DURATION );
        animSet.setInterpolator( new AccelerateDecelerateInterpolator() );
        animSet.addListener
        ( 
            new AnimatorListenerAdapter() 
            {
                private void onComplete() 
                {
                    _imageAnimator = null;
                    setPhase( TutorialConstants.TutorialPhase.Congratulations );
                }

                @Override 
                public void onAnimationEnd(Animator animation) 
                {
                    onComplete();
                }

                @Override 
                public void onAnimationCancel(Animator animation) 
                {
                    onComplete();
                }
            }
        );

        animSet.start();
        _imageAnimator = animSet;
    }
}
