package com.fenvibex.yilu.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvibex.yilu.R;

/**
 * Alert and choice dialogs.
 */
public class DialogUtils {

    public interface ChoiceCallback {
        /**
         * index is the position of the pressed button in the choices array.
         */
        public void Back(int index);
    }

    public static void showAlert(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.sure), null);
        builder.show();
    }

    /**
     * Up to three choices: the first is the positive button, the second the negative and the
     * third the neutral one.
     */
    public static void showChoiceDialog(String title, String message, String[] choices, Context context, final ChoiceCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        for (int i = 0; i < choices.length && i < 3; i++) {
            final int index = i;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.Back(index);
                }
            };
            if (i == 0)
                builder.setPositiveButton(choices[i], listener);
            else if (i == 1)
                builder.setNegativeButton(choices[i], listener);
            else
                builder.setNeutralButton(choices[i], listener);
        }
        builder.show();
    }
}
