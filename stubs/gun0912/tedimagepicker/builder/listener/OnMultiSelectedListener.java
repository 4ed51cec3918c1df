/*
 * Stand-in for gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener (picker library not
 * served): receives the Uris of the picked images.
 */
package gun0912.tedimagepicker.builder.listener;

import android.net.Uri;

import java.util.List;

public interface OnMultiSelectedListener {

    void onSelected(List<? extends Uri> uriList);
}
