package com.selverel.libs.nativelink;

/**
 * Loads the app's native libraries.
 */
public class JNIHelper {

    private JNIHelper() {
    }

    /**
     * Loads lib{name}.so from java.library.path (on a device, the app's native library folder).
     * Loading a library that this class loader already loaded does nothing, so every class that
     * needs the library may call this from its static initialiser.
     *
     * @throws UnsatisfiedLinkError if the library cannot be found or loaded
     */
    public static void smartLoadLibrary(String name) {
        System.loadLibrary(name);
    }
}
