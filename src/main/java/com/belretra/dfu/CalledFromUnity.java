/*
 * Marker annotation without members, applied to UnityDFU's public entry points.
 */
package com.belretra.dfu;

public @interface CalledFromUnity {
}
