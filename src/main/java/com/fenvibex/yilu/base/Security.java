/*
 * Static helpers convert between text and Base64, hash text to MD5 hex, encrypt and decrypt with
 * DES in CBC mode and with RSA under OAEP padding, and unpack a byte format named QS. Each hash
 * and cipher method catches its own exceptions, prints the trace and returns null, so callers must
 * test for null rather than catch. DesEncrypt and RsaEncrypt return unwrapped Base64, and the
 * matching decrypt method expects Base64 back. The RSA methods take a key that is itself Base64 of
 * PEM text and pass it through RsaKeyToByte before building the key.
 */
package com.fenvibex.yilu.base;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

	/* BASE 64 */
	public static String toBase64FromString(String data) {
		// Encodes the platform-default bytes of the text; the CRLF flag keeps Android's line
		// wrapping but ends each line with \r\n, unlike the NO_WRAP output of the cipher methods.
		return Base64.encodeToString(data.getBytes(), Base64.CRLF);
	}

	public static String toBase64FromNSData(byte[] data) {
		return Base64.encodeToString(data, Base64.CRLF);
	}

	public static String fromBase64ToString(String data) {
		// Decoding passes over line breaks, so it accepts the wrapped output of the encoders
		// above; the bytes become text in the platform default charset.
		return new String(Base64.decode(data, Base64.DEFAULT));
	}

	public static byte[] fromBase64ToByteArray(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	
	/* MD5 */
	public static String GetMD5(String str) {
		String result = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] b = md.digest();
			StringBuffer buf = new StringBuffer();
	        for(int i=0;i<b.length;i++){
	            // toHexString drops leading zeros, so a byte such as 0x0A would give "a" and gets
	            // a "0" prefix; the result is always 32 lowercase hex digits.
	            if(Integer.toHexString(0xFF&b[i]).length() == 1){
	                buf.append("0").append(Integer.toHexString(0xFF&b[i]));
	            }else{
	                buf.append(Integer.toHexString(0xFF&b[i]));
	            }
	        }
	        result = buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}

	
	/* DES */
	public static String DesEncrypt(String data, String key) {
		// With a null IV the three-argument form uses eight zero bytes, so encryption and
		// decryption must pass the same IV, or both pass none, to round-trip.
		return Security.DesEncrypt(data, key, null);
	}

	public static String DesDecrypt(String data, String key) {
		return Security.DesDecrypt(data, key, null);
	}

	public static String DesEncrypt(String data, String key, byte[] iv) {
		String result = null;

		try{
			// The default-charset bytes of the key string are used directly as the DES key; if
			// init rejects them, the catch returns null.
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),"DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			
			if(iv == null)
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[8]));
			else 
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

			result = Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.NO_WRAP);
		}catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;

	}

	public static String DesDecrypt(String data, String key, byte[] iv) {
		String result = null;

		try{
			// Input is Base64 as produced by DesEncrypt; a wrong key, IV or padding makes doFinal
			// throw and the method return null.
			byte[] decv = Base64.decode(data, Base64.DEFAULT);
			
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),"DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			
			if (iv == null)
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[8]));
			else			
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			
			result = new String(cipher.doFinal(decv));
		}catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;

	}
	
	/* RSA */
	public static String RsaEncrypt(String secr, String key){
		String result = null;
		
		try {
			// The key goes through two Base64 decodes: RsaKeyToByte decodes the outer layer to PEM
			// text and strips its marker lines, then this call decodes the PEM body to DER bytes
			// for X509EncodedKeySpec.
			byte[] decodedKey = Base64.decode(RsaKeyToByte(key), Base64.DEFAULT);
		
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodedKey);
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
			
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");    
	        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
	        
	        // The plaintext is encoded as UTF-8 here, while RsaDecrypt rebuilds text with the
	        // platform default charset.
	        byte[] cipherData = cipher.doFinal(secr.getBytes("utf-8"));
	     
	        result = Base64.encodeToString(cipherData, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
	
		return result;
	}
	
	public static String RsaDecrypt(String secr, String key) {
		String result = null;
		
		try{
			byte[] decodedKey = Base64.decode(RsaKeyToByte(key), Base64.DEFAULT);
	        
	        // The private key must be PKCS#8; a PEM body in another layout fails here and the
	        // method returns null.
	        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey); 
	        KeyFactory kf = KeyFactory.getInstance("RSA");   
	        PrivateKey keyPrivate = kf.generatePrivate(keySpec); 
	        
	        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");   
	        cipher.init(Cipher.DECRYPT_MODE, keyPrivate); 
			
	        byte[] encryptData = Base64.decode(secr, Base64.DEFAULT);
			byte[] decrypted = cipher.doFinal(encryptData);
		
			result = new String(decrypted); 
		}catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	private static String RsaKeyToByte(String rsapem){
		StringBuilder secrKey = new StringBuilder();
		
		try{
        // rsapem is Base64 of a whole PEM file, not the PEM text itself.
        byte[] sd = Base64.decode(rsapem, Base64.DEFAULT);
		
        ByteArrayInputStream bais = new ByteArrayInputStream(sd);
        BufferedReader rd = new BufferedReader(new InputStreamReader(bais)); 
        
        String line; 
        while ((line = rd.readLine()) != null){    
        	// Lines starting with '-' are the BEGIN/END markers and are dropped; the remaining
        	// lines are joined with '\r', which the caller's Base64 decode skips.
        	char c = line.charAt(0);
        	if (c != '-'){    
        		secrKey.append(line);
        		secrKey.append('\r');
        	}
        }
        
		}catch (Exception e) {
			e.printStackTrace();
		}
        
        // If decoding or reading fails, the lines collected so far are returned, possibly an empty
        // string.
        return secrKey.toString();
	}
	
	/** QS格式加密数据解密 **/
	public static byte[] QSDecrypt(byte[] encData){
		byte[] fileData;
		byte[] decBuf = new byte[8];
		
		// The eight bytes just before the last byte form a repeating key: output byte i is the
		// stored byte minus key byte i mod 8. For a 20-byte input the key is bytes 11 to 18 and
		// byte 19 is the mode flag. Inputs shorter than nine bytes throw.
		for (int i = 0; i < 8; i++){
			decBuf[i] = encData[encData.length - 9 + i];
		}
		// A zero last byte means the payload starts at offset 0 and fills everything before the
		// key, so a 20-byte input gives 11 output bytes.
		if (encData[encData.length-1] == 0){
			fileData = new byte[encData.length - 9];
			int b = 0;
			for (int i = 0; i < fileData.length; i++){
				fileData[i] = (byte) (encData[i] - decBuf[b]);
				b++;
				if (b == 8){
					b = 0;
				}
			}
		}else{
			int cLen = 0;
			// Otherwise the top two bits of the byte at length-10 choose how the payload length is
			// stored: in one, two or three bytes counting back from length-11, least significant
			// first, or, in case 3, as everything from offset 650 up to the trailing ten bytes.
			switch ((encData[encData.length - 10] & 0xff) / 64){
			case 0:
				cLen = (encData[encData.length - 11] & 0xff);
				break;
			case 1:
				cLen = ((encData[encData.length - 11] & 0xff) + (encData[encData.length - 12] & 0xff) * 256);
				break;
			case 2:
				cLen = ((encData[encData.length - 11] & 0xff) + (encData[encData.length - 12] & 0xff) * 256 + (encData[encData.length - 13] & 0xff) * 256 * 256);
				break;
			case 3:
				cLen = (encData.length - 650 - 10);
				break;
			}
			fileData = new byte[cLen];
			int b = 0;
			for (int i = 0; i < fileData.length; i++){
				// In this branch the payload is read from offset 650, while the key stays in the
				// same trailing position.
				fileData[i] = (byte) (encData[i + 650] - decBuf[b]);
				b++;
				if (b == 8){
					b = 0;
				}
			}
		}
		return fileData;
	}
}
