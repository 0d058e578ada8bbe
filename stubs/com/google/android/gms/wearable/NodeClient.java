/* Part of the Data Layer stand-in (see Wearable): the connected nodes, which are the one peer. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class NodeClient {
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Collections.singletonList(Wearable.PEER));
    }
}
