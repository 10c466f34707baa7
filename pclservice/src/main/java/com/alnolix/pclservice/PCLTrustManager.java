package com.alnolix.pclservice;

import com.alnolix.pclservice.PclService.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * PCL TRUST MANAGER class
 */
class PCLTrustManager implements X509TrustManager {
    /**
     * Debug tag for log messages
     */
    static final String TAG = "PCLSERVICELIB_2.20.00";
    /**
     * The truststore to use
     */
    private KeyStore trustStore;


    /**
     * PCL Trust Manager Constructor
     *
     * @param is The stream of root CA certificates to trust
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public PCLTrustManager(final InputStream is) throws CertificateException, KeyStoreException, IOException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // Starts from an empty keystore of the platform default type; load(null) is required
        // before any entry can be set.
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Every certificate in the stream is read, so one stream may carry several root CAs.
        Collection cc = cf.generateCertificates(is);

        for (Object cert : cc) {
            try {
                X509Certificate c = (X509Certificate) cert;
                // Expired or not yet valid certificates throw here and are skipped by the catch
                // below rather than aborting construction.
                c.checkValidity();

                X500Principal sp = c.getSubjectX500Principal();
                X500Principal ip = c.getIssuerX500Principal();
                if (sp != null && ip != null) {
                    String spname = sp.getName();
                    String ipname = ip.getName();
                    // Only certificates with a non-empty subject and issuer name are kept; others
                    // are dropped silently, without a log line.
                    if (spname != null && ipname != null && !spname.isEmpty() && !ipname.isEmpty()) {
                        // The alias is the decimal serial number, so two certificates with the
                        // same serial overwrite each other and only the last one stays.
                        String name = c.getSerialNumber().toString();
                        PclLog.d(TAG, "Add to truststore: " + name);
                        trustStore.setCertificateEntry(name, c);
                    }
                }
            } catch (KeyStoreException | CertificateNotYetValidException | CertificateExpiredException e) {
                // Ignore invalid or ill formed certificate
                PclLog.w(TAG, e.getMessage());
            }
        }

        // Construction fails unless at least one certificate survived filtering, so the trust
        // manager always has a non-empty truststore.
        if (trustStore.size() == 0) {
            throw new CertificateException("No valid Root CA found");
        }
    }

    /**
     * Return an array of certificate authority certificates which are trusted for authenticating peers.
     *
     * @return an array of certificate authority certificates
     */
    public X509Certificate[] getAcceptedIssuers() {
        PclLog.d(TAG, "getAcceptedIssuers");

        ArrayList<X509Certificate> cs = new ArrayList<X509Certificate>();

        try {
            Enumeration<String> aliases = trustStore.aliases();

            while (aliases.hasMoreElements()) {
                // Only certificate entries are ever stored, so the cast holds for every alias.
                cs.add((X509Certificate) trustStore.getCertificate(aliases.nextElement()));
            }
        } catch (KeyStoreException | NoSuchElementException e) {
            // On error the certificates collected so far are still returned, possibly an empty
            // array.
            PclLog.d(TAG, e);
        }

        return cs.toArray(new X509Certificate[0]);
    }

    /**
     * Method validation method when the client is trusted
     *
     * @param certs The certificates used for identification of the host and for cryptographic purpose
     * @param param The key exchange algorithm, such as RSA, DH_anon, and EC
     * @throws java.security.cert.CertificateException
     */
    public void checkClientTrusted(final X509Certificate[] certs, final String param) throws CertificateException {
        PclLog.d(TAG, "checkClientTrusted");
        CertPathValidator certPathValidator = null;
        CertPath certPath = null;
        PKIXParameters params = null;

        try {

            certPathValidator = CertPathValidator.getInstance("PKIX");
            CertificateFactory fact = CertificateFactory.getInstance("X509");
            // The chain is validated in the order given, end-entity first, against the truststore
            // anchors.
            certPath = fact.generateCertPath(Arrays.asList(certs));
            params = new PKIXParameters(trustStore);
            // Revocation checking is off, so no CRL or OCSP lookup happens during validation.
            params.setRevocationEnabled(false);
        } catch (KeyStoreException e) {
            PclLog.e(TAG, e);
            throw new CertificateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            PclLog.e(TAG, e);
            throw new CertificateException(e);
        } catch (NoSuchAlgorithmException e) {
            PclLog.e(TAG, e);
            throw new CertificateException(e);
        }

        try {
            certPathValidator.validate(certPath, params);
        } catch (CertPathValidatorException e) {
            PclLog.e(TAG, e);
            throw new CertificateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            PclLog.e(TAG, e);
            throw new CertificateException(e);
        }

    }

    /**
     * Method validation method when the server is trusted
     * <p>
     * Checks the validity of the server certificate and its chain against the truststore.
     * <p>
     * Only the following "authType" values are accepted: ECDHE_RSA, ECDHE_ECDSA, RSA and ECDSA.
     * </p>
     *
     * @param certs The certificates used for identification of the host and for cryptographic purpose
     * @param param The key exchange algorithm, such as RSA, DH_anon, and EC
     * @throws java.security.cert.CertificateException
     */
    public void checkServerTrusted(final X509Certificate[] certs, final String param) throws CertificateException {
        PclLog.d(TAG, "checkServerTrusted");

        // An empty or null chain is rejected with an unchecked exception, not a
        // CertificateException.
        if (certs == null || certs.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
        }
        if (param == null || param.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
        }
        // Any key exchange type other than these four, compared case-insensitively, is refused
        // before the chain is examined.
        if (!(param.equalsIgnoreCase("ECDHE_RSA") || param.equalsIgnoreCase("ECDHE_ECDSA") ||
                param.equalsIgnoreCase("RSA") || param.equalsIgnoreCase("ECDSA"))) {
            throw new CertificateException("Certificate is not trust");
        }

        try {
            // Only the leaf is checked against the current date here; the PKIX validation below
            // also checks the dates of the path.
            certs[0].checkValidity();
            // validate the chain up to one of the trusted root CAs
            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            CertPath certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(certs));
            PKIXParameters params = new PKIXParameters(trustStore);
            params.setRevocationEnabled(false);
            certPathValidator.validate(certPath, params);
        } catch (Exception e) {
            PclLog.e(TAG, e);
            // Every failure, including algorithm lookup errors, is reported as the same
            // CertificateException, with the cause only in the log.
            throw new CertificateException("Certificate is not valid or trusted");
        }
    }
}
