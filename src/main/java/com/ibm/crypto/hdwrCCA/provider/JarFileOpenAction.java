/*
 * Opens the JarFile behind a jar: URL as a privileged action, tracing the URL first when
 * JarVerifier has a Debug.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * Opens, for a JarVerifier, the jar named by a jar: URL.
 */
final class JarFileOpenAction implements PrivilegedExceptionAction<JarFile> {

    private final URL url;

    JarFileOpenAction(JarVerifier verifier, URL url) {
        this.url = url;
    }

    @Override
    public JarFile run() throws IOException {
        // Tracing happens only when a Debug is present.
        Debug debug = JarVerifier.getDebug();
        if (debug != null) {
            debug.text(8192L, JarVerifier.getClassName(), "run", url.toString());
        }
        // The cast holds only for jar: URLs; other schemes give a ClassCastException.
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        // With caching off, the caller gets its own JarFile rather than one shared through the URL
        // cache.
        connection.setUseCaches(false);
        return connection.getJarFile();
    }
}
