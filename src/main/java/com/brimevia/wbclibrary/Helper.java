package com.brimevia.wbclibrary;

public class Helper {

    /** Key of the package name in an app status entry. */
    public static final String BUNDLE_PACKAGE_NAME = "package_name";
}
