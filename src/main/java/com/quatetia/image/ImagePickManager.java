package com.quatetia.image;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.utils.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick images from the system. pickImages opens the SDK's MainActivity with
 * action "IMAGE_PICK"; MainActivity calls launchPicker, then hands the result to
 * onActivityResult, which gives the picked Uris to the listener.
 */
public class ImagePickManager {

    /** Request code of the system picker started by launchPicker. */
    public static final int REQUEST_CODE_PICK = 7701;

    public interface OnPickListener {
        /**
         * @param photos the picked images, empty when nothing was picked
         */
        void onPicked(List<Uri> photos);
    }

    private static final ImagePickManager instance = new ImagePickManager();

    private PickConfig config;
    private OnPickListener listener;

    private ImagePickManager() {
    }

    public static ImagePickManager getInstance() {
        return instance;
    }

    public void pickImages(PickConfig config, OnPickListener listener) {
        this.config = config;
        this.listener = listener;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ActivityHolder.getContext().getPackageName(), "com.quatetia.sdk.ui.MainActivity"));
        intent.putExtra("action_key", "IMAGE_PICK");
        ActivityHolder.getActivity().startActivity(intent);
    }

    /**
     * Starts the system image picker from the SDK activity.
     */
    public void launchPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        SdkLog.logInfo("launch image picker, type " + (config == null ? -1 : config.getType()));
        activity.startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    /**
     * Results with another request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK) {
            return;
        }
        OnPickListener target = listener;
        listener = null;
        config = null;
        List<Uri> photos = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            photos.add(data.getData());
        }
        if (target != null) {
            target.onPicked(photos);
        }
    }
}
