/*
 * Turns a string into printer bytes: plain, styled with font, alignment and size, or aligned only.
 */
package com.dralero.print;

public interface CommandEncoder {
    public byte[] encodePlain(String text);
    public byte[] encodeStyled(String text, boolean isFixedWidth, Alignment alignment, FontSize fontSize);
    public byte[] encodeAligned(String text, Alignment alignment);
}
