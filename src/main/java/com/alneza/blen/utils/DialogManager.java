/*
 * Builds and shows modal dialogs from three layouts: ok_dialog, ok_image_dialog and
 * yesno_image_dialog. Each method creates a Dialog with the platform's translucent no-title theme
 * and loads a layout. Where a layout holds both a single-button row and a two-button row, the
 * method hides the row it does not use. It then fills in the title and details text and wires each
 * button either to the caller's listener or to a handler that only dismisses. The int-details
 * overloads resolve the text from the activity and delegate to the String overloads. Failure
 * handling and whether the dialog is shown differ per method, as noted on each.
 */
package com.alneza.blen.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alneza.blen.R;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;

/**
 * Holds only static factory methods and no state, so each dialog owns its own views and listeners.
 */
public class DialogManager {


    /**
     * Single-button variant with a label chosen by the caller, where title, details and label are
     * all string resource ids. Any exception while building returns null instead of a dialog,
     * including a missing view in ok_dialog. The button only dismisses.
     */
    public static Dialog showOKDialog(Activity context, int title, int details, int BtnStringId){
        Dialog dialog = null;
        try {
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.ok_dialog);
            // A final copy is required because the anonymous listener can capture only effectively
            // final locals, and dialog is reassigned inside the try.
            final Dialog finalDialog = dialog;
            LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtons);
            // ok_dialog carries both rows, so hiding the two-button row leaves the single alert_ok
            // button.
            twoButtons.setVisibility(View.GONE);
            CButton btnOK = (CButton) dialog.findViewById(R.id.alert_ok);
            btnOK.setText(BtnStringId);
            BLENTextView alertTitle = (BLENTextView) dialog.findViewById(R.id.alert_title);
            alertTitle.setText(title);
            BLENTextView alertDetails = (BLENTextView) dialog.findViewById(R.id.alert_details);
            alertDetails.setText(details);
                    btnOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.dismiss();
                        }
                    });
            dialog.show();
        } catch (Exception e){
            return null;
        }

        return dialog;
    }

    /**
     * With a null context this returns null and builds nothing. Otherwise it resolves details to
     * text and takes the default OK label of the String overload.
     */
    public static Dialog showOKDialog(Activity context, int title, int details){
        if(context != null)
            return showOKDialog(context, title, context.getString(details));
        else
            return null;
    }

    public static Dialog showOKDialog(Activity context, int title, String details) {
        // The Dialog is created outside the try, so a failure in its constructor reaches the
        // caller. Failures after that point are only logged, and the dialog is still returned,
        // possibly never shown.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        try {
            dialog.setContentView(R.layout.ok_dialog);
            LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtons);
            twoButtons.setVisibility(View.GONE);
            CButton btnOK = (CButton) dialog.findViewById(R.id.alert_ok);
            // The label is fixed to R.string.ok here, unlike the overload that takes a button
            // string id.
            btnOK.setText(R.string.ok);
            BLENTextView alertTitle = (BLENTextView) dialog.findViewById(R.id.alert_title);
            alertTitle.setText(title);
            BLENTextView alertDetails = (BLENTextView) dialog.findViewById(R.id.alert_details);
            alertDetails.setText(details);
            btnOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     *
     * OK 다이얼로그
     *
     * @param context
     * @param title
     * @param details
     * @param listener
     * @return
     */
    public static Dialog showOKDialog(Activity context, int title, int details, OnClickListener listener) {
        // context must be non-null, because getString is called on it before delegating.
        return showOKDialog(context, title, context.getString(details), listener);
    }

    /**
     * Here any exception, including one from constructing the dialog, makes the method return
     * null.
     */
    public static Dialog showOKDialog(Activity context, int title, String details, OnClickListener listener) {

        try {
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.ok_dialog);
            LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtons);
            twoButtons.setVisibility(View.GONE);
            CButton btnOK = (CButton) dialog.findViewById(R.id.alert_ok);
            btnOK.setText(R.string.ok);
            BLENTextView alertTitle = ((BLENTextView) dialog.findViewById(R.id.alert_title));
            alertTitle.setText(title);
            BLENTextView alertDetails = (BLENTextView) dialog.findViewById(R.id.alert_details);
            alertDetails.setText(details);
            // A supplied listener replaces the dismiss handler entirely, so the listener must
            // dismiss the dialog itself if closing is wanted. The returned dialog gives it the
            // reference it needs to do so.
            if (listener == null)
                btnOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            else
                btnOK.setOnClickListener(listener);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static Dialog getOKCancelDialog(Activity context, int title, int details, int BtnOkId, OnClickListener listenerOk, int BtnCancelId, OnClickListener listenerCancel) {
        // context must be non-null, since the details string is resolved from it before
        // delegating.
        return getOKCancelDialog(context, title, context.getString(details), BtnOkId, listenerOk, BtnCancelId, listenerCancel);
    }

    /**
     * There is no try block, so any exception raised while building the dialog reaches the caller.
     */
    public static Dialog getOKCancelDialog(Activity context, int title, String details, int BtnOkId, OnClickListener listenerOk, int BtnCancelId, OnClickListener listenerCancel) {

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.ok_dialog);
        LinearLayout oneButtons = (LinearLayout) dialog.findViewById(R.id.oneButtons);
        // Hiding the single-button row leaves the alert_yes and alert_cancel pair visible.
        oneButtons.setVisibility(View.GONE);
        CButton btnYes = (CButton) dialog.findViewById(R.id.alert_yes);
        btnYes.setText(BtnOkId);
        CButton btnCancel = (CButton) dialog.findViewById(R.id.alert_cancel);
        btnCancel.setText(BtnCancelId);


        // listenerOk is set as given, with no dismiss fallback. Passing null leaves the yes button
        // with no click action, and any listener decides for itself whether to dismiss.
        btnYes.setOnClickListener(listenerOk);


        // Cancel falls back to plain dismissal when no listener is given.
        if (listenerCancel != null) {
            btnCancel.setOnClickListener(listenerCancel);
        } else {
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        BLENTextView alertTitle = (BLENTextView) dialog.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        BLENTextView alertDetails = (BLENTextView) dialog.findViewById(R.id.alert_details);
        alertDetails.setText(details);

        // The caller is responsible for showing the dialog.
        return dialog;
    }

    /**
     * Image-only dialog in which tapping the image itself closes it. Returns null after logging if
     * any step fails.
     */
    public static Dialog showOKDialog(Activity context, int imageId) {
        Dialog dialog = null;
        try {
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.ok_image_dialog);
            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            imageView.setImageResource(imageId);
            final Dialog finalDialog = dialog;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dialog;
    }

    /**
     * isWeek chooses between a yes/no pair wired to the listeners and a lone OK button that only
     * dismisses. In the false case both listeners are ignored. The same layout is used either way,
     * with the unused row hidden. Returns null after logging if any step fails.
     */
    public static Dialog showYesNoImageDialog(Activity context, int imageId,
                                              boolean isWeek, OnClickListener listenerOk, OnClickListener listenerCancel) {
        Dialog dialog = null;
        try {
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

            if (isWeek) {
                dialog.setContentView(R.layout.yesno_image_dialog);
                LinearLayout layoutOK = (LinearLayout) dialog.findViewById(R.id.layoutOK);
                layoutOK.setVisibility(View.GONE);

                final Dialog finalDialog = dialog;

                ImageView checkBtn = (ImageView) dialog.findViewById(R.id.weekNotShowingImage);
                checkBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                Button btnYes = (Button) dialog.findViewById(R.id.alert_yes);
                // A null listener falls back to dismissing, here and likewise for the no button
                // below.
                if (listenerOk != null) {
                    btnYes.setOnClickListener(listenerOk);
                } else {
                    btnYes.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.dismiss();
                        }
                    });
                }


                Button btnNo = (Button) dialog.findViewById(R.id.alert_no);


                if (listenerCancel != null) {
                    btnNo.setOnClickListener(listenerCancel);
                } else {
                    btnNo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.dismiss();
                        }
                    });
                }
            } else {
                dialog.setContentView(R.layout.yesno_image_dialog);
                LinearLayout layoutYesNo = (LinearLayout) dialog.findViewById(R.id.layoutYesNo);
                layoutYesNo.setVisibility(View.GONE);

                final Dialog finalDialog = dialog;
                CButton btnOK = (CButton) dialog.findViewById(R.id.alert_ok);
                btnOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalDialog.dismiss();
                    }
                });

            }

            // The image is set after the branch so that both variants share it.
            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            imageView.setImageResource(imageId);


            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dialog;
    }
}
