package com.google.zxing.qrcode.detector;

public final class h {

    private final d bottomLeft;
    private final d topLeft;
    private final d topRight;

    /**
     * Needs at least three entries, in the order bottom-left, top-left, top-right. Only the
     * elements are kept, not the array.
     */
    public h(d[] patternCenters) {
        this.bottomLeft = patternCenters[0];
        this.topLeft = patternCenters[1];
        this.topRight = patternCenters[2];
    }

    public d getBottomLeft() {
        return bottomLeft;
    }

    public d getTopLeft() {
        return topLeft;
    }

    public d getTopRight() {
        return topRight;
    }

}
