// Stand-in for the Belsario casting SDK's cast button: a plain button with the word "Cast"; its
// click handling is the platform's.
package tv.belsario.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RemoteButton extends Button {
    public RemoteButton(Context context) {
        this(context, null);
    }

    public RemoteButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public RemoteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getText().length() == 0) setText("Cast");
    }
}
