/*
 * Stand-in for gun0912.tedimagepicker.builder.TedImagePickerBaseBuilder (picker library not
 * served): holds the maximum number of images and the message shown when more are picked.
 */
package gun0912.tedimagepicker.builder;

public class TedImagePickerBaseBuilder<B extends TedImagePickerBaseBuilder<?>> {

    protected int maxCount = Integer.MAX_VALUE;
    protected String maxCountMessage = null;

    @SuppressWarnings("unchecked")
    public B max(int maxCount, String maxCountMessage) {
        this.maxCount = maxCount;
        this.maxCountMessage = maxCountMessage;
        return (B) this;
    }
}
