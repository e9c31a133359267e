/*
 * Shows the device labels passed to newInstance as a list dialog. A tap gives the tapped position
 * to the hosting activity through SelectDeviceDialogListener.
 */
package com.obrorix.realtime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the discovered devices by label; a tap hands its index to the activity.
 */
public class SelectDeviceDialogFragment extends DialogFragment {

    public interface SelectDeviceDialogListener {
        void onDeviceSelected(int whichDevice);
    }

    /**
     * Labels go into the arguments Bundle so a dialog re-created by the system still has them.
     */
    public static SelectDeviceDialogFragment newInstance(String[] deviceLabels) {
        SelectDeviceDialogFragment dialog = new SelectDeviceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("deviceLabels", deviceLabels);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_device)
                .setItems(getArguments().getStringArray("deviceLabels"), new DialogInterface.OnClickListener() {
                    // The host activity must implement SelectDeviceDialogListener or this cast
                    // throws. which is the position in the labels array.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((SelectDeviceDialogListener) getActivity()).onDeviceSelected(which);
                    }
                })
                .create();
    }
}
