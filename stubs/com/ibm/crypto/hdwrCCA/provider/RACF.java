/*
 * Stand-in for the RACF key-ring service. A key ring is the folder
 * <hdwrCCA.racf>/<USER>/<ring>/ (the system property hdwrCCA.racf defaults
 * to "racf"). Each certificate file <alias>.cer (DER) in it is an entry named
 * by its alias. A PKCS#8 file <alias>.p8 beside it makes it a personal entry
 * with that clear key, a key-token file <alias>.tok a personal entry with that
 * hardware key; without either it is a CA entry. The application ID is not
 * checked.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

final class RACF {

    private final Hashtable<String, RACFObject> records = new Hashtable<String, RACFObject>();
    private boolean debug;

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    // Reads the ring; returns 0, or 8 when the ring is not there.
    int getRecords(String user, String applid, String ring) throws IOException {
        File folder = new File(new File(System.getProperty("hdwrCCA.racf", "racf"), user), ring);
        File[] files = folder.listFiles();
        if (files == null) {
            return 8;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".cer")) {
                continue;
            }
            String alias = name.substring(0, name.length() - 4);
            File clearKey = new File(folder, alias + ".p8");
            File tokenKey = new File(folder, alias + ".tok");
            int keyType = clearKey.isFile() ? 1 : tokenKey.isFile() ? 2 : 0;
            byte[] key = keyType == 0 ? null : read(keyType == 1 ? clearKey : tokenKey);
            records.put(alias, new RACFObject(read(file), keyType == 0 ? 2 : 8, keyType, key, user));
            if (debug) {
                System.err.println("RACF: " + folder + ": " + alias + (keyType == 0 ? " CA" : " personal"));
            }
        }
        return 0;
    }

    Hashtable<String, RACFObject> getRACFHashtable() {
        return records;
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
