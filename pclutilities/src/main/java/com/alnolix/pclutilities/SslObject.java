package com.alnolix.pclutilities;

import java.io.Serializable;

/**
 * Where a keystore or truststore lies and its password: either a file path, or a file of another
 * package's private storage.
 */
public class SslObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mPath;
    private String mPackage;
    private String mName;
    private String mPassword;

    /**
     * The path form leaves package and name null, and the package form leaves path null, so
     * callers tell the two apart by which getters are non-null.
     */
    public SslObject(String path, String password) {
        mPath = path;
        mPassword = password;
    }

    public SslObject(String packageName, String name, String password) {
        mPackage = packageName;
        mName = name;
        mPassword = password;
    }

    public String getPath() {
        return mPath;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }
}
