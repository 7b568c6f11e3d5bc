/*
 * Four text sizes; encodeStyled keeps the normal size when given null.
 */
package com.dralero.print;

public enum FontSize {
    HEIGHT_DOUBLE, HEIGHT_WIDTH_DOUBLE, WIDTH_DOUBLE, NORMAL
}
