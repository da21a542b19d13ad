package io.mpos.java;

public final class BuildConfig {
    public static final String VERSION = "2.25.2";
    public static final String NAME = "io.mpos.java";
    public static final int VERSION_NUMBER = 22502;

    public static final boolean IS_DEBUG = Boolean.parseBoolean(null);

    private BuildConfig() {

    }
}
