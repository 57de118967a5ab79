/*
 * Stand-in for the push service's OSNotificationOpenResult: the notification that a tap opened.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification = new OSNotification();
}
