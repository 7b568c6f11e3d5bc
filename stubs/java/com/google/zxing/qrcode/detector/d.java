/*
 * Stand-in for com.google.zxing.qrcode.detector.d, a class of an obfuscated zxing build that no
 * registry serves: a finder pattern centre, with how often it was found (a()) and its estimated
 * module size, the members that com.google.zxing.qrcode.detector f, g and h call.
 */
package com.google.zxing.qrcode.detector;

public final class d {

    private final float estimatedModuleSize;
    private final int count;

    public d(float estimatedModuleSize, int count) {
        this.estimatedModuleSize = estimatedModuleSize;
        this.count = count;
    }

    int a() {
        return count;
    }

    public float getEstimatedModuleSize() {
        return estimatedModuleSize;
    }
}
