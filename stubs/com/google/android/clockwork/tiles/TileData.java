/* Part of the tiles stand-in (see TileProviderService): what a tile shows. */
package com.google.android.clockwork.tiles;

import android.widget.RemoteViews;

public class TileData {
    private final RemoteViews remoteViews;
    private final boolean loading;

    private TileData(RemoteViews remoteViews, boolean loading) {
        this.remoteViews = remoteViews;
        this.loading = loading;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public boolean isLoading() {
        return loading;
    }

    public static class Builder {
        private RemoteViews remoteViews;
        private boolean loading;

        public Builder setRemoteViews(RemoteViews remoteViews) {
            this.remoteViews = remoteViews;
            return this;
        }

        public Builder setLoading(boolean loading) {
            this.loading = loading;
            return this;
        }

        public TileData build() {
            return new TileData(remoteViews, loading);
        }
    }
}
