// Stand-in for androidx.core's ContextCompat: only the members T-Play calls, handing on to the platform.
package androidx.core.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;

public final class ContextCompat {
    private ContextCompat() {
    }

    @Nullable
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    @Nullable
    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }
}
