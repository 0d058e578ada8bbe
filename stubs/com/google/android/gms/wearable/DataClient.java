/* Part of the Data Layer stand-in (see Wearable): data items and their assets. */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

public class DataClient {
    public static class GetFdForAssetResponse {
        private final Asset asset;

        GetFdForAssetResponse(Asset asset) {
            this.asset = asset;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(asset.data);
        }
    }

    private final Context context;

    DataClient(Context context) {
        this.context = context;
    }

    /** Completes with the item, then hands one TYPE_CHANGED event to the services for its path. */
    public Task<DataItem> putDataItem(final PutDataRequest request) {
        final TaskCompletionSource<DataItem> result = new TaskCompletionSource<>();
        Wearable.LINK.execute(() -> {
            DataItem item = new DataItem(Uri.parse("wear://" + Wearable.PEER.getId() + request.path), request.dataMap);
            result.setResult(item);
            for (WearableListenerService service : Wearable.servicesFor(context, Wearable.DATA_CHANGED, request.path)) {
                service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(item))));
            }
        });
        return result.getTask();
    }

    /** The asset carries its bytes, so they are at hand at once. */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (asset == null) return Tasks.forException(new IllegalArgumentException("No asset"));
        return Tasks.forResult(new GetFdForAssetResponse(asset));
    }
}
