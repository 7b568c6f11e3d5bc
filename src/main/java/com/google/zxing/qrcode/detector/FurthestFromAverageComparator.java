/*
 * Orders finder patterns so that those whose estimated module size is furthest from a target come
 * first.
 */
package com.google.zxing.qrcode.detector;

import java.util.Comparator;

class FurthestFromAverageComparator implements Comparator<FinderPattern> {

    private final float targetModuleSize;

    public FurthestFromAverageComparator(float targetModuleSize) {
        this.targetModuleSize = targetModuleSize;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
        // Comparing center2's difference first reverses the order: with target 4, sizes 3 and 6
        // differ by 1 and 2, so compare(p3, p6) returns 1 and p6 sorts first.
        float diffOne = Math.abs(center2.getEstimatedModuleSize() - targetModuleSize);
        float diffTwo = Math.abs(center1.getEstimatedModuleSize() - targetModuleSize);
        if (diffOne < diffTwo) {
            return -1;
        } else if (diffOne == diffTwo) {
            return 0;
        } else {
            return 1;
        }
    }
}
