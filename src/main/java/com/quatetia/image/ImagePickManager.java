package com.quatetia.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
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

    public synchronized void pickImages(PickConfig config, OnPickListener listener) {
        this.config = config;
        this.listener = listener;
        Activity current = ActivityHolder.getActivity();
        Context context = current != null ? current : ActivityHolder.getContext();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), "com.quatetia.sdk.ui.MainActivity"));
        intent.putExtra("action_key", "IMAGE_PICK");
        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the system image picker from the SDK activity. If it cannot be started, the
     * listener gets an empty list and the activity closes.
     */
    public void launchPicker(Activity activity) {
        PickConfig current;
        synchronized (this) {
            current = config;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (current != null && current.getMaxCount() > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        SdkLog.logInfo("launch image picker, type " + (current == null ? -1 : current.getType()));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_PICK);
        } catch (Exception e) {
            SdkLog.logInfo("cannot open image picker: " + e.getMessage());
            onActivityResult(REQUEST_CODE_PICK, Activity.RESULT_CANCELED, null);
            activity.finish();
        }
    }

    /**
     * Results with another request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK) {
            return;
        }
        OnPickListener target;
        synchronized (this) {
            target = listener;
            listener = null;
            config = null;
        }
        List<Uri> photos = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        photos.add(uri);
                    }
                }
            } else if (data.getData() != null) {
                photos.add(data.getData());
            }
        }
        if (target != null) {
            target.onPicked(photos);
        }
    }
}
