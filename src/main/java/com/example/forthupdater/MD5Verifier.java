/*
 * Checks a checksum list line by line: each listed file, resolved under a fixed upgrade directory,
 * is MD5-hashed and compared with its expected hex digest. The first mismatch or any error makes
 * the result false.
 */
package com.example.forthupdater;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Verifier {

	public static boolean verify(String verifyFile) {
		boolean result = true;
		try (BufferedReader reader = new BufferedReader(new FileReader(verifyFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is "<md5> <2-char prefix><relative path>", as written by md5sum
				String[] lineSplit = line.split(" ", 2);
				// Splitting only at the first space keeps any spaces inside the path, and a line
				// without a space throws, which the catch turns into false.
				String md5 = lineSplit[0];
				// The two prefix characters are dropped, so a second field of "./app.apk" resolves
				// to /mnt/sdcard/upgrade/coffeevending/app.apk.
				String filePath = "/mnt/sdcard/upgrade/coffeevending/" + lineSplit[1].substring(2);
				Log.v("MD5", "Verifying file: " + filePath);
				if (!md5.equalsIgnoreCase(generateMD5(filePath))) {
					Log.v("MD5", "=> Not Pass");
					result = false;
					break;
				} else {
					Log.v("MD5", "=> Pass");
				}
			}
		} catch (Exception e) {
			Log.v("MD5", "Verify MD5 Error.", e);
			result = false;
		}
		return result;
	}

	private static String generateMD5(String filePath) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream fis = new FileInputStream(filePath);

		byte[] data = new byte[8192];
		int read;

		while ((read = fis.read(data)) != -1) {
			md.update(data, 0, read);
		}

		fis.close();
		byte[] md5Bytes = md.digest();

		StringBuilder md5 = new StringBuilder();
		for (byte md5Byte : md5Bytes) {
			// Adding 0x100 forces three hex digits so substring(1) keeps a leading zero, e.g. byte
			// 0x0a gives "10a" then "0a".
			md5.append(Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1));
		}

		return md5.toString();
	}
}
