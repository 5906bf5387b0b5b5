/*
 * Runs an update outside Unity, reading the address, name and zip path from the dfu.address,
 * dfu.name and dfu.zip system properties. It prints what startDFU returns. If a service start was
 * requested, it runs the service until the service stops itself, then prints every message logged
 * for DFUManager.
 */
package com.belretra.dfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, as Unity is not served here, and prints what reaches DFUManager. Not part of
 * the default test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        UnityDFU dfu = UnityDFU.getInstance();

        String result = dfu.startDFU(System.getProperty("dfu.address"), System.getProperty("dfu.name"), System.getProperty("dfu.zip"));
        System.out.println("startDFU returned: \"" + result + "\"");

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // No intent means no service start was requested, so only the log is printed.
        if (intent != null) {
            UnityDFU service = Robolectric.buildService(UnityDFU.class, intent).create().startCommand(0, 1).get();
            // Unlike the test's bounded poll, this waits for as long as the update runs.
            while (!shadowOf(service).isStoppedBySelf()) {
                Thread.sleep(50);
            }
            // Delivers pending broadcasts so their messages are in the log before printing.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println(item.msg);
        }

        dfu.stopDFU();
    }
}
