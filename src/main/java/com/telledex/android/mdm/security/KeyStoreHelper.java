/*
 * Manages a client keystore (PKCS12) and a server truststore (BKS) as files in the app's private
 * storage, both saved with the same fixed password. delegateCertificates unpacks a zip: it writes
 * the server certificate through createTrustStore and the client bundle through createKeyStore,
 * and hands the server address to preferences. The read, existence and thumbprint methods then
 * open those same files by name, and both delete methods remove the two files together.
 */
package com.telledex.android.mdm.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.SharedCertificateHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreHelper {

    private static Logger logger = LoggerFactory.getLogger(KeyStoreHelper.class);

    /**
     * All file access goes through this wrapper, so file names resolve inside the app's private
     * files directory.
     */
    private ContextWrapper contextWrapper;


    /**
     * These names are used both as file names and as the keys for writing, reading, checking and
     * deleting the stores.
     */
    public static final String keyStoreName = "BARACLIENT";
    public static final String trustStoreName = "BARASERVER";
    /**
     * Used both to save the store files and to open the incoming PKCS12 bundle, so that bundle
     * must be protected with this same password.
     */
    private final String defaultPass = "<KEYSTORE_PASSWORD>";
    private Context context;


    public enum StoreType {
        KeyStore(0),
        TrustStore(1);

        private int storeType;

        StoreType(int storeType) {
            this.storeType = storeType;
        }
    }


    public KeyStoreHelper(Context context) {
        this.context = context;
        contextWrapper = new ContextWrapper(context);
    }


    /**
     * Drops all installed certificates from keyStore and truststore.
     * @return true if both are dropped
     */
    public boolean dropKeyAndTrustStore() {
        // Both files are always deleted; if either cannot be deleted, for example because it is
        // missing, false is returned.
        return contextWrapper.deleteFile(keyStoreName) & contextWrapper.deleteFile(trustStoreName);
    }

    /**
     * Creates a new TrustStore(CA) from given certificate in byte[] format.
     *
     * @param decodedBytes The DER or PEM bytes of the certificate
     *
     */
    public boolean createTrustStore(byte[] decodedBytes){

        logger.info("App is trying to create the Truststore (container for server-certificates)");

        boolean resultOk = false;
        try{

            InputStream caInput = new ByteArrayInputStream(decodedBytes);

            // Loading with a null stream starts an empty in-memory store, which then holds just
            // the one server certificate.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            trustStore.load(null, defaultPass.toCharArray());
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // generateCertificate reads a single certificate in DER or PEM form; any further
            // certificates in the bytes are not added.
            Certificate serverCertificate = certFactory.generateCertificate(caInput);

            // getCertificateHashFromKeystore looks up this same alias when hashing the truststore.
            trustStore.setCertificateEntry("TrustedServer", serverCertificate);
            // MODE_PRIVATE replaces any existing truststore file instead of appending to it.
            FileOutputStream fos = contextWrapper.openFileOutput(trustStoreName, Context.MODE_PRIVATE);
            trustStore.store(fos, defaultPass.toCharArray());
            fos.close();
            resultOk = true;
            logger.info("Truststore successfully created and filled.");

        } catch (KeyStoreException e){
            loggingTemplate("KeyStoreException", e);
        }catch (CertificateException e){
            loggingTemplate("CertificateException", e);
        }catch (FileNotFoundException e){
            loggingTemplate("FileNotFoundException", e);
        }catch (NoSuchAlgorithmException e){
            loggingTemplate("NoSuchAlgorithmException", e);
        }catch (IOException e){
            loggingTemplate("IOException", e);
        }catch (Exception e){
            loggingTemplate("Exception", e);
        }

        if(!resultOk){
            logger.error("Truststore creation failed!");
        }
        return resultOk;
    }

    /**
     * Creates a new Keystore(CA) from given (client-)certificate in byte[] format.
     */
    public boolean createKeyStore(byte[] decodedBytes){

        logger.info("App is trying to create the Keystore (container for client-certificates).");

        boolean resultOk = false;
        try{

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The bundle is parsed with defaultPass, so a bundle protected by any other password
            // fails here and the method returns false. Otherwise the parsed store is saved again
            // to keyStoreName, overwriting the old file.
            keyStore.load(new ByteArrayInputStream(decodedBytes), defaultPass.toCharArray());
            FileOutputStream fos = contextWrapper.openFileOutput(keyStoreName, Context.MODE_PRIVATE);
            keyStore.store(fos, defaultPass.toCharArray());
            fos.close();
            resultOk = true;
            logger.info("Keystore was successfully created and filled with client-certificates.");

        }catch (KeyStoreException e){
            loggingTemplate("KeyStoreException", e);
        }catch (CertificateException e){
            loggingTemplate("CertificateException", e);
        }catch (FileNotFoundException e){
            loggingTemplate("FileNotFoundException", e);
        }catch (NoSuchAlgorithmException e){
            loggingTemplate("NoSuchAlgorithmException", e);
        }catch (IOException e){
            loggingTemplate("IOException", e);
        }catch (Exception e){
            loggingTemplate("Exception", e);
        }

        if(!resultOk){
            logger.error("Keystore creation failed!");
        }
        return resultOk;
    }


    /**
     * Follows the same steps as createKeyStore but returns no result and has no catch-all, so
     * runtime exceptions propagate to the caller, while checked failures are only logged.
     */
    public void createKeyStorePkcs12(byte[] decodedBytes){
        logger.info("App is trying to create the Keystore (container for client-certificates).");

        try{

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(decodedBytes), defaultPass.toCharArray());
            FileOutputStream fos = contextWrapper.openFileOutput(keyStoreName, Context.MODE_PRIVATE);
            keyStore.store(fos, defaultPass.toCharArray());
            fos.close();
            logger.info("Keystore was successfully created and filled with client-certificates.");

        }catch (KeyStoreException e){
            loggingTemplate("KeyStoreException", e);
        }catch (CertificateException e){
            loggingTemplate("CertificateException", e);
        }catch (FileNotFoundException e){
            loggingTemplate("FileNotFoundException", e);
        }catch (NoSuchAlgorithmException e){
            loggingTemplate("NoSuchAlgorithmException", e);
        }catch (IOException e){
            loggingTemplate("IOException", e);
        }

    }



    /**
     * Receives an byte[] containing a .zip and will iterate through it to find: the two certificates and the server's address.
     */
    @TargetApi(19)
    public boolean delegateCertificates(byte[] zip){

        // Each flag can only turn true, so the method returns true only if all three named entries
        // were handled successfully at least once.
        boolean serverAddressWasConfigured = false;
        boolean resultTrust = false, resultKey = false;

        logger.info("Started keystore / truststore installation process...");

        // Android needs API 19 for try-with-resources, hence the TargetApi annotation.
        try(ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zip));) {

            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                try(ByteArrayOutputStream entryContent = new ByteArrayOutputStream();) {
                    // Each entry is read to its end in 8196-byte chunks; read returns -1 at the
                    // end of the current entry, not at the end of the whole archive.
                    byte[] temp = new byte[8196];
                    int cnt;
                    while ((cnt = zipInputStream.read(temp)) != -1) {
                        entryContent.write(temp, 0, cnt);
                    }
                    // Entry names are compared exactly, so a file inside a folder of the zip or
                    // with different case is skipped like any other unknown entry.
                    if (zipEntry.getName().equals("serverCert.cer")) {
                        if (createTrustStore(entryContent.toByteArray()))
                            resultTrust = true;
                    } else if (zipEntry.getName().equals("baraClientStore.pfx")) {
                        if (createKeyStore(entryContent.toByteArray()))
                            resultKey = true;
                    } else if (zipEntry.getName().equals("serverAddress.txt")) {
                        // The address text is decoded as UTF-8 and handed to ConfigureServerUrl;
                        // if that returns false, the flag stays unset.
                        String hostUrlPort = entryContent.toString("UTF-8");
                        if(PreferenceEdit.getInstance(context).ConfigureServerUrl(hostUrlPort))
                        {
                            serverAddressWasConfigured = true;
                        }
                        else
                        {
                            logger.error("Configuration of communication server or port failed");
                        }
                    }
                }

            }
            zipInputStream.close();

        } catch (IOException e){
            // An I/O or parsing error stops the loop. Stores already written from earlier entries
            // stay on disk while false is returned.
            loggingTemplate("IOException", e);
        }catch (Exception e){
            loggingTemplate("Exception", e);
        }


        return resultTrust && resultKey && serverAddressWasConfigured;
    }


    /**
     * Package-private, so only classes in this package can read the store password.
     */
    String getDefaultPass() {
        return defaultPass;
    }

    /**
     * Logs the exception kind and then its full stack trace; every failure path in the three
     * create methods goes through here.
     */
    private void loggingTemplate(String ExceptionName, Exception ex){
        logger.error("An "+ ExceptionName + " occurred. Exception follows.");
        logger.error(HelperUtils.getStackTraceAsString(ex));
    }

    /**
     * Returns an open stream that the caller must close, or null when the file is missing or
     * cannot be opened; getCertificateHash relies on that null.
     */
    public InputStream readTrustStore() {
        try {
            return contextWrapper.openFileInput(trustStoreName);
        } catch (FileNotFoundException fnfe) {
            logger.error("Unable to load TrustStore. Exception follows.");
            logger.error(HelperUtils.getStackTraceAsString(fnfe));
        } catch (Exception ex) {
          loggingTemplate("Exception", ex);
        }
        return null;
    }

    public InputStream readKeyStore() {
        try {
            return contextWrapper.openFileInput(keyStoreName);

        } catch (FileNotFoundException fnfe) {
            logger.error("Unable to load KeyStore. Exception follows.");
            logger.error(HelperUtils.getStackTraceAsString(fnfe));

        } catch (Exception ex) {
         loggingTemplate("Exception", ex);
        }
        return null;
    }


    /**
     * Removes the existing certificates from the Keystore Truststore container.
     * @return True if successful
     */
    public boolean deleteCertficates() {
        // Works like dropKeyAndTrustStore: the non-short-circuit & runs both deletes, and false
        // means at least one file could not be deleted.
        return contextWrapper.deleteFile(keyStoreName) & contextWrapper.deleteFile(trustStoreName);
    }

    /***
     * Checks for the existence of a locally stored keystore
     * @return true if a keystore exists
     */
    public boolean keyStoreExists() {
        // Scans the private files directory for the exact name. A zero-length file counts as
        // absent, so an empty store is reported as missing.
        File dir = contextWrapper.getFilesDir();
        String[] childs = dir.list();

        for(String child : childs) {
            if (child.equals(keyStoreName)) {
                File f = new File(dir.getPath() + File.separator + child);
                if(f.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /***
     * Checks for the existence of a locally stored truststore
     * @return true if a truststore exists
     */
    public boolean trustStoreExists() {
        // Same check as keyStoreExists, applied to the truststore file.
        File dir = contextWrapper.getFilesDir();
        String[] childs = dir.list();

        for(String child : childs) {
            if (child.equals(trustStoreName)) {
                File f = new File(dir.getPath() + File.separator + child);
                if(f.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calculate the Thumbprint of the specified Store Type locally stored certificate in its truststore
     * @return Returns the Thumbprint of the certificate
     */
    @TargetApi(19)
    public String getCertificateHash(StoreType storeType) {

        // The store type picks both the file and the format: PKCS12 for the client keystore and
        // BKS for the truststore, matching how each was written.
        if(storeType == StoreType.KeyStore)
        {
            // try-with-resources accepts a null stream from readKeyStore; the null check below
            // then skips hashing and null is returned.
            try (InputStream in = readKeyStore()) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");

                if ((in != null) && (keyStore != null)) {

                    return getCertificateHashFromKeystore(storeType, keyStore, in);
                }
            } catch (Exception ex) {
                logger.error("An exception occurred opening the android keystore.", ex);
            }
        }
        else if (storeType == StoreType.TrustStore)
        {
            //Read server certificate from trust store
            try (InputStream in = readTrustStore()) {
                KeyStore keyStore = KeyStore.getInstance("BKS");

                if ((in != null) && (keyStore != null)) {

                    return getCertificateHashFromKeystore(storeType, keyStore, in);

                }
            } catch (Exception ex) {
                logger.error("An exception occurred opening the android trust store.", ex);
            }
        }

        // Null here means there was no store file, no certificate, an error or a null storeType.
        return null;
    }

    @Nullable
    private String getCertificateHashFromKeystore(StoreType storeType, KeyStore keystore, InputStream stream) {
        try {
            // Loading reads the stream with the shared password; a wrong password or format is
            // caught below and yields null.
            keystore.load(stream, defaultPass.toCharArray());

            if (storeType == StoreType.KeyStore)
            {

                // For the client keystore only the first alias is hashed, so with several entries
                // the result depends on the enumeration order.
                Enumeration<String> aliases = keystore.aliases();
                if (aliases.hasMoreElements()) {

                    X509Certificate cert = ((X509Certificate) keystore.getCertificate(aliases.nextElement()));

                    if (cert == null)
                        return null;

                    return SharedCertificateHelper.getThumbPrint(cert);

                }
            }
            else if (storeType == StoreType.TrustStore)
            {
                // The truststore is read by the fixed alias written in createTrustStore; a failed
                // cast for a non-X.509 entry is caught below and yields null.
                X509Certificate cert = ((X509Certificate) keystore.getCertificate("TrustedServer"));

                if (cert == null)
                    return null;

                return SharedCertificateHelper.getThumbPrint(cert);
            }

            return null;

        } catch (Exception ex) {
            logger.error("An exception occurred while reading the certificate from the local certificate store.", ex);
            return null;
        }
    }
}
