/*
 * Fills an image complication with a randomly chosen file from ImageHelper.INSTANCE.getAllImages,
 * or with the app icon resource when that list is empty. Each update builds a tap action through
 * ComplicationToggleReceiver. It wraps the icon in large-image or small-image ComplicationData
 * according to the requested type. It then either pushes that data to the manager or reports that
 * no update is required. The id stored on activation is kept in a field, while updates use the id
 * passed to them.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import net.vrallev.android.cat.Cat;

public class ImageShuffleComplicationProvider extends ComplicationProviderService {

    int complicationId = -1;

    // Remember the activated complication id.
    @Override
    public void onComplicationActivated(int complicationId, int type,
                                        ComplicationManager complicationManager) {
        this.complicationId = complicationId;
        Cat.d("Set complication id");
        super.onComplicationActivated(complicationId, type, complicationManager);
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager complicationManager) {
        PendingIntent toggleIntent = ComplicationToggleReceiver.getToggleIntent(this,
                new ComponentName(this, getClass()), complicationId);

        Icon icon = null;
        ArrayList<File> images = ImageHelper.INSTANCE.getAllImages();

        Cat.d("Images size: " + images.size());

        // An empty list gets the fallback icon, so the random pick below always has at least one
        // file.
        if(images.size() <= 0) {
            Cat.d("No images. Adding fallback icon");
            icon = Icon.createWithResource(this, R.drawable.navexplorer_icon);
        } else {

            // nextInt(size) returns an index from 0 to size-1; with 3 images it picks index 0, 1
            // or 2 with equal chance.
            File image = images.get(random.nextInt(images.size()));

            icon = ImageHelper.INSTANCE.getIcon(image, this);
        }

        Cat.d("Updating complication");

        ComplicationData complicationData = null;

        // Any type other than large or small image leaves complicationData null, which leads to
        // noUpdateRequired below.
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

    @Override
    public void onComplicationDeactivated(int complicationId) {
        super.onComplicationDeactivated(complicationId);
    }

    /**
     * One generator per service object, reused across updates so successive calls draw from the
     * same sequence.
     */
    private Random random = new Random();
}
