package jp.belnevan.monsterbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Asks whether to quit. Quit ends the app and Cancel lets the game go on. While the dialog is
 * up, ad_rect (when set) shows inside it.
 */
public class ExitDialog extends DialogFragment {

    public AdBanner ad_rect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setMessage("Quit the game?")
            .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getActivity().finishAffinity();
                    } else {
                        getActivity().finish();
                    }
                }
            })
            .setNegativeButton("Cancel", null);

        if (ad_rect != null) {
            FrameLayout frame = new FrameLayout(getActivity());
            // wait is false, so the fallback image shows while the ad is still loading.
            ad_rect.show(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER), null, false);
            builder.setView(frame);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (ad_rect != null) {
            ad_rect.hide();
        }
    }
}
