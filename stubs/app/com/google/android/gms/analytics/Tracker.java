/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics beside it): the app only keeps it,
 * and it sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * The real Tracker has methods such as send and set, and this one has none.
 */
public class Tracker {
}
