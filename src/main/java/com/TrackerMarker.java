/*
 * Declares TrackerMarker, an empty interface that has no methods.
 */
package com;

public interface TrackerMarker {
}
