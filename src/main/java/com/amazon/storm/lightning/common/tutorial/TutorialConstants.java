package com.amazon.storm.lightning.common.tutorial;

public class TutorialConstants {

    /**
     * The steps of the tutorial. value is what a phase change broadcast carries.
     */
    public enum TutorialPhase {
        Invalid(-1),
        Intro(0),
        Tap(1),
        TapButtonEnabled(2),
        Drag(3),
        DragTwoFingerPhase(4),
        DragOutroAnim(5),
        Congratulations(6),
        Hold(7),
        HoldComplete(8),
        Done(9);

        public final int value;

        TutorialPhase(final int value) {
            this.value = value;
        }
    }
}
