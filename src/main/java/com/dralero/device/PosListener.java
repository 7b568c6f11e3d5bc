/*
 * Callback interface through which PosController reports results: status codes for swipe, PIN and
 * chip-card steps, timeouts, parsed card and PIN data, chip results and firmware progress.
 */
package com.dralero.device;

/**
 * 这个类的作用是传递flag返回的状态
 */
public interface PosListener{

    void onCardSwipeDetected(int resultCode);

    void onPinEnterDetected(int resultCode);

    void onTimeout(int type);

    void onSwipeCompletedWithAll(String cardNo,String cardExpiredDate,String secondByte ,
                                 String serviceCode, byte[] cardHolderName, byte[] checkValue,byte[] KSN);

    void onInputPinCompleted(byte[] pinBlock);

    void onPbocDetected(final int resultCode);

    void onStartPbocReslut(byte[] result, String chipInStatus, byte[] KSN);

    void onSecondPbocReslut(byte[] result);

    void onUpdateResult(int progress, boolean hasProgress);
}
