package br.com.torsabex.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.torsabex.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direto";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";

    public static final boolean SELF_UPDATE = true;
}
