/*
 * Lets a Unity game flash a zipped firmware package with the no.nordicsemi DFU library and reports
 * the library's progress events back to Unity. Unity calls startDFU on the shared instance, which
 * checks the file, configures a DfuServiceInitiator, registers the listener and starts the
 * service. stopDFU aborts through the stored controller. The listener forwards each callback to
 * the Unity object through UnitySendMessage and unregisters itself on abort or error. The class is
 * also the service the library launches, and Android creates that service object apart from the
 * shared instance.
 */
package com.belretra.dfu;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;

public class UnityDFU extends DfuBaseService {

    static private final String LOG_TAG = "UnityDFU";

    /**
     * Object that Unity calls into, created on the first getInstance and kept afterwards.
     */
    private static UnityDFU instance;

    public static UnityDFU getInstance() {

        if(instance == null) {
            instance = new UnityDFU();
        }

        return instance;
    }

    /**
     * Controller from the last startDFU. It is null before any start and after stopDFU, which is
     * how stopDFU decides between aborting and unregistering.
     */
    private DfuServiceController serviceController;

    /**
     * Returns an empty string on success and readable error text otherwise, so Unity treats any
     * non-empty result as failure. Exceptions thrown inside are caught and returned as text.
     */
    @CalledFromUnity
    public String startDFU(String serviceAddress, String deviceName, String zippedFilePath){

        try {

            File file = new File(zippedFilePath);
            // A missing package is reported in the return value before any listener is registered
            // or service started.
            if(!file.exists()) {
                Log.e(LOG_TAG, "The firmware file does not exists! " + zippedFilePath);
                return "The firmware file does not exists! " + zippedFilePath;
            }

            Uri zippedFirmwareFileUri = Uri.fromFile(file);

            // The address is passed in upper case so a lowercase address from Unity is still
            // accepted. A null address throws here and comes back as error text.
            serviceAddress = serviceAddress.toUpperCase();

            Log.i(LOG_TAG, "StartDFU: " + serviceAddress + ". Name: " + deviceName + ". Uri: " + zippedFirmwareFileUri.toString());

            final DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(serviceAddress)
                    .setDeviceName(deviceName)
                    .setKeepBond(true)
                    .setForceDfu(true);
            // With no foreground service and no notification, no activity from
            // getNotificationTarget is needed.
            dfuServiceInitiator.setForeground(false);
            dfuServiceInitiator.setDisableNotification(true);
            dfuServiceInitiator.setZip(zippedFirmwareFileUri);

            // The listener is registered before start so the first connecting event cannot be
            // missed.
            registerProgressListener();

            // Starts the library service as this class and keeps the controller for stopDFU.
            serviceController = dfuServiceInitiator.start(getUnityApplicationContext(), UnityDFU.class);

            Log.i(LOG_TAG, "DFU started!");

            return "";

        } catch(Exception ex) {
            return "Error while starting dfu update: " + ex.getMessage();
        }

    }

    /**
     * The listener stays until the aborted event has reached Unity. Works when nothing is running:
     * the abort is skipped and the listener is unregistered at once.
     */
    @CalledFromUnity
    public void stopDFU() {

        if(serviceController != null) {
            serviceController.abort();
            serviceController = null;
        } else {
            unregisterProgressListener();
        }

    }

    private Context getUnityApplicationContext() {
        // Needs Unity to have set currentActivity; otherwise this throws, which startDFU turns
        // into error text.
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * A single listener object, so the same reference is registered and unregistered. Each
     * override forwards one event under the matching UnityConstants method name, with the address
     * as payload unless noted.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_DEVICE_CONNECTING, deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_DFU_PROCESS_STARTING, deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_ENABLING_DFU_MODE, deviceAddress);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_FIRMWARE_VALIDATING, deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_DEVICE_DISCONNECTING, deviceAddress);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_DFU_COMPLETED , deviceAddress);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_DFU_ABORTED, deviceAddress);
            // Unregistering after the send lets the abort reach Unity first, as stopDFU's contract
            // states.
            unregisterProgressListener();
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {

            // Values go into a JSON array of strings in this fixed order, so Unity must parse by
            // position. For example, percent 42 and speed 1.5 become "42" and "1.5".
            final String[] messageArray = new String[]{
                    deviceAddress,
                    String.valueOf(percent),
                    String.valueOf(speed),
                    String.valueOf(avgSpeed),
                    String.valueOf(currentPart),
                    String.valueOf(partsTotal)
            };

            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_PROGRESS_CHANGED, new JSONArray(Arrays.asList(messageArray)).toString());

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {

            // String.valueOf turns a null message into the text "null", not a JSON null.
            final String[] messageArray = new String[]{
                    deviceAddress,
                    String.valueOf(error),
                    String.valueOf(errorType),
                    String.valueOf(message)
            };

            UnitySendMessage(UnityConstants.UNITY_CALLBACK_BLE_DFU_ON_ERROR, new JSONArray(Arrays.asList(messageArray)).toString());

            // An error ends the session, so the listener is removed here as well.
            unregisterProgressListener();

        }
    };

    private void registerProgressListener() {
        DfuServiceListenerHelper.registerProgressListener(getUnityApplicationContext(), progressListener);
    }

    private void unregisterProgressListener() {
        DfuServiceListenerHelper.unregisterProgressListener(getUnityApplicationContext(), progressListener);
    }

    /**
     * Static and package-private, so any code here can reach the fixed DFUManager object in one
     * call.
     */
    static void UnitySendMessage(final String unityMethod, final String message) {
        UnityPlayer.UnitySendMessage(UnityConstants.UNITY_CALLBACK_GAMEOBJECT_NAME, unityMethod, message);
    }

    /**
     * Notifications are disabled in startDFU, so no target activity is supplied.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() { return null; }

    @Override
    protected boolean isDebug() {
        return false;
    }

}
