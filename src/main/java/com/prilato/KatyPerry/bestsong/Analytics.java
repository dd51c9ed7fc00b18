/*
 * logEvent has an empty body, so its category, action and label are ignored and calling it has no
 * effect.
 */
package com.prilato.KatyPerry.bestsong;

/**
 * Stand-in for the analytics service, which is not rebuilt: events are dropped, nothing is tracked
 * or sent.
 */
public final class Analytics {

    public static void logEvent(String category, String action, String label) {
    }
}
