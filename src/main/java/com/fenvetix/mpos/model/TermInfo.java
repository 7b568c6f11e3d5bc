/*
 * An empty type: it declares no fields, constructors or methods.
 */
package com.fenvetix.mpos.model;

public class TermInfo {
}
