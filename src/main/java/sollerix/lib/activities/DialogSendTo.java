/*
 * Dialog fragment offering two ways to send: the mail entry reports Share and the SMS entry
 * reports Sms. A choice dismisses the dialog first and then notifies the listener set through
 * setSendToListener, while Cancel only dismisses. Screen orientation is locked when the dialog is
 * built and switched back to sensor orientation on dismiss. Back presses and outside touches do
 * not close it.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogSendTo extends android.support.v4.app.DialogFragment
{
    /**
     * May be null; a choice then only dismisses the dialog.
     */
    private SendToInterface sendToListener;
    private Activity activity;

    private void sendTo(SendToInterface.SendToType type)
    {
        dismissDialog();
        if(sendToListener != null)
        {
            sendToListener.onSendTypeSelected(type);
        }
    }

    private void dismissDialog()
    {
        super.dismiss();
    }

    public interface SendToInterface
    {
        enum SendToType{Sms, Share}
        void onSendTypeSelected(SendToType type);
    }

    public void setSendToListener(SendToInterface sendToListener)
    {
        this.sendToListener = sendToListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Kept so that onDismiss can restore orientation on the same activity it locked.
        this.activity = super.getActivity();

        Shared.lockOrientation(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_send_with, null);

        TextView textViewMail = (TextView) layout.findViewById(R.id.txtMail);
        textViewMail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendTo(SendToInterface.SendToType.Share);
            }
        });

        TextView textViewSms = (TextView) layout.findViewById(R.id.txtSms);
        textViewSms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendTo(SendToInterface.SendToType.Sms);
            }
        });

        builder.setView(layout);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissDialog();
            }
        });
        builder.setCustomTitle(DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.label_share_msg)));
        AlertDialog alertDialog = builder.create();

        // Only the two options or Cancel can close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // Keeps the soft keyboard hidden while the dialog is shown.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Undoes the orientation lock from onCreateDialog for every kind of dismiss.
        Shared.lockSensorOrientation(activity);
        super.onDismiss(dialog);
    }
}
