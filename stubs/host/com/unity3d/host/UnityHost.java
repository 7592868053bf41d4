/* Stand-in for the Unity engine that hosts the game's activity (not available here): runs
   UnityHostSession under Robolectric, which plays the game's side from commands on standard input. */
package com.unity3d.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class UnityHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(UnityHostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("session failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
