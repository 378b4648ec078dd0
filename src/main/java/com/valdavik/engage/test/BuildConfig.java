package com.valdavik.engage.test;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
