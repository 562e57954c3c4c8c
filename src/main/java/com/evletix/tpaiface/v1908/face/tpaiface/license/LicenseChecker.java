/*
 * Fetches a license status from a remote endpoint and hands it to native code. init starts a
 * thread that sends a LicenseCheckerRequest through send_request, which calls send_https_request
 * and parses the body into a LicenseCheckerResponse. The thread retries each minute until
 * is_success holds, then passes the status to set_license_status and ends. Both senders issue a
 * GET with a 5-second connect timeout and return the body only on status 200, or null otherwise.
 */
package com.evletix.tpaiface.v1908.face.tpaiface.license;

import android.app.Activity;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.evletix.tpaiface.v1908.face.tpaiface.TPClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class LicenseChecker {

	static String LICENSE_ACTION = "https://recognition.example/tpaiface/license";
	
	static String TAG = "LC";
	
	// Starts a background thread that keeps asking for the license status until one is received.
	public static boolean init(final String device_id, final String user, final String pass) {

		// init returns true as soon as this thread starts, so its return value says nothing about
		// the license.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// An exception in an attempt is printed and a new attempt starts at once; the
				// 60000 ms sleep follows only an attempt whose response is not a success.
				while (true) {
					try {
						while (true)
						{
							LicenseCheckerRequest request = new LicenseCheckerRequest();
							request.tick = TPClock.getclock();
							request.device_id = device_id;
							request.user = user;
							request.pass = pass;
							LicenseCheckerResponse response = send_request(request);
							if (response.is_success()) {
								//license succeed
								Log.i(TAG, "tpaiface: get license status ok: " + String.valueOf(response.status));
								(new LicenseChecker()).set_license_status(response.status);
								return;
							} else {
								//license failed.. , then try 'reconnect' again..
								Log.e(TAG, "tpaiface: get license status failed " + response.toString());
								SystemClock.sleep(60000);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();


		return true;
	}

	public static String send_http_request(LicenseCheckerRequest lcr) {

		URL url = null;
		HttpURLConnection conn = null;
		BufferedReader bufferedReader = null;

		try {
			url = build_url(lcr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			conn.connect();

			// Any status other than 200 returns null without reading the body; the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String str = null;
			// readLine drops line breaks, so a multi-line body comes back joined into one line.
			while ((str = bufferedReader.readLine()) != null) {
				builder.append(str);
			}

			Log.d(TAG, "send_http_request content=" + builder.toString());

			return builder.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	private static URL build_url(LicenseCheckerRequest lcr) throws MalformedURLException {
		// The whole serialized request, such as type=text1~t=5~..., becomes the single q parameter
		// after URL encoding, so its '=' and '~' reach the server escaped.
		String url_string = LICENSE_ACTION + "?q=" + URLEncoder.encode(lcr.to_url_string());
		return new URL(url_string);
	}
	public static String send_https_request(LicenseCheckerRequest lcr) {
		URL url = null;
		HttpsURLConnection conn = null;
		BufferedReader bufferedReader = null;

		try {

			// The cast needs LICENSE_ACTION to be an https URL; otherwise it throws
			// ClassCastException, which is caught and yields null.
			conn = (HttpsURLConnection) build_url(lcr).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				StringBuilder builder = new StringBuilder();
				String str = null;
				while ((str = bufferedReader.readLine()) != null) {
					builder.append(str);
				}
				Log.e(TAG,"url content=" + builder.toString());
				return builder.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;

	}

	/**
	 *
	 * @param lcr  LicenseCheckerRequest
	 * @return LicenseCheckerResponse contains the license status
	 */
	static LicenseCheckerResponse send_request(LicenseCheckerRequest lcr) {
		LicenseCheckerResponse lcres = new LicenseCheckerResponse();

		String lcres_str = send_https_request(lcr);

		// A null or empty body leaves the status at CHECKING_LICENSE, so is_success is false and
		// init retries.
		if (lcres_str == null || lcres_str.length() == 0) {
			return lcres;
		}

		lcres.parse(lcres_str);

		return lcres;
	}

	public static String get_device_id(Activity act) {
		//get by android_id
		try{
			// Any exception during the ANDROID_ID lookup gives an empty string instead.
			String android_id  = Settings.Secure.getString(act.getContentResolver(),Settings.Secure.ANDROID_ID);
			return android_id;
		}catch(Exception e){}
		return "";
	}
	native long[] set_license_status(int token);
}
