/*
 * Stand-in for the autoimageslider library's indicator animations; the slider's dots fill the
 * current slide's dot.
 */
package com.smarteist.autoimageslider;

public enum IndicatorAnimations {
    FILL
}
