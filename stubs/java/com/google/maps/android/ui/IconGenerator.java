// Stand-in for android-maps-utils: com.google.maps.android.ui.IconGenerator (builds marker icons from a view).
package com.google.maps.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class IconGenerator {
    private final FrameLayout container;

    public IconGenerator(Context context) {
        container = new FrameLayout(context);
    }

    public void setContentView(View contentView) {
        container.removeAllViews();
        container.addView(contentView);
    }
}
