/*
 * Decides whether the running app may use the code that calls it, by matching a value computed
 * locally against a value the app carries. Three hard-coded package names pass at once. Otherwise
 * e builds an MD5 of the package name followed by the hex fingerprint of the first signing
 * certificate. Meanwhile d reads the QBSDKAppKey manifest meta-data, and the a overloads
 * Base64-decode it and RSA-decrypt it with an embedded public key. The check passes only when the
 * two byte arrays match. Any missing value, failed step or mismatch ends in false, with
 * intermediate bytes passed to b_2.a along the way.
 */
package com.tencent.smtt.sdk.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.tencent.smtt.sdk.b_2;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class a_2

{
    public static boolean a(Context context)
    {
        try {
        		String packageName 		= context.getPackageName();
        		
        		// Compared ignoring case, these names skip every check below.
        		if(packageName.equalsIgnoreCase("com.tencent.mobileqq") || 
        				packageName.equalsIgnoreCase("com.tencent.mm") ||
        				packageName.equalsIgnoreCase("com.qzone"))
        			return true;
        		
                final byte[] localMD5 	= e(context);
                String appKey = d(context);
                
              
                // The second argument is the Base64 X.509 public key used for decryption; it is
                // decoded inside, not here.
                final byte[] decodedAppKey = a(	appKey,
                											    "MC4wDQYJKoZIhvcNAQEBBQADHQAwGgITAOmdfhqLv27hd9bIhLGi3axClwIDAQAB");		// in public keys -- RSA format 
                
                if( localMD5!=null &&
                	decodedAppKey!=null)
                {
                	int i,j;
                	// MD5 output is 16 bytes, so the decrypted key must be 16 bytes, compared from
                	// offset 0, or 18 bytes, where its first two bytes are skipped and bytes 2 to
                	// 17 are compared.
                	if(localMD5.length==decodedAppKey.length)
                	{
                		i = 0; j = 0;
                	}
                	else //  有些RSA的实现中对返回的结果会前面补0或者其他
                	{
                		if(localMD5.length==(decodedAppKey.length-2))
                		{
                			i = 0; j = 2;
                		}
                		else
                		{
                			Log.e("0918","checkAuth 01");
                			return false;
                		}
                	}
                	
                	// k only counts iterations; i and j advance together, so each local byte meets
                	// the decrypted byte shifted by j's starting offset.
                	for(int k=0; k<localMD5.length; k++)
                	{

                		if(localMD5[i++]!=decodedAppKey[j++])
                		{
                			Log.e("0918","checkAuth 02");
                			return false;
                		}
                	}
                	
                	return true;
                }
                else
                {
                	// Falls through to return false; null here means the key was absent or could
                	// not be decoded or decrypted, or hashing failed.
                	Log.e("0918","checkAuth 03");
                }
                

        }
        catch (Exception e){
        	// Any exception above ends as false, including the NullPointerException d lets through
        	// when the manifest has no meta-data bundle.
        	e.printStackTrace();
        	Log.e("0918","checkAuth 04");
        }
              
        return false;
    }
    
	/**
	 * MD5 of the string's bytes in the platform default charset; null only if MD5 is unavailable.
	 */
	private static byte[] a(String str) 
	{
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}
	

	/**
	 * Both strings are Base64-decoded, and each ciphertext byte goes to b_2.a before the RSA step.
	 */
	private static byte[] a(String appKey, String publickey)
	{
		Log.e("0918","appkey is "+appKey);
  	
		byte[] beforeBase64 = Base64.decode(appKey,Base64.DEFAULT);
		
		for(int i=0;i<beforeBase64.length; i++)
		{
			b_2.a("janedoe", "beforeBase64["+i+"]:"+beforeBase64[i]);
		}
		
		byte[] afterBase64 = Base64.decode(publickey,Base64.DEFAULT);	
		
		return a(beforeBase64, afterBase64);
	}
	
	
	/**
	 * SHA-1 of the bytes, or null if anything throws, such as when the input is null.
	 */
	private static byte[] a(byte[] bytes)
	{
		byte[] digest = null;
		
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(bytes);
			digest = sha.digest();
			
			for(int i=0;i<digest.length; i++)
			{
				b_2.a("janedoe", "getSHA["+i+"]:"+digest[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return digest;
	}
	
	
	
	/**
	 * Uses the key built by c(byte[]); any failure, such as a bad key or input the cipher rejects,
	 * yields null.
	 */
	private static byte[] a(byte[] content, byte[] publickey)
	{
		byte[] decrypted = null;
		try {
		
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, c(publickey));
			decrypted = cipher.doFinal(content);
			
			for(int i=0;i<decrypted.length; i++)
			{
				b_2.a("janedoe", "RSADecode["+i+"]:"+decrypted[i]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return decrypted;
	}
	
	

	 /**
	  * Formats bytes as uppercase two-digit hex joined by colons: {0x0A, 0xFF} gives "0A:FF". Null
	  * or empty input gives null.
	  */
	 private static String b(byte[] bytes) 
	 {
	        String result = null;
	        StringBuilder sb = new StringBuilder("");

	        if(bytes != null && bytes.length > 0) 
	        {
	            for(int i = 0 ; i < bytes.length ; i++) 
	            {
	                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
	                // FF rather than a sign-extended value.
	                String hexString = Integer.toHexString(bytes[i]&0xFF).toUpperCase();
	                if(i > 0) {
	                    sb.append(":");
	                }
	                
	                if(hexString.length() < 2)
	                {
	                    sb.append(0);
	                }
	                
	                sb.append(hexString);
	            }
	            
	            result = sb.toString();
	        }
	        return result;
	 }
	 
	 
	    /**
	     * Only the first signature is used; null if the lookup or array access fails.
	     */
	    private static byte[] b(Context context){
	    	byte[] signatureByte = null;
	    	try{
				PackageInfo pkginfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

				Signature sig = pkginfo.signatures[0];
				signatureByte = sig.toByteArray();
	    	}
	    	catch (Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	return signatureByte;
	    }
	    
	    /**
	     * The fingerprint is SHA-1 over the certificate bytes, rendered by b(byte[]) as
	     * colon-separated hex.
	     */
	    private static String c(Context context){
	    	byte[] sha1 = a(b(context));
	    	
	    	b_2.a("janedoe", "sha1:"+b(sha1));
	    	
	    	return b(sha1);
	    }
	    
	    
	    
	  /**
	   * Expects X.509 SubjectPublicKeyInfo bytes, as decoded from the embedded key string.
	   */
	  private static PublicKey c(byte[] keyBytes)
		throws NoSuchAlgorithmException, InvalidKeySpecException 
	    {
	        X509EncodedKeySpec keySpec	= new X509EncodedKeySpec(keyBytes);
	        KeyFactory keyFactory 		= KeyFactory.getInstance("RSA");
	        PublicKey publicKey 		= keyFactory.generatePublic(keySpec);
	        return publicKey;
	    }
	    
	    /**
	     * Only NameNotFoundException is caught here; a null meta-data bundle throws to the caller.
	     */
	    private static String d(Context context){
	    	String appKey = null;

			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle pi = ai.metaData;
				
				appKey = pi.getString("QBSDKAppKey");
				b_2.a("janedoe", "QBSDKAppKey:"+appKey);
			} catch (NameNotFoundException e) {
				b_2.b("janedoe", "Please add QBSDKAppKey into AndroidMenifest.xml.");
				e.printStackTrace();
			}

			return appKey;
	    }
	    
	    
	    /**
	     * The local value to match is the MD5 of the package name directly followed by the
	     * fingerprint text, so it is 16 bytes long.
	     */
	    private static byte[] e(Context context){
	    	
	    	String packageName	= context.getPackageName();
	    	
	    	String local_md5 	= packageName + c(context);
	    	byte[] localMD5 	= a(local_md5);
	    	
	    	for(int i=0; i<localMD5.length; i++)
	    	{
	    		b_2.a("janedoe", "localMd5["+i+"]:"+localMD5[i]);
	    	}
	    	return localMD5;
	    }

	    
}
