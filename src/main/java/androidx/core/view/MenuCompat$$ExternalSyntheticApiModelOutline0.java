/*
 * Three static overloads named m pass their arguments straight to a platform constructor or cast
 * and return the result, sharing no state.
 */
package androidx.core.view;

import android.database.CursorWindow;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;

import java.util.List;

// Outlined calls to platform APIs that are not present on every API level.
public final class MenuCompat$$ExternalSyntheticApiModelOutline0 {
    public static CursorWindow m(String name,
                                   long windowSizeBytes) {
        return new CursorWindow(name, windowSizeBytes);
    }

    public static DisplayCutout m(
            Rect safeInsets,
            List<Rect> boundingRects) {
        return new DisplayCutout(safeInsets, boundingRects);
    }

    public static View.OnUnhandledKeyEventListener m(
              Object onUnhandledKeyEvent) {
        // A null argument is returned as null; any other object that is not a
        // View.OnUnhandledKeyEventListener throws ClassCastException.
        return (View.OnUnhandledKeyEventListener) onUnhandledKeyEvent;
    }
}
