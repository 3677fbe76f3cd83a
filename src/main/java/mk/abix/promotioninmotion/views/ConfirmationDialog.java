package mk.abix.promotioninmotion.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mk.abix.promotioninmotion.R;

@SuppressLint("ValidFragment")
public class ConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener{

	YesNoCallback mListener;
	
public interface YesNoCallback {
		public void onYes();
		public void onNo();
	}
public ConfirmationDialog() {
	}

/**
 * The message is kept in the arguments, so a copy re-created by the system through the empty
 * constructor shows it again; the listener cannot be kept, so that copy's buttons only dismiss it.
 * The dialog is built on the fragment's activity, which a re-created copy has too, not on context.
 */
public ConfirmationDialog(Context context, YesNoCallback listener, String message) {
	this.mListener = listener;
	Bundle arguments = new Bundle();
	arguments.putString("message", message);
	setArguments(arguments);
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	alertDialogBuilder.setPositiveButton("yes", this);
	alertDialogBuilder.setNegativeButton("no", this);
	alertDialogBuilder.setTitle("");
	alertDialogBuilder.setMessage(getArguments().getString("message"));
	alertDialogBuilder.setIcon(R.drawable.ic_launcher);
	AlertDialog alertDialog = alertDialogBuilder.create();
	return alertDialog;
}

@Override
public void onClick(DialogInterface dialog, int which) {
	// Both buttons share this listener, so which tells them apart; any other value is ignored.
	switch (which) {
	case Dialog.BUTTON_NEGATIVE:
		// A missing listener makes either button only dismiss the dialog.
		if(mListener != null) mListener.onNo();
		break;
	case Dialog.BUTTON_POSITIVE:
		if(mListener != null) mListener.onYes();
		break;
	default:
		break;
	}


}

}
