/*
 * Wraps RSA in two ways: encrypt takes a PEM public key given as text, while encryptWithPublicKey
 * and decryptWithPrivateKey use a key pair kept in the Android key store. createNewKey generates
 * that pair, getKeyState reports which alias exists, and getKeyEntry picks the entry used for both
 * directions, preferring the encrypted alias over the simple one. The key store is loaded on first
 * use and cached in a static field. Failures are logged and turned into empty strings, false, NONE
 * or null instead of exceptions.
 */
package de.lanrito.android.business.utils;

import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class RSA 
{
	/**
	 * When both aliases exist, lookups choose this one.
	 */
	public static final String APP_RSA_ENCRYPTED_KEY_ALIAS = "LANRITO_ENCRYPTED_RSA_KEY";
	public static final String APP_RSA_SIMPLE_KEY_ALIAS = "LANRITO_SIMPLE_RSA_KEY";

	public enum KeyState
	{
		NONE, SIMPLE, ENCRYPTED
	}
	
	/**
	* Public Key aus einem String-Objekt generieren
	*/
	public static PublicKey getFromString(String value) throws Exception 
	{
		// Strips the PEM header, footer and line breaks so that only the Base64 body of an X.509
		// SubjectPublicKeyInfo is decoded.
		value = value.replace("-----BEGIN PUBLIC KEY-----", "");
		value = value.replace("-----END PUBLIC KEY-----", "");
		value = value.replace("\r", "");
		value = value.replace("\n", "");
		byte[] data = Base64.decode(value, Base64.DEFAULT);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return factory.generatePublic(spec);
	}
	/**
	 * Encrypts with a caller-supplied PEM key in one PKCS#1 v1.5 block, so a 2048-bit key takes at
	 * most 245 plaintext bytes. getBytes uses the platform default charset, and Base64.DEFAULT
	 * inserts line breaks into the output.
	 */
	public static String encrypt(String string, String key) throws Exception  
	{
		PublicKey pubKey = getFromString(key);
	    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
	    byte[] encrypted = cipher.doFinal(string.getBytes());
	    return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}		
	
	/**
	 * Set on the first call to getKeyStore that gets an instance; stays null while the key store
	 * cannot be obtained.
	 */
	private static KeyStore keyStore;
	/**
	 * Decrypts Base64 text made by encryptWithPublicKey with the stored private key, reading the
	 * plaintext byte by byte through the cipher stream and decoding it as UTF-8. Returns an empty
	 * string when no key exists or decryption fails, so callers cannot tell an empty plaintext
	 * from a failure.
	 */
	public static String decryptWithPrivateKey(String encryptedString)
    {
    	KeyStore.PrivateKeyEntry privateKeyEntry = RSA.getKeyEntry();
        String decryptedString = "";
		if (privateKeyEntry != null)
		{
            CipherInputStream cipherInputStream = null;
			try 
			{
	            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
	            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
	            output.init(Cipher.DECRYPT_MODE, privateKey);
	            cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedString, Base64.DEFAULT)), output);
	            ArrayList<Byte> values = new ArrayList<>();
	            int nextByte;
	            while ((nextByte = cipherInputStream.read()) != -1) 
	            {
	                values.add((byte)nextByte);
	            }
	            byte[] bytes = new byte[values.size()];
	            for(int i = 0; i < bytes.length; i++) 
	            {
	                bytes[i] = values.get(i).byteValue();
	            }
	            decryptedString = new String(bytes, 0, bytes.length, "UTF-8");
			} 
			catch (Exception e) 
			{
				Logger.log(RSA.class.getName(), "FEHLER", e);
			}
			finally
	        {
	        	if (cipherInputStream != null)
	        	{
					try 
					{
			        	cipherInputStream.close();
					} 
					catch (IOException e) 
					{
					}	
	        	}
	        }
		}
        return decryptedString;
    }
    /**
     * Encrypts with the public key from the certificate of the stored entry, the counterpart of
     * decryptWithPrivateKey. Text is encoded as UTF-8 and the result as Base64, and an empty
     * string is returned when there is no key or encryption fails.
     */
    public static String encryptWithPublicKey(String inputText)
    {
        String encryptedText = "";
    	KeyStore.PrivateKeyEntry privateKeyEntry = RSA.getKeyEntry();
        if (privateKeyEntry != null)
        {
	        try 
	        {
	            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
	            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
	    	    input.init(Cipher.ENCRYPT_MODE, publicKey);
	    	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    	    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
	    	    cipherOutputStream.write(inputText.getBytes("UTF-8"));
	    	    // The RSA block is produced only when the stream is closed, so the buffer must not
	    	    // be read before this call.
	    	    cipherOutputStream.close();
	    	    byte[] vals = outputStream.toByteArray();
	    	    encryptedText = Base64.encodeToString(vals, Base64.DEFAULT);
	       	} 
	        catch (Exception e) 
	        {
				Logger.log(RSA.class.getName(), "FEHLER", e);
	        }
        }
        return encryptedText;
    }
    
    public static boolean keyStoreAvailable() 
    {
    	return RSA.getKeyStore() != null;
    }
    
    /**
     * Reports ENCRYPTED if that alias exists, even when the simple alias also exists; NONE also
     * covers an unavailable key store or a lookup error.
     */
    public static KeyState getKeyState()
    {
    	if (RSA.keyStoreAvailable())
    	{
            try
            {
            	if (RSA.getKeyStore().containsAlias(RSA.APP_RSA_ENCRYPTED_KEY_ALIAS))
				{
					return KeyState.ENCRYPTED;
				}
            	else if (RSA.getKeyStore().containsAlias(RSA.APP_RSA_SIMPLE_KEY_ALIAS))
				{
					return KeyState.SIMPLE;
				}
			}
            catch (Exception e) 
            {
				Logger.log(RSA.class.getName(), "FEHLER", e);
			}
    	}
    	return KeyState.NONE;
    }
    
    /**
     * Generates a 2048-bit pair valid for 30 years from now. On a secure device it first tries
     * with encryption required; if that is skipped or fails, it retries without it. Both attempts
     * store the pair under the encrypted alias, so afterwards getKeyState reports ENCRYPTED.
     * Returns false when the key store is unavailable or both attempts fail.
     */
    public static boolean createNewKey(LanritoApplication app)
    {
    	boolean creatingKeySuccessful = false;
        if (RSA.keyStoreAvailable()) 
        {
            Calendar start = Calendar.getInstance();
            Date notBefore = start.getTime();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            Date notAfter = end.getTime();
            if (app.isDeviceSecure())
            {
	    		try 
	    		{
	                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
	                final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(app)
	                    .setAlias(RSA.APP_RSA_ENCRYPTED_KEY_ALIAS)
	                    .setSubject(new X500Principal("CN=Sample Vendor, O=Android Authority"))
	                    .setSerialNumber(BigInteger.ONE)
	                    .setStartDate(notBefore)
	                    .setEndDate(notAfter)
	                    .setEncryptionRequired()
	                    .setKeySize(2048)
	                    .build();
	                generator.initialize(spec);
	                generator.generateKeyPair();
	                creatingKeySuccessful = true;
	            } 
	            catch (Exception e) 
	            {
					Logger.log(RSA.class.getName(), "FEHLER", e);
	            }
            }
            if (!creatingKeySuccessful)
            {
	    		try 
	    		{
	                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
	                final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(app)
	                    .setAlias(RSA.APP_RSA_ENCRYPTED_KEY_ALIAS)
	                    .setSubject(new X500Principal("CN=Sample Vendor, O=Android Authority"))
	                    .setSerialNumber(BigInteger.ONE)
	                    .setStartDate(notBefore)
	                    .setEndDate(notAfter)
	                    .setKeySize(2048)
	                    .build();
	                generator.initialize(spec);
	                generator.generateKeyPair();
	                creatingKeySuccessful = true;
	            } 
	            catch (Exception e) 
	            {
					Logger.log(RSA.class.getName(), "FEHLER", e);
	            }
            }
        }
        return creatingKeySuccessful;
    }
    
    /**
     * Loads the platform key store on first use; load(null) is required before the store can be
     * queried.
     */
    private static KeyStore getKeyStore()
    {
        if (RSA.keyStore == null)
        {
            try 
            {
                RSA.keyStore = KeyStore.getInstance("AndroidKeyStore");
                RSA.keyStore.load(null);
            } 
            catch (Exception e) 
            {
				Logger.log(RSA.class.getName(), "FEHLER", e);
            }
        }
        return RSA.keyStore; 
    }
    /**
     * Returns the entry under the encrypted alias if present, else the simple one, else null; the
     * cast expects the alias to hold a private key entry.
     */
    private static KeyStore.PrivateKeyEntry getKeyEntry()
    {
    	KeyStore.PrivateKeyEntry key = null;
    	if (RSA.keyStoreAvailable())
    	{
            try
            {
            	if (RSA.getKeyStore().containsAlias(RSA.APP_RSA_ENCRYPTED_KEY_ALIAS))
				{
					key = (KeyStore.PrivateKeyEntry)RSA.getKeyStore().getEntry(RSA.APP_RSA_ENCRYPTED_KEY_ALIAS, null);
				}
            	else if (RSA.getKeyStore().containsAlias(RSA.APP_RSA_SIMPLE_KEY_ALIAS))
				{
					key = (KeyStore.PrivateKeyEntry)RSA.getKeyStore().getEntry(RSA.APP_RSA_SIMPLE_KEY_ALIAS, null);
				}
			}
            catch (Exception e) 
            {
				Logger.log(RSA.class.getName(), "FEHLER", e);
			}            
    	}
    	return key;
    }
    
}
