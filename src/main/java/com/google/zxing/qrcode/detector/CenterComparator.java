package com.google.zxing.qrcode.detector;

import java.util.Comparator;

class CenterComparator implements Comparator<FinderPattern> {

    private final float targetModuleSize;

    public CenterComparator(float targetModuleSize) {
        this.targetModuleSize = targetModuleSize;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
        // Entries with the higher count come first. Ties go to the entry whose estimated module size
        // is closest to targetModuleSize.
        if (center2.getCount() != center1.getCount()) {
            return center2.getCount() - center1.getCount();
        }
        float moduleSize1 = Math.abs(center2.getEstimatedModuleSize() - targetModuleSize);
        float moduleSize2 = Math.abs(center1.getEstimatedModuleSize() - targetModuleSize);
        if (moduleSize1 < moduleSize2) {
            return 1;
        } else if (moduleSize1 == moduleSize2) {
            return 0;
        } else {
            return -1;
        }
    }
}
