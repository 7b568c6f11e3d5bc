package com.fenvetix.mpos.sdk.transaction;

/**
 * The name the app gives MposAuthConfig.
 */
public class InitParam extends MposAuthConfig {
}
