/* Stand-in for the Glide image library (not available here): Glide.with(..).load(model).into(view)
   loads at once on the calling thread. A String or File is decoded from the file system (a missing or
   unreadable file leaves the view as is), a Uri goes to setImageURI, an Integer to setImageResource. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager();
    }

    public static final class RequestManager {
        public RequestBuilder load(Object model) {
            return new RequestBuilder(model);
        }
    }

    public static final class RequestBuilder {
        private final Object model;

        RequestBuilder(Object model) {
            this.model = model;
        }

        public void into(ImageView view) {
            if (model == null) {
                view.setImageDrawable(null);
            } else if (model instanceof Integer) {
                view.setImageResource((Integer) model);
            } else if (model instanceof Uri) {
                view.setImageURI((Uri) model);
            } else if (model instanceof String || model instanceof File) {
                String path = model instanceof File ? ((File) model).getAbsolutePath() : (String) model;
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    Log.w("Glide", "cannot decode image " + path);
                }
            } else {
                throw new IllegalArgumentException("Unsupported model " + model.getClass().getName());
            }
        }
    }
}
