package com.fenvetix.mpos.sdk.transaction;

/**
 * An older name of MposAuthConfig.
 */
public class a extends MposAuthConfig {
}
