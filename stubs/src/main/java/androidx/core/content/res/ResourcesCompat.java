// Stand-in for androidx.core's ResourcesCompat: only the members T-Play calls, handing on to the platform Resources.
package androidx.core.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import androidx.annotation.Nullable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    @Nullable
    public static Typeface getFont(Context context, int id) {
        try {
            return context.getResources().getFont(id);
        } catch (Resources.NotFoundException e) {
            // A missing id gives null here, where AndroidX throws NotFoundException.
            return null;
        }
    }
}
