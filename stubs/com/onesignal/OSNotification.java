/*
 * Stand-in for the push service's OSNotification: a delivered notification and its payload.
 */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
