/*
 * Supplies the crypto and keystore steps for exchanging data with the Samsung extension: it checks
 * a caller's signing certificate by SHA-1 thumbprint, keeps keystores in app-private files and
 * encrypts outgoing message payloads. In the main path, addEncryptedDataToMessage loads the stored
 * public keystore, takes its RSA key, makes a fresh 256-bit AES key, encrypts the serialized
 * msg.obj with AES and wraps the AES key with RSA. Every keystore access shares the two alias
 * constants and one fixed password, so saved files and entries can be read back only through these
 * same names.
 */
package com.telledex.android.sharedlib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.telledex.android.sharedlib.exceptions.CertificateNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("deprecation")
public class SharedCertificateHelper
{

	private static final String TAG = SharedCertificateHelper.class.getName();
	/**
	 * Used both as the file name of the stored public keystore and as the alias of the certificate
	 * entry in every keystore this class builds or reads.
	 */
	private static final String samsungPublicKeyStore = "telledexSamsungPublicCert";
	private static final String samsungPrivateKeyStore = "telledexSamsungPrivateCert";
	/**
	 * Shared by file loading, file saving and the private-key entry; changing it makes keystore
	 * files saved earlier unreadable.
	 */
	private static final String defaultPass = "CT3KWSVovlMi76jU4T8IcOo6"; 
	
	/**
	 * Returns true only when a package owned by callingUid is named exactly packagehash and one of
	 * its signing certificates has a thumbprint whose upper-cased hex equals thumbprint. The
	 * expected thumbprint must therefore be upper case: "AB12..." can match, but "ab12..." never
	 * does. Any exception ends the whole check with false, without looking at the remaining
	 * packages.
	 */
	public static boolean ValidateApp(int callingUid, PackageManager pkgManager, String packagehash, String thumbprint)
	{
		for (String pkgName : pkgManager.getPackagesForUid(callingUid))
		{
			if (pkgName.equals(packagehash))
			{
				try
				{
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

					for (Signature signature : pkgInfo.signatures) {
						InputStream inStream = new ByteArrayInputStream(signature.toByteArray());
						X509Certificate cert = (X509Certificate) certFactory.generateCertificate(inStream);
						inStream.close();

						// When hashing fails, getThumbPrint yields null, the toUpperCase call
						// throws, and the catch turns that into false.
						String print = getThumbPrint(cert);
						if(print.toUpperCase().equals(thumbprint))
						{
							Log.d(TAG, "Certificate validated");
							return true;
						}
					}
				} catch (Exception e)
				{
					return false;
				}
			}
		}

		Log.d(TAG, "Certificate could not be validated! Cancelling");
		return false;
	}

	/**
	 * Returns null rather than throwing when the bytes cannot be parsed as a certificate, so
	 * callers must check for null.
	 */
	public static X509Certificate getX509CertificateFromByteArray(byte[] certificate)
	{
		X509Certificate certificate509 = null;
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate509 = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificate));
		}
		catch (CertificateException e)
		{
			Log.e(TAG, "error while creating X509 certificate from byte[]", e);
		}

		return certificate509;
	}

	/**
	 * Opens the bytes as a PKCS#12 store with pass and returns only the certificate under the
	 * first alias. A wrong password, bad data or an empty store (nextElement throws) all log and
	 * return null.
	 */
	public static X509Certificate getX509IdentityFromByteArray(byte[] certificate, String pass)
	{
		X509Certificate certificate509 = null;

		InputStream is = null;
		try
		{
			is = new ByteArrayInputStream(certificate);
			KeyStore keystore = KeyStore.getInstance("pkcs12");
			keystore.load(is, pass.toCharArray());
			Enumeration<String> es = keystore.aliases();
			String alias = es.nextElement();
			certificate509 = (X509Certificate) keystore.getCertificate(alias);
		}
		catch (Exception e)
		{
			Log.i(TAG, "Get certificate from keystore exception: " + e.getMessage());
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					//ignored
				}
			}
		}
		return certificate509;
	}

	/**
	 * Hashes the certificate's DER encoding with SHA-1, giving 40 lowercase hex characters, or
	 * null on any exception.
	 */
	public static String getThumbPrint(X509Certificate cert)
	{
		try
		{
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");

			md.update(cert.getEncoded());
			return hexify(md.digest());
		} 
		catch (Exception e)
		{
			return null;
		}
	}

	public static String hexify (byte bytes[])
	{
		char[] hexDigits = {'0','1','2','3','4','5', '6', '7','8','9','a','b','c','d','e','f'}; 

		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i)
		{ 
			// Each byte becomes two characters, high nibble first. Masking with 0xf0 before the
			// shift keeps the index between 0 and 15. For example, byte -1 (0xff) gives indexes 15
			// and 15, which is "ff", while shifting the signed value alone would give a negative
			// index.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]); 
			buf.append(hexDigits[bytes[i] & 0x0f]); 
		}

		return buf.toString();
	}   

	public static KeyStore loadSamsungPublicKeyStoreFromDevice(Context context)
			throws Exception
	{
		return loadKeyStoreFromDevice(samsungPublicKeyStore, defaultPass, context);
	}

	/**
	 * Reads a keystore of the platform default type from the app's private files directory and
	 * throws if the file is missing or the password does not match. The finally block closes the
	 * stream even when load fails.
	 */
	public static KeyStore loadKeyStoreFromDevice(String filename, String password, Context context)
			throws Exception
			{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		ContextWrapper cw = new ContextWrapper(context);
		InputStream fis = cw.openFileInput(filename);
		try
		{
			keyStore.load(fis, password.toCharArray());
		}
		finally
		{
			fis.close();
		}
		return keyStore;
			}

	public static void saveKeyStoreToDevice(String filename, KeyStore keyStore, Context context)
			throws Exception
	{
		ContextWrapper cw = new ContextWrapper(context);
		// MODE_PRIVATE overwrites any existing file of that name. The store is always written with
		// the shared password, so it must be loaded with that same password.
		FileOutputStream fos = cw.openFileOutput(filename, Context.MODE_PRIVATE);
		keyStore.store(fos, defaultPass.toCharArray());

		fos.close();
	}

	/**
	 * Expects a key entry under the private alias, protected by the shared password, as
	 * createKeyStore writes it; KeyStore.getKey gives null when the alias is absent.
	 */
	public static PrivateKey getPrivateKeyFromKeyStore( KeyStore keyStore)
			throws Exception
	{
		return (PrivateKey) keyStore.getKey(samsungPrivateKeyStore, defaultPass.toCharArray());
	}

	/**
	 * getCertificate returns null for a missing alias, so a keystore without the public entry
	 * makes the next line throw NullPointerException.
	 */
	public static PublicKey getPublicKeyFromKeyStore( KeyStore keyStore )
			throws Exception
	{
		Certificate cert = keyStore.getCertificate(samsungPublicKeyStore);
		return cert.getPublicKey();
	}

	/**
	 * get the Samsung public key from the device certificate store
	 * @param context the context
	 * @return the public key for Samsung
	 * @throws Exception in case something went wrong
	 */
	public static PublicKey getPublicKeyFromDevice( Context context )
			throws Exception
	{
		return getPublicKeyFromKeyStore( loadSamsungPublicKeyStoreFromDevice(context));
	}

	private static KeyPair createRandomKeyPair()
			throws Exception
	{
		KeyPairGenerator keyFactory = KeyPairGenerator.getInstance("RSA");
		keyFactory.initialize(2048);

		return keyFactory.genKeyPair();

	}

	public static byte[] generateRandomAESKey()
			throws Exception
	{
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		// A 256-bit key is returned as 32 raw bytes, the form encryptAES and decryptAES take.
		keyGenerator.init(256, SecureRandom.getInstance("SHA1PRNG"));
		SecretKey key = keyGenerator.generateKey();
		return key.getEncoded();
	}

	public static byte[] encryptAES( byte[] key, byte[] testData)
			throws Exception
	{
		SecretKeySpec aeskey = new SecretKeySpec( key, "AES");
		// The bare "AES" name resolves to the provider's default transformation, so encryptAES and
		// decryptAES must keep the same string for their output to round-trip.
		Cipher cipher = Cipher.getInstance( "AES" );
		cipher.init(Cipher.ENCRYPT_MODE, aeskey );
		return cipher.doFinal(testData);
	}

	public static byte[] decryptAES( byte[] key, byte[] testData)
			throws Exception
	{
		SecretKeySpec aeskey = new SecretKeySpec( key, "AES");
		Cipher cipher = Cipher.getInstance( "AES" );
		cipher.init(Cipher.DECRYPT_MODE, aeskey );
		return cipher.doFinal(testData);
	}

	/**
	 * Builds a fresh in-memory keystore holding only the certificate from the public alias, which
	 * leaves the private key out; nothing is saved to a file here.
	 */
	public static KeyStore loadPublicKeyStoreFromPrivate( KeyStore keyStore )
			throws Exception
	{
		KeyStore publicKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		publicKeyStore.load(null, null);

		X509Certificate rootcert = (X509Certificate) keyStore.getCertificate(samsungPublicKeyStore);
		Certificate[] chain = {rootcert};
		publicKeyStore.setCertificateEntry(samsungPublicKeyStore, chain[0]);

		return publicKeyStore;
	}

	/**
	 * Stores the private key with a one-certificate chain and the same certificate as a separate
	 * entry under the two aliases. This is the layout that getPrivateKeyFromKeyStore,
	 * getPublicKeyFromKeyStore and loadPublicKeyStoreFromPrivate read.
	 */
	private static KeyStore createKeyStore( KeyPair pair, X509Certificate certificate )
			throws Exception
	{

		//create keystore
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		keystore.load(null, null);

		//private key of keystore
		Certificate[] chainrsa = {certificate};
		keystore.setKeyEntry(samsungPrivateKeyStore, pair.getPrivate(), defaultPass.toCharArray(), chainrsa);

		// public key of keystore
		keystore.setCertificateEntry(samsungPublicKeyStore, certificate);
		return keystore;
	}

	/**
	 * encrypt with the public key found on the device for Samsung 
	 * @param decryptedData will be encrypted
	 * @param context the context
	 * @return the rsa to encrypt data
	 * @throws Exception in case something went wrong
	 */
	public static byte[] encryptRSA( byte[] decryptedData, Context context )
			throws Exception
	{
		return encryptRSA(decryptedData, getPublicKeyFromDevice(context));
	}

	/**
	 * encrypt key with rsa, in this case the AES key
	 * @param decryptedKey that will be encrypted with rsa (usually the AES key)
	 * @param key the key to encrypt with
	 * @return encrypted key
	 * @throws Exception in case something went wrong
	 */
	public static byte[] encryptRSA( byte[] decryptedKey, PublicKey key )
			throws Exception
	{
		//encrypting
		Cipher cipher = Cipher.getInstance("RSA");
		// One RSA doFinal only accepts input shorter than the key modulus, so this suits a short
		// value such as the 32-byte AES key, not bulk data.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encryptedKey = cipher.doFinal(decryptedKey);
		return encryptedKey;
	}

	/**
	 * Serializes msg.obj with Java serialization, so it must be Serializable, then encrypts it
	 * with a fresh AES key and wraps that key with RSA. Any failure, not only a missing
	 * certificate, becomes CertificateNotFoundException; msg is changed only by the last two
	 * steps, so on failure it is left as it was.
	 */
	public static void addEncryptedDataToMessage( Message msg, Context context )
			throws CertificateNotFoundException
	{
		Bundle additionalData = new Bundle();
		try
		{
			KeyStore keystore = SharedCertificateHelper.loadSamsungPublicKeyStoreFromDevice(context);
			PublicKey key = SharedCertificateHelper.getPublicKeyFromKeyStore(keystore);
			byte[] aesKey = SharedCertificateHelper.generateRandomAESKey();
			byte[] encrypted_aesKey = SharedCertificateHelper.encryptRSA(aesKey, key);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(byteArrayOutputStream);
			out.writeObject(msg.obj);
			byte[] encrypted_data = SharedCertificateHelper.encryptAES(aesKey, byteArrayOutputStream.toByteArray());
			additionalData.putByteArray(ExtensionDataFields.DATA, encrypted_data);
			additionalData.putByteArray(ExtensionDataFields.AES, encrypted_aesKey);
			out.close();
			byteArrayOutputStream.close();
			msg.obj = null;
			// setData replaces any Bundle already on the message, so other fields must be added
			// after this call.
			msg.setData(additionalData);
		} catch (Exception e)
		{
			throw new CertificateNotFoundException();
		}
	}
	public static String getSamsungPublicKeyStoreName() 
	{
		return samsungPublicKeyStore;
	}
}
