// Stand-in for androidx.appcompat's ContextThemeWrapper: only the constructor T-Play calls, handing on to the platform ContextThemeWrapper.
package androidx.appcompat.view;

import android.content.Context;

/**
 * Extends the platform ContextThemeWrapper, whereas the AndroidX class extends ContextWrapper.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
