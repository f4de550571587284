/*
 * Turns on the provider's debug trace and captures System.err while opening a RACF stream that is
 * expected to fail. It then checks that the trace names the key ring but contains neither the
 * second argument nor the password characters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class RACFInputStreamTest {

    @Test
    public void keepsThePasswordsOutOfTheTrace() throws Exception {
        PrintStream err = System.err;
        // setProperty returns the old value, so the finally block can restore exactly what was
        // there or clear the property.
        String debug = System.setProperty("hdwrCCA.debug", "true");
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setErr(new PrintStream(trace, true, "UTF-8"));
        try {
            assertThrows(IOException.class,
                () -> new RACFInputStream("ALICE/RING", "open-sesame", "keep-it".toCharArray()));
        } finally {
            System.setErr(err);
            if (debug == null) {
                System.clearProperty("hdwrCCA.debug");
            } else {
                System.setProperty("hdwrCCA.debug", debug);
            }
        }
        String text = trace.toString("UTF-8");
        assertTrue(text, text.contains("ALICE/RING"));
        assertFalse(text, text.contains("open-sesame"));
        // "k, e, e, p" is how Arrays.toString prints the start of the char array, so this catches
        // the password written out in that form.
        assertFalse(text, text.contains("k, e, e, p"));
    }
}
