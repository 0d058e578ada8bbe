package com.lantetor.navexplorer.util;

import java.util.Random;

// Returns a random ID between 0 and 65535.
public class IDHelper {
    public static int getUniqueID() {
        // The bound is exclusive, so 65535 is the largest value, and nothing prevents repeated
        // IDs.
        return new Random().nextInt(65536);
    }
}
