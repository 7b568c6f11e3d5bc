package com.google.zxing.qrcode.detector;

class f implements com.google.zxing.common.f {

    private final float targetModuleSize;

    public f(float targetModuleSize) {
        this.targetModuleSize = targetModuleSize;
    }

    @Override
    public int compare(Object center1, Object center2) {
        // Entries with the higher a() come first. Ties go to the entry whose estimated module size
        // is closest to targetModuleSize.
        if (((d) center2).a() != ((d) center1).a()) {
            return ((d) center2).a() - ((d) center1).a();
        }
        float moduleSize1 = Math.abs(((d) center2).getEstimatedModuleSize() - targetModuleSize);
        float moduleSize2 = Math.abs(((d) center1).getEstimatedModuleSize() - targetModuleSize);
        if (moduleSize1 < moduleSize2) {
            return 1;
        } else if (moduleSize1 == moduleSize2) {
            return 0;
        } else {
            return -1;
        }
    }
}
