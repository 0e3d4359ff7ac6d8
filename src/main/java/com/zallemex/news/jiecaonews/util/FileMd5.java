/*
 * Computes a file's MD5 as a 32-character lowercase hex string by feeding it in 1024-byte chunks
 * to a MessageDigest. Returns null when the path is not a regular file or when reading or hashing
 * throws. The stream is closed in finally either way.
 */
package com.zallemex.news.jiecaonews.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileMd5 {

	public static String md5(File f) {

		String value = null;
		if (!f.isFile()) {
			return value;
		}

		MessageDigest digest = null;

		byte[] buffer = new byte[1024];
		int len;

		FileInputStream fis = null;

		try {
			digest = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(f);
			while ((len = fis.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}

			// Signum 1 keeps digests whose first byte is 0x80 or more positive. The %032x format
			// left-pads with zeros, which BigInteger would otherwise drop.
			BigInteger bigInt = new BigInteger(1, digest.digest());
			//获得MD5摘要算法的 BigInteger对象,用于将获得的字节数组转换为 BigInteger类型
			value = String.format("%032x", bigInt);
			//根据获得的 BigInteger对象返回 的摘要信息，换为十六进制的格式
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return value;

	}
}
