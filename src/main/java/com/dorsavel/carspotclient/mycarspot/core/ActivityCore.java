/*
 * Sets a window to draw behind the system bars, then pads a target view by the bar sizes so its
 * content stays visible. Call it once the window and target view exist.
 */
package com.dorsavel.carspotclient.mycarspot.core;

import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class ActivityCore {

    public static void ApplyEdgeToEdgeDisplay(Window window, View target) {
        // Full Screen setup
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Each time insets change, the listener replaces all four paddings of the view, so any
        // padding set in the layout is lost.
        ViewCompat.setOnApplyWindowInsetsListener(target, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
            // Returning the insets unchanged lets child views still see and handle them.
            return insets;
        });
    }
}
