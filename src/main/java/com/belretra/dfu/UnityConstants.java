/*
 * Holds the names UnityDFU passes to UnityPlayer.UnitySendMessage: one target object name and one
 * method name for each DFU event it forwards. Each string must match, exactly and
 * case-sensitively, a scene object and a method on it. A renamed value here stops that event from
 * reaching its handler.
 */
package com.belretra.dfu;

public class UnityConstants {

    // UNITY: Manager callback name
    public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "DFUManager";

    // UNITY: Manager callback methods

    public static final String UNITY_CALLBACK_BLE_DFU_ON_DEVICE_CONNECTING = "OnDeviceConnecting";
    public static final String UNITY_CALLBACK_BLE_DFU_ON_DFU_PROCESS_STARTING = "OnProcessStarting";
    public static final String UNITY_CALLBACK_BLE_DFU_ON_ENABLING_DFU_MODE = "OnEnablingDfuMode";
    /**
     * Payload is a JSON array string, not a bare address.
     */
    public static final String UNITY_CALLBACK_BLE_DFU_ON_PROGRESS_CHANGED = "OnProgressChanged";
    public static final String UNITY_CALLBACK_BLE_DFU_ON_FIRMWARE_VALIDATING = "OnFirmwareValidating";
    public static final String UNITY_CALLBACK_BLE_DFU_ON_DEVICE_DISCONNECTING = "OnDeviceDisconnecting";
    public static final String UNITY_CALLBACK_BLE_DFU_ON_DFU_COMPLETED = "OnDFUCompleted";
    public static final String UNITY_CALLBACK_BLE_DFU_ON_DFU_ABORTED = "OnDFUAborted";
    /**
     * Also a JSON array string, carrying address, error, error type and message.
     */
    public static final String UNITY_CALLBACK_BLE_DFU_ON_ERROR = "OnError";

}
