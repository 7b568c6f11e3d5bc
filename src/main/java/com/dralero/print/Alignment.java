/*
 * Three horizontal alignments; the encoders keep left alignment when given null.
 */
package com.dralero.print;

/**
 * 居中，左对齐，右对齐
 *
 */

public enum Alignment {
    CENTER, LEFT, RIGHT
}
