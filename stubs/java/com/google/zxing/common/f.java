/*
 * Stand-in for com.google.zxing.common.f, a class of an obfuscated zxing build that no registry
 * serves: the comparison that com.google.zxing.qrcode.detector f and g implement to order finder
 * pattern centres. Only the member they implement.
 */
package com.google.zxing.common;

public interface f {

    int compare(Object center1, Object center2);
}
