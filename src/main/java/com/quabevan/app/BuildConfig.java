package com.quabevan.app;

/** The build's constants; this build is the "meatstick" flavour. */
public final class BuildConfig {
    public static final String FLAVOR = "meatstick";
}
