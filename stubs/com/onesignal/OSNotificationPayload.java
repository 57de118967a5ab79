/*
 * Stand-in for the push service's OSNotificationPayload: the "data" that the sender attached.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
