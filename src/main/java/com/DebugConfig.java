/*
 * Holds a single compile-time debug switch, set to false.
 */
package com;

public final class DebugConfig {

    public static final Boolean DEBUG = false;
}
