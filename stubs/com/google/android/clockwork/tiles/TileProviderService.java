/*
 * Stand-in for Wear tiles (com.google.android.clockwork.tiles, not served), standing in for the
 * tile host: sendData keeps the last TileData for each tile id, which getTileData reads back.
 */
package com.google.android.clockwork.tiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TileProviderService extends Service {
    private static final Map<Integer, TileData> shown = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onTileUpdate(int tileId);

    public void onTileFocus(int tileId) {
    }

    public void onTileBlur(int tileId) {
    }

    public void sendData(int tileId, TileData data) {
        shown.put(tileId, data);
    }

    public static TileData getTileData(int tileId) {
        return shown.get(tileId);
    }
}
