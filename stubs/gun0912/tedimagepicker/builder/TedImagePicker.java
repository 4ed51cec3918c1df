/*
 * Stand-in for gun0912.tedimagepicker.builder.TedImagePicker (picker library not served): the
 * builder starts TedImagePickerActivity, which hands on to the platform picker of several images.
 */
package gun0912.tedimagepicker.builder;

import android.content.Context;

import gun0912.tedimagepicker.TedImagePickerActivity;
import gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener;

public class TedImagePicker {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder extends TedImagePickerBaseBuilder<Builder> {

        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void startMultiImage(OnMultiSelectedListener onMultiSelectedListener) {
            TedImagePickerActivity.start(context, maxCount, maxCountMessage, onMultiSelectedListener);
        }
    }
}
