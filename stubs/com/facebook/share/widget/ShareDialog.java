/* Stand-in for the Facebook SDK. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/** Asks the Facebook app for a result: OK goes to onSuccess, an "error" extra to onError, else onCancel. */
public class ShareDialog {
    public static final int REQUEST_CODE = 0xface;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result());
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setPackage("com.facebook.katana")
                .setType(content.getType())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, content.getUris())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If the Facebook app is absent this throws ActivityNotFoundException, unlike the SDK
        // dialog, which checks what it can show.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
