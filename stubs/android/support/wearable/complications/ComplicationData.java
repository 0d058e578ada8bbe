/*
 * Stand-in for the Wear support library's complications (android.support.wearable.complications,
 * not served), standing in for the watch face system: ComplicationManager keeps the last data sent
 * for each complication id, and ProviderUpdateRequester asks the named provider for new data
 * through it.
 */
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_LARGE_IMAGE = 8;
    public static final int TYPE_SMALL_IMAGE = 7;

    private final int type;
    private final Icon image;
    private final PendingIntent tapAction;

    private ComplicationData(int type, Icon image, PendingIntent tapAction) {
        this.type = type;
        this.image = image;
        this.tapAction = tapAction;
    }

    public int getType() {
        return type;
    }

    public Icon getLargeImage() {
        return type == TYPE_LARGE_IMAGE ? image : null;
    }

    public Icon getSmallImage() {
        return type == TYPE_SMALL_IMAGE ? image : null;
    }

    public PendingIntent getTapAction() {
        return tapAction;
    }

    public static class Builder {
        private final int type;
        private Icon image;
        private PendingIntent tapAction;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setLargeImage(Icon icon) {
            this.image = icon;
            return this;
        }

        public Builder setSmallImage(Icon icon) {
            this.image = icon;
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            this.tapAction = tapAction;
            return this;
        }

        public ComplicationData build() {
            return new ComplicationData(type, image, tapAction);
        }
    }
}
