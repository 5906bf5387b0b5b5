/*
 * Checks the UnityDFU singleton under Robolectric. startDFU checks its arguments and asks Android
 * to start the UnityDFU service with the DFU library's extras. Library broadcasts sent through
 * LocalBroadcastManager become UnitySendMessage calls to DFUManager, and the tests read those
 * calls back from the log under the tag "UnityPlayer". setUp writes a small two-entry zip before
 * each test, and tearDown stops the update on the shared instance and deletes the zip.
 */
package com.belretra.dfu;

import static no.nordicsemi.android.dfu.DfuBaseService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityDFUTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /**
     * One instance serves every test, so tearDown's stopDFU is what keeps one test's update from
     * reaching the next.
     */
    private final UnityDFU dfu = UnityDFU.getInstance();
    private File zip;

    @Before
    public void setUp() throws IOException {
        // Gives UnityPlayer a live activity before any startDFU call.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // The zip only has to exist and be passed on: both entries hold the same four bytes.
        zip = File.createTempFile("firmware", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"application.bin", "application.dat"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[]{1, 2, 3, 4});
            }
        }
    }

    @After
    public void tearDown() {
        dfu.stopDFU();
        zip.delete();
    }

    @Test
    public void startDfuAnswersAndAsksAndroidToStartTheService() {
        // A path with no file is rejected with a message naming the path.
        assertEquals("The firmware file does not exists! /no/firmware.zip", dfu.startDFU(ADDRESS, "Dev", "/no/firmware.zip"));
        // A null address fails with the error prefix, and the exception text follows it.
        assertTrue(dfu.startDFU(null, "Dev", zip.getPath()).startsWith("Error while starting dfu update: "));

        // An empty string means success, and the lowercase address reaches the service
        // upper-cased.
        assertEquals("", dfu.startDFU(ADDRESS.toLowerCase(), "Dev", zip.getPath()));
        Intent intent = startedService();
        assertEquals(UnityDFU.class.getName(), intent.getComponent().getClassName());
        assertEquals(ADDRESS, intent.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals("Dev", intent.getStringExtra(EXTRA_DEVICE_NAME));
        assertEquals(Uri.fromFile(zip), intent.getParcelableExtra(EXTRA_FILE_URI));
        assertTrue(intent.getBooleanExtra(EXTRA_KEEP_BOND, false));
        assertTrue(intent.getBooleanExtra(EXTRA_FORCE_DFU, false));
        assertFalse(intent.getBooleanExtra(EXTRA_FOREGROUND_SERVICE, true));
        assertTrue(intent.getBooleanExtra(EXTRA_DISABLE_NOTIFICATION, false));
    }

    @Test
    public void serviceReportsTheDisabledAdapterToUnity() throws InterruptedException {
        dfu.startDFU(ADDRESS, "Dev", zip.getPath());

        // Robolectric's Bluetooth adapter is off.
        UnityDFU service = Robolectric.buildService(UnityDFU.class, startedService()).create().startCommand(0, 1).get();
        // Polls every 50 ms for at most 200 rounds (10 s) and stops early once the service has
        // stopped itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }

        List<String> sent = sent();
        assertEquals(1, sent.size());
        // Only the address and code are pinned; the error type and text that follow are not.
        assertTrue(sent.get(0), sent.get(0).startsWith("DFUManager OnError [\"" + ADDRESS + "\",\"4106\","));
    }

    @Test
    public void libraryEventsReachDfuManagerUntilAnError() {
        dfu.startDFU(ADDRESS, "Dev", zip.getPath());

        // Each of these states maps to its own DFUManager method carrying just the address, in
        // this order.
        for (int state : new int[]{PROGRESS_CONNECTING, PROGRESS_STARTING, PROGRESS_ENABLING_DFU_MODE, PROGRESS_VALIDATING,
                PROGRESS_DISCONNECTING, PROGRESS_COMPLETED}) {
            broadcast(progress(state));
        }
        // A value outside the named states is reported as OnProgressChanged with the percent,
        // speed, average speed, part and part total, each as a quoted string: 1.5f gives "1.5".
        broadcast(progress(42).putExtra(EXTRA_SPEED_B_PER_MS, 1.5f).putExtra(EXTRA_AVG_SPEED_B_PER_MS, 1.25f)
                .putExtra(EXTRA_PART_CURRENT, 1).putExtra(EXTRA_PARTS_TOTAL, 2));
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(EXTRA_DATA, ERROR_BLUETOOTH_DISABLED).putExtra(EXTRA_ERROR_TYPE, ERROR_TYPE_OTHER));
        // This completion comes after the error, and the expected list ends at OnError, so nothing
        // further may be sent once an error is reported.
        broadcast(progress(PROGRESS_COMPLETED));

        assertEquals(Arrays.asList(
                "DFUManager OnDeviceConnecting " + ADDRESS,
                "DFUManager OnProcessStarting " + ADDRESS,
                "DFUManager OnEnablingDfuMode " + ADDRESS,
                "DFUManager OnFirmwareValidating " + ADDRESS,
                "DFUManager OnDeviceDisconnecting " + ADDRESS,
                "DFUManager OnDFUCompleted " + ADDRESS,
                "DFUManager OnProgressChanged [\"" + ADDRESS + "\",\"42\",\"1.5\",\"1.25\",\"1\",\"2\"]",
                "DFUManager OnError [\"" + ADDRESS + "\",\"4106\",\"0\",\"BLUETOOTH ADAPTER DISABLED\"]"), sent());
    }

    @Test
    public void stopDfuAbortsTheUpdateAndStopsTheEvents() {
        // Stopping with no update running must send nothing, since the list checked below holds
        // only the abort.
        dfu.stopDFU();

        List<Integer> actions = new ArrayList<>();
        // Records the action of every BROADCAST_ACTION so the test can see that stopDFU asks the
        // library to abort.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(EXTRA_ACTION, -1));
            }
        }, new IntentFilter(BROADCAST_ACTION));
        dfu.startDFU(ADDRESS, "Dev", zip.getPath());
        dfu.stopDFU();
        // The abort is still reported after stopDFU, but the completion that follows is not.
        broadcast(progress(PROGRESS_ABORTED));
        broadcast(progress(PROGRESS_COMPLETED));

        assertEquals(Arrays.asList("DFUManager OnDFUAborted " + ADDRESS), sent());
        assertEquals(Arrays.asList(ACTION_ABORT), actions);
    }

    private static Intent startedService() {
        // Takes the next requested service start off the queue, so a second call does not return
        // the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static Intent progress(int value) {
        return new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(EXTRA_DATA, value);
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    /** What reached Unity's DFUManager, once the main looper has delivered the pending broadcasts. */
    private static List<String> sent() {
        // Broadcasts are delivered on the main looper, so it is run until idle before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            sent.add(item.msg);
        }
        return sent;
    }
}
