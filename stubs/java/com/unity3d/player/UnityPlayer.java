/* Stand-in for Unity's UnityPlayer (not available here): a plain view in place of the engine's render
   view. UnitySendMessage prints "UnitySendMessage <gameObject>.<methodName>: <message>" to System.out
   and records {gameObject, methodName, message} for the start program and tests (sentMessages()). */
package com.unity3d.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final List<String[]> sent = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        synchronized (sent) {
            sent.add(new String[]{gameObject, methodName, message});
        }
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }

    /** A copy of the messages sent so far, oldest first. */
    public static List<String[]> sentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public static void clearSentMessages() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
