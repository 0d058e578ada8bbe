/* Part of the complications stand-in (see ComplicationData): the watch face system's side. */
package android.support.wearable.complications;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComplicationManager {
    private static final Map<Integer, ComplicationData> shown = new ConcurrentHashMap<>();

    public void updateComplicationData(int complicationId, ComplicationData data) {
        shown.put(complicationId, data);
    }

    public void noUpdateRequired(int complicationId) {
    }

    /** The last data sent for the complication, or null. */
    public ComplicationData getComplicationData(int complicationId) {
        return shown.get(complicationId);
    }
}
