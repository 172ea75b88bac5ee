// Stand-in for CircularReveal (ozodrukh): io.codetail.widget.RevealFrameLayout. On API 21+ the
// platform draws the reveal itself, so this is a plain FrameLayout.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {
    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
