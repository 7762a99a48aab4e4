package jp.belnevan.monsterbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows message with one button labelled ok. The button hands its which to listener.
 */
public class SimpleAlertDialog extends DialogFragment {

    public interface Listner {
        void onEvent(int which);
    }

    public String message;
    public String ok;
    public Listner listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onEvent(which);
                }
            })
            .create();
    }
}
