package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarVerifier {

    private URL jarUrl;
    private JarFile jarFile;
    private boolean jarFileAccessed;

    private static Debug debug;
    private static String className;
    private static final String[] messages;

    static {
	messages = new String[] {
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode("")
	};
	debug = Debug.getInstance(decode(""));
	className = decode("");
    }

    // Restores a string that was stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 80;
		    break;
		case 1:
		    key = 95;
		    break;
		case 2:
		    key = 96;
		    break;
		case 3:
		    key = 7;
		    break;
		default:
		    key = 22;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }

    JarVerifier(URL jarUrl) {
	if (debug != null) {
		debug.entry(16384L, className, messages[30], jarUrl);
		debug.exit(16384L, className, messages[29]);
	}
	    
	this.jarUrl = jarUrl;
    }

    /**
     * Verify the jar file and the jar files on its class path.
     *
     * @exception IOException when a jar file cannot be read 
     * @exception JarException when verification fails for the jar file or 
     *        any jar file on its class path
     */
    public void verify(X509Certificate[] trustedCerts) 
		throws JarException, IOException {
	if (debug != null) { debug.entry(16384L, className, messages[7], trustedCerts); }

	try {
	    verifyRecursive(jarUrl, null, trustedCerts);
	} catch (NoSuchProviderException e) {
	    if (debug != null) {
		debug.exception(16384L, className, messages[8], e);
	    }

	    throw new JarException(messages[4] + jarUrl.toString());

	} catch (CertificateException e) {
	    if (debug != null) {
		debug.exception(16384L, className, messages[5], e);
	    }

	    throw new JarException(messages[6] + jarUrl.toString());
	}

	if (debug != null) { debug.exit(16384L, className, messages[3]); }
    }

    public JarFile getJarFile() {
	if (debug != null) {
	    debug.entry(16384L, className, messages[56]);
	    debug.exit(16384L, className, messages[57], jarFile);
	}

	jarFileAccessed = true;
	return jarFile; 
    }

    private void verifyRecursive(URL jarUrl, Vector checkedUrls, 
			X509Certificate[] trustedCerts) 
	      throws NoSuchProviderException, CertificateException, IOException {

	String jarUrlStr = jarUrl.toString();
	if (debug != null) {
	    debug.entry(8192L, className, messages[25], checkedUrls, trustedCerts);
	}

	// Check if we have already visited this jar file
	if (checkedUrls == null || !checkedUrls.contains(jarUrlStr)) {

	    String classPath = verifyJarAndGetClassPath(jarUrl, trustedCerts);

	    if (checkedUrls != null) {
		checkedUrls.addElement(jarUrlStr);
	    }

	    if (classPath == null) {
		// Nothing in the class path, we are done
		if (debug != null) { debug.exit(8192L, className, messages[24]); }
		return;
	    }

	    if (checkedUrls == null) {
		checkedUrls = new Vector();
		checkedUrls.addElement(jarUrlStr);
	    }

	    // If we get here, then there is a class path
	    verifyClassPath(jarUrl, classPath, checkedUrls, trustedCerts);
	}
	
	if (debug != null) { debug.exit(8192L, className, messages[24]); }
    }

    private void verifyClassPath(URL jarUrl, String classPath, 
	      Vector checkedUrls, X509Certificate[] trustedCerts) 
	   throws NoSuchProviderException, CertificateException, IOException {

	if (debug != null) {
	    Object[] params = {jarUrl, classPath, checkedUrls, trustedCerts};
	    debug.entry(8192L, className, messages[46], params);
	}

	String[] classPathUrls = parseClassPath(classPath);

	try {
	    for(int i=0; i<classPathUrls.length; i++) {
		URL u = new URL(jarUrl, classPathUrls[i]);
		verifyRecursive(u, checkedUrls, trustedCerts);
	    }
	} catch (MalformedURLException e) {
	    if (debug != null) {
		debug.exception(8192L, className, messages[49], e);
	    }

	    throw new MalformedURLException(messages[45] + jarUrl.toString() + messages[47] + messages[48] + e);
	}

	if (debug != null) { debug.exit(8192L, className, messages[44]); }
    }

    private String verifyJarAndGetClassPath(URL checkUrl, X509Certificate[] trustedCerts) 
	throws NoSuchProviderException, CertificateException, IOException {

	Vector verifiedCertChains = new Vector(2);
	URL fixedUrl;

	if (debug != null) {
	    debug.entry(8192L, className, messages[20], checkUrl, trustedCerts);
	}

	if (checkUrl.getProtocol().equalsIgnoreCase(messages[9])) {
	    fixedUrl = checkUrl;
	} else {
	    fixedUrl = new URL(messages[10] + checkUrl.toString() + messages[12]);
	}

	JarFile jarFile;
	try {
	    jarFile = AccessController.doPrivileged(new JarFileOpenAction(this, fixedUrl)); 
	} catch (PrivilegedActionException e) {
	    if (debug != null) {
		debug.exception(8192L, className, messages[23], e);
	    }

	    throw new SecurityException(messages[17] + fixedUrl.toString() + e);
	}

	byte[] buffer = new byte[8192];
	int count;
	Vector entriesVec = new Vector();

	Enumeration entries = jarFile.entries();
	while (entries.hasMoreElements()) {
	    JarEntry entry = (JarEntry)entries.nextElement();
	    entriesVec.addElement(entry);

	    // Read each entry completely so that its signature is checked
	    // and its certificates become available
	    InputStream is = jarFile.getInputStream(entry);
	    // Read in the entry contents a buffer at a time
	    do {} while((count=is.read(buffer, 0, buffer.length)) != -1);
	    is.close();
	}

	if (checkUrl.equals(jarUrl)) {
	    this.jarFile = jarFile;
	}

	// ensure that this jar file has a manifest
	Manifest man = jarFile.getManifest();
	if (man == null) {
	    if (debug != null) {
		debug.text(8192L, className, messages[13], checkUrl.toString() + messages[21]);
	    }
	
	    throw new JarException(checkUrl.toString() + messages[22]);
	}

	// Check each signed entry that the certificates belong to the set of
	// certificates that we trust
	entries = entriesVec.elements();
	while (entries.hasMoreElements()) {
	    JarEntry entry = (JarEntry)entries.nextElement();

	    // ignore directories
	    if (entry.isDirectory()) {
		continue;
	    }

	    Certificate[] entryCerts = entry.getCertificates();

	    // if we have no certificates, then better be a signature file...
	    if (entryCerts == null || entryCerts.length == 0) {
		if (entry.getName().startsWith(messages[14])) {
		    continue;
		}
		if (debug != null) {
		    debug.text(8192L, className, messages[19], checkUrl.toString() + messages[18]);
		}

		throw new JarException(checkUrl.toString() + messages[11]);
	    }

	    // Check each certificate and get all the cert chains needed to
	    // sign this entry
	    int chainIndex = 0;
	    boolean trustedCert = false;
	    X509Certificate[] chain;
	    while ((chain = buildChain(entryCerts, chainIndex)) != null) {
		trustedCert = false;

		// We need only one trusted certificate per signed entry
		for (int i=0; i<chain.length; i++) {
		    if (verifiedCertChains.contains(chain[0])) {
			// this chain is verified and trusted...
			trustedCert = true;
			break;
		    }

		    if (isTrustedChain(chain, trustedCerts)) {
			trustedCert = true;
			verifiedCertChains.addElement(chain[0]);
			break;
		    }
		}
		chainIndex += chain.length;

		// If we hit a trusted chain, then move on to the next entry
		if (trustedCert) { break; }
	    }

	    // Make sure we found a trusted certificate
	    if (!trustedCert) {
		throw new JarException(checkUrl.toString() + messages[15] + messages[16]);
	    }
	    
	}

	Attributes attr = man.getMainAttributes();
	String classPath = attr.getValue(Attributes.Name.CLASS_PATH);

	return classPath;
    }

    private String[] parseClassPath(String classPath) throws JarException {

	if (debug != null) {
	    debug.entry(8192L, className, messages[42], classPath);
	}

	Vector classPathVec = new Vector();
	boolean endOfString = false;
	classPath = classPath.trim();
	int nextSeperator = classPath.indexOf(' ');
	String currentEntry = null;

	while (true) {
	    if (nextSeperator > 0) {
		currentEntry = classPath.substring(0, nextSeperator);

		// trim entry and reset for the next one
		classPath = classPath.substring(nextSeperator+1).trim();
		nextSeperator = classPath.indexOf(' ');
	    } else {
		currentEntry = classPath;
		endOfString = true;
	    }

	    // ensure we have a jar file
	    if (currentEntry.endsWith(messages[41])) {
		classPathVec.addElement(currentEntry);

	    } else {
		if (debug != null) {
		    debug.text(8192L, className, messages[38], messages[39]);
		}

		throw new JarException(messages[40]);
	    }

	    // finish if there is nothing left
	    if (endOfString) { break; }
	}

	String[] toReturn = new String[classPathVec.size()];
	classPathVec.copyInto(toReturn);

	if (debug != null) {
	    debug.exit(8192L, className, messages[43], toReturn);
	}

	return toReturn;
    }

    private boolean isTrustedChain(X509Certificate[] chain, X509Certificate[] trustedCerts) {

	if (debug != null) { debug.entry(8192L, className, messages[32], chain, trustedCerts); }

	// Even if the cert is trusted, check for critical extensions
	try {
	    // Check basic constraints extension
	    for (int i = 0; i<chain.length; i++) {
		checkCriticalExtensions(chain[i], i);
	    }

	    // Each certificate must be signed by the one that follows it
	    for (int i = 0; i<chain.length-1; i++) {
		chain[i].verify(chain[i+1].getPublicKey());
	    }
	} catch (Exception e) {
	    if (debug != null) {
		debug.exception(8192L, className, messages[31], e);
		debug.exit(8192L, className, messages[37], false);
	    }

	    return false;
	}

	X509Certificate checkCert = chain[chain.length-1];

	// First see if the last certificate of the chain is itself trusted
	for(int i=0; i<trustedCerts.length; i++) {
	    if (checkCert.getSubjectDN().equals(trustedCerts[i].getSubjectDN())) {
		// Make sure the trusted cert is exactly right
		if (checkCert.equals(trustedCerts[i])) {
		    if (debug != null) { debug.exit(8192L, className, messages[35], true); }
		    return true;
		}
	    }
	}

	for(int i=0; i<trustedCerts.length; i++) {
	    // If this is the certificate that issued this one, verify that
	    // it is correct...
	    if (checkCert.getIssuerDN().equals(trustedCerts[i].getSubjectDN())) {
		try {
		    checkCert.verify(trustedCerts[i].getPublicKey());
		    if (debug != null) { debug.exit(8192L, className, messages[33], true); }
		    return true;
		} catch (Exception e) {
		    // Problem with the signature, might actually be valid, but
		    // it's not signed by this issuer...

		    if (debug != null) {
			debug.exception(8192L, className, messages[36], e);
		    }
		}
	    }
	}

	if (debug != null) { debug.exit(8192L, className, messages[34], false); }
	return false;
    }

    private void checkCriticalExtensions(X509Certificate cert, int certIndex)
	    throws Exception {

	if (debug != null) {
	    debug.entry(8192L, className, messages[2], cert, new Integer(certIndex));
	}

	Set criticalExtensionOIDs = cert.getCriticalExtensionOIDs();

	// check for any critical extensions
	if ((criticalExtensionOIDs == null) || (criticalExtensionOIDs.size() == 0)) {
	    if (debug != null) { debug.exit(8192L, className, messages[0]); }
	    return;
	}

	// if we get past here then we have a critical extension

	checkBasicConstraints(cert, criticalExtensionOIDs, certIndex);

	if (debug != null) { debug.exit(8192L, className, messages[1]); }
	return;
    }

    private void checkBasicConstraints(X509Certificate cert,
								Set criticalExtensionOIDs, int certIndex)
	    throws Exception {

	if (debug != null) {
	    Object[] params = {cert, criticalExtensionOIDs, new Integer(certIndex)};
	    debug.entry(8192L, className, messages[54], params);
	}

	if ((criticalExtensionOIDs != null)
			&& !criticalExtensionOIDs.isEmpty()
			&& criticalExtensionOIDs.contains(messages[53])) {
	    int pathLen = cert.getBasicConstraints();

	    if (pathLen >= 0) {
		if (certIndex > 0) {
		    if ((certIndex - 1) > pathLen) {
			// Path length exceeded
			if (debug != null) {
			    debug.exit(8192L, className, messages[51], messages[50]);
			}

			throw new Exception(messages[52]);
		    }
		}
	    }
	}

	if (debug != null) { debug.exit(8192L, className, messages[55]); }
    }

    private X509Certificate[] buildChain(Certificate[] allEntryCerts, 
						int startIndex) {
	Vector certChain = new Vector(3);

	if (debug != null) {
	    debug.entry(8192L, className, messages[28], allEntryCerts, new Integer(startIndex));
	}

	// If there are no more chains to build...
	if (startIndex > (allEntryCerts.length - 1)) {
	    if (debug != null) { debug.exit(8192L, className, messages[26], null); }
	    return null;
	}

	// Else build the next chain
	int i;
	for(i=startIndex; i<allEntryCerts.length-1; i++) {
	    // Make sure the certificates are really an ordered sequence
	    // and build up a chain segment for each certificate
	    if (((X509Certificate)allEntryCerts[i+1]).getSubjectDN()
						.equals(((X509Certificate)allEntryCerts[i]).getIssuerDN())) {
		certChain.addElement(allEntryCerts[i]);
	    } else {
		// This chain is not in order, done
		break;
	    }
	}
	certChain.addElement(allEntryCerts[i]);

	X509Certificate[] chain = new X509Certificate[certChain.size()];
	certChain.copyInto(chain);

	if (debug != null) {
	    debug.exit(8192L, className, messages[27], chain);
	}

	return chain;
    }

    static Debug getDebug() {
	return debug;
    }

    static String getClassName() {
	return className;
    }
}
