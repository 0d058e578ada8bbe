/*
 * Fills an image complication with the file whose path SettingsUtil stores for that complication
 * id, or with the app icon resource when no path is stored. The tap action comes from
 * ComplicationToggleReceiver. The icon is wrapped as large-image or small-image data according to
 * the requested type. Other types get noUpdateRequired.
 */
package com.lantetor.navexplorer.provider;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.util.ImageHelper;
import com.lantetor.navexplorer.util.SettingsUtil;

import java.io.File;

import net.vrallev.android.cat.Cat;

public class SelectImageComplicationProvider extends ComplicationProviderService {

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager complicationManager) {
        PendingIntent toggleIntent = ComplicationToggleReceiver.getToggleIntent(this,
                new ComponentName(this, getClass()), complicationId);

        Icon icon = null;

        // The path is looked up per complication id, so each complication can show a different
        // image.
        String imageUrl = SettingsUtil.getSelectImageComplication(complicationId);

        // Only a null path triggers the fallback; any non-null string is treated as a file path.
        if(imageUrl == null) {
            Cat.d("No images. Adding fallback icon");
            icon = Icon.createWithResource(this, R.drawable.navexplorer_icon);
        } else {

            File image = new File(imageUrl);

            icon = ImageHelper.INSTANCE.getIcon(image, this);
        }

        Cat.d("Updating complication");

        ComplicationData complicationData = null;

        // Types other than the two image types leave complicationData null, so the manager is told
        // no update is required.
        switch (type) {
            case ComplicationData.TYPE_LARGE_IMAGE:
                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_LARGE_IMAGE)
                        .setLargeImage(icon)
                        .setTapAction(toggleIntent)
                        .build();
                break;

            case ComplicationData.TYPE_SMALL_IMAGE:
                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_SMALL_IMAGE)
                        .setSmallImage(icon)
                        .setTapAction(toggleIntent)
                        .build();
                break;
        }

        if (complicationData != null) {
            complicationManager.updateComplicationData(complicationId, complicationData);
        } else {
            complicationManager.noUpdateRequired(complicationId);
        }
    }
}
