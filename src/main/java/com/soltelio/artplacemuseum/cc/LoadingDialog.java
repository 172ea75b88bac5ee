/*
 * Builds a title-less dialog with a transparent window whose layout shows a message text and a
 * progress wheel, and enlarges the wheel to one and a half times the extra-large padding
 * dimension.
 */
package com.soltelio.artplacemuseum.cc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltelio.artplacemuseum.R;
import com.pnikosis.materialishprogress.ProgressWheel;

public class LoadingDialog extends Dialog {
    private TextView messageText;
    private ProgressWheel progressWheel;

    public LoadingDialog(Context context) {
        super(context);
        setupViews();
    }

    public void setupViews() {
        // The no-title feature has to be requested before setContentView, so this call stays
        // first; running setupViews a second time would request it after content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_material);

        messageText    = (TextView)findViewById(R.id.material_pdialog_txt);
        progressWheel = (ProgressWheel)findViewById(R.id.material_pdialog_pbar);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressWheel.getLayoutParams();
        // Width and height get the same value, e.g. a 32-pixel padding_xlarge gives a 48-pixel
        // wheel; the cast assumes the wheel's parent in the layout is a LinearLayout.
        layoutParams.width = (int) (1.5*getContext().getResources().getDimensionPixelOffset(R.dimen.padding_xlarge));
        layoutParams.height = (int) (1.5*getContext().getResources().getDimensionPixelOffset(R.dimen.padding_xlarge));
    }


}
