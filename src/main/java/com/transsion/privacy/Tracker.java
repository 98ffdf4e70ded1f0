/*
 * An empty marker interface shared by AnalyticsManager, AthenaImpl and FirebaseTracker.
 */
package com.transsion.privacy;

interface Tracker {
}
