/*
 * Stand-in for the vendor HTTP utilities library (com.sollario.httputils), which can't be had:
 * the connectivity check, and the plain GET the downloaders share.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Network helpers: connectivity, GET of a text or a file with HttpURLConnection, md5 of a URL.
 */
public class PS_HttpUtils {

	public static boolean isNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * GETs url and returns the body as UTF-8 text; any status but 200 or an I/O failure throws.
	 */
	public static String getString(String url) throws DownloaderException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(url, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * GETs url into target, through a ".part" file renamed at the end.
	 */
	public static void getFile(String url, File target) throws DownloaderException {
		File part = new File(target.getPath() + ".part");
		try {
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(part);
			try {
				get(url, out);
			} finally {
				out.close();
			}
			if (!part.renameTo(target)) {
				throw new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD, 0, "Cannot write " + target);
			}
		} catch (DownloaderException ex) {
			part.delete();
			throw ex;
		} catch (Exception ex) {
			part.delete();
			throw new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD, 0, ex.toString());
		}
	}

	protected static void get(String url, OutputStream out) throws DownloaderException {
		int code = 0;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD, code, "HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
		} catch (DownloaderException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD, code, ex.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the whole stream into out.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * 32-character lowercase hex MD5 of the UTF-8 bytes of s: the file name a URL is stored under.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
