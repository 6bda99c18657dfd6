/*
 * main hands the class to JUnitCore because only a JUnit run applies the Robolectric runner that
 * provides the Android environment. Failure traces are printed, and the exit status is 0 only for
 * a passing run. It skips TestSupport's static reset, which a fresh process does not need.
 */
package com.solbevio.happyminers.mergegame;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher: Robolectric plays the Android host, starts the game's activity,
 * prints the log and closes it again. It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        // Set before the launch so that every start-up line is printed as it is written.
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class).create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launched: " + controller.get().mUnityPlayer);
        controller.pause().stop().destroy();
    }
}
