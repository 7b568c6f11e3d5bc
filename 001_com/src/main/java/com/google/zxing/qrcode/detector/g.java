package com.google.zxing.qrcode.detector;

class g implements com.google.zxing.common.f {

    private final float targetModuleSize;

    public g(float targetModuleSize) {
        this.targetModuleSize = targetModuleSize;
    }

    @Override
    public int compare(Object center1, Object center2) {
        // diffOne belongs to center2, so the entry further from targetModuleSize sorts first.
        // Equal distances compare as 0.
        float diffOne = Math.abs(((d) center2).getEstimatedModuleSize() - targetModuleSize);
        float diffTwo = Math.abs(((d) center1).getEstimatedModuleSize() - targetModuleSize);
        if (diffOne < diffTwo) {
            return -1;
        } else if (diffOne == diffTwo) {
            return 0;
        } else {
            return 1;
        }
    }
}
