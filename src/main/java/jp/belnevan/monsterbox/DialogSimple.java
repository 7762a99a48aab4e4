package jp.belnevan.monsterbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks with a title and a message. The play button reports Ok to listener and the cancel button
 * reports Cancel.
 */
public class DialogSimple extends DialogFragment {

    public enum State { Ok, Cancel }

    public interface Listner {
        void onEvent(DialogSimple.State state);
    }

    public Listner listener;
    private String title, message, play, cancel;

    public void setString(String title, String message, String play, String cancel) {
        this.title = title;
        this.message = message;
        this.play = play;
        this.cancel = cancel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onEvent(which == DialogInterface.BUTTON_POSITIVE ? State.Ok : State.Cancel);
            }
        };
        return new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(play, click)
            .setNegativeButton(cancel, click)
            .create();
    }
}
