package com.alneza.blen.stubs.lock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the phone's app process working directory, "/". The DFU library names each zip
 * entry by its canonical path against the working directory, minus the leading "/", which is the
 * entry's own name only in a process running in "/", as every Android app process does; the JVM
 * hosting Robolectric runs in the project folder.
 */
@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        return new File("/", filename).getCanonicalPath().substring(1);
    }
}
