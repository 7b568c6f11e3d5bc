/*
 * Declares an empty class with no fields or methods.
 */
package com.dralero.print;

public class PrintFormatter {
}
