/*
 * Shows a bottom sheet with a title, subtitle and cancel button while a fingerprint read runs
 * through FingerprintManager. Builder collects the texts and callback, picks an Activity to host
 * the dialog if one can be found, and calls config, which gets the fingerprint service and sets
 * the layout before the dialog is shown. onStart then starts authenticate without a CryptoObject
 * and delivers callbacks on a new HandlerThread. dismiss, from the cancel button or elsewhere,
 * cancels that read through the CancellationSignal.
 */
package com.ixderex.corekmsutils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;

@RequiresApi(api = Build.VERSION_CODES.M)
class FingerprintDialogM extends BottomSheetDialog {

    String title;
    String subTitle;
    FingerprintManager fingerprintManager;
    Handler handler;
    FingerprintManager.AuthenticationCallback authenticationCallback;
    /**
     * Created in onStart, so it is null until the dialog first starts, and dismiss skips the
     * cancel then.
     */
    CancellationSignal cancellationSignal;

    static class Builder {
        private String title;
        private String subTitle;
        private Handler handler;
        private FingerprintManager.AuthenticationCallback authCallback;
        private Context context;
        public Builder(Context context){
            this.context = context;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setSubTitle(String subTitle){
            this.subTitle = subTitle;
            return this;
        }

        public Builder setHandler(Handler handler){
            this.handler = handler;
            return this;
        }

        public Builder setAuthCallback(FingerprintManager.AuthenticationCallback authCallback){
            this.authCallback = authCallback;
            return this;
        }

        /**
         * config throws SystemKeysException when there is no fingerprint service, so build fails
         * instead of returning a dialog that cannot authenticate.
         */
        public FingerprintDialogM build() throws Exception{
            // prefer the hosting activity as the dialog context
            Activity activity = getActivity(context);
            FingerprintDialogM fingerDialog = new FingerprintDialogM(activity != null ? activity : context);
            fingerDialog.config(title, subTitle, authCallback, handler);
            return fingerDialog;
        }

        /**
         * Walks the ContextWrapper chain through getBaseContext until it meets an Activity; a
         * theme wrapper around an Activity yields that Activity. If none is found, the reflective
         * lookup runs on the given context, and any failure there, such as a missing method or a
         * non-Activity result, gives null.
         */
        private static Activity getActivity(Context context) {
            if (context == null) {
                return null;
            } else if (context instanceof ContextWrapper) {
                 if (context instanceof Activity) {
                     return (Activity) context;
                 } else {
                     Activity activity = getActivity(((ContextWrapper) context).getBaseContext());
                     if(activity != null) {
                         return activity;
                     }
                 }
            }
            // fall back to a getCurrentActivity() method, if the context has one
            try {
                Method method = context.getClass().getMethod("getCurrentActivity");
                return (Activity)method.invoke(context);
            } catch (Exception e) {
                return null;
            }
        }
    }

    FingerprintDialogM(@NonNull Context context) {
        super(context);
    }


    void config(String title, String subTitle,
                                   @NonNull FingerprintManager.AuthenticationCallback authenticationCallback,
                                   @NonNull Handler handler) throws Exception{
        this.title = title;
        this.subTitle = subTitle;
        this.authenticationCallback = authenticationCallback;
        this.fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        if(this.fingerprintManager == null) {
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioUnavailable, "failed to create fingerprint manager");
        }
        // Set before show, so onCreate can find the title, subtitle and cancel views.
        this.setContentView(R.layout.bottom_sheet_dialog_layout);
        // Only stored; onStart makes its own handler for the callbacks.
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView idTitle = findViewById(R.id.idTitle);
        idTitle.setText(this.title);
        TextView idSubtitle = findViewById(R.id.idSubtitle);
        idSubtitle.setText(this.subTitle);
        Button btCancel = findViewById(R.id.idCancel);
        btCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButton();
            }
        });
    }

    public void onCancelButton() {
        dismiss();
    }

    @Override
    public void dismiss() {
        if(cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        super.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start makes a new thread and CancellationSignal, so callbacks run off the main
        // thread and dismiss cancels only the latest read.
        HandlerThread hThread = new HandlerThread("fingerprintAuthentication");
        hThread.start();
        Looper looper = hThread.getLooper();
        Handler handler = new Handler(looper);
        cancellationSignal = new CancellationSignal();
        // With a null CryptoObject the result carries none, so an AuthCallbackM callback takes its
        // keystore branch.
        fingerprintManager.authenticate (null, cancellationSignal, 0,
                authenticationCallback, handler);
    }
}
