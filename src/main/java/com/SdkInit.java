/*
 * Athena.init calls the init method with its context, and its body does nothing.
 */
package com;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;

public class SdkInit {
    static {
        new HashMap<>();
        new HashSet<>(0);
    }

    public static void init(@NonNull Context context) {
    }
}
