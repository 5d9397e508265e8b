/*
 * Sends one HTTP request for each execute call and returns the raw HttpResponse, or null when an
 * IOException is thrown. Bundle params are flattened into text name/value pairs. For GET they go
 * into the query string. For other methods they become a form body, or a multipart body when a
 * file param is present. The request settings can be stored by init or the four-argument
 * constructor and sent later by the no-argument execute(), or they can be passed straight to the
 * four-argument execute.
 */
package com.renrora.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import android.os.Bundle;
import android.util.Log;

/**
 * One call of the web API: GET with a query string, any other method as a POST form (UTF-8), with
 * HTTP basic auth when an Auth is given. A param "image" or "avatar" naming a local file makes the
 * POST a multipart/form-data upload of that file.
 */
public class Http {

	public static final String TAG = "Http";
	/**
	 * The same constant goes into the Content-Type header and into every part delimiter written by
	 * multipart(), so the server can only split the body if both use it.
	 */
	private static final String BOUNDARY = "----RenroraFormBoundary7MA4YWxkTrZu0gW";

	/**
	 * These are read only by the no-argument execute(), so init or the four-argument constructor
	 * must run before it; until then method is null.
	 */
	private String method, url;
	private Bundle params;
	private Auth auth;

	public Http() {
	}

	public Http(String method, String url, Bundle params, Auth auth) {
		init(method, url, params, auth);
	}

	/**
	 * Replaces all four settings at once, so one Http instance can be pointed at a new call and
	 * executed again.
	 */
	public void init(String method, String url, Bundle params, Auth auth) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.auth = auth;
	}

	public HttpResponse execute() {
		return execute(method, url, params, auth);
	}

	public HttpResponse get(String url, Bundle params, Auth auth) {
		return execute("GET", url, params, auth);
	}

	/** Returns the server's answer, or null when the server cannot be reached. */
	public HttpResponse execute(String method, String url, Bundle params, Auth auth) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		File upload = null;
		String uploadName = null;
		if (params != null) {
			// String.valueOf turns numbers into text and a null value into "null". If both image
			// and avatar name existing files, the one iterated last becomes the upload.
			for (String key : params.keySet()) {
				String value = String.valueOf(params.get(key));
				// A value that is not an existing file, such as a remote url, is sent as an
				// ordinary text field.
				if ((key.equals("image") || key.equals("avatar")) && new File(value).isFile()) {
					upload = new File(value);
					uploadName = key;
				}
				else pairs.add(new BasicNameValuePair(key, value));
			}
		}
		try {
			HttpRequestBase request;
			if (method.equals("GET")) {
				request = new HttpGet(pairs.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, "UTF-8"));
			}
			else {
				// Any method other than "GET", such as "PUT", is sent as a POST.
				HttpPost post = new HttpPost(url);
				if (upload == null) {
					post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				}
				else {
					// The whole multipart body, file included, is built in memory before sending.
					ByteArrayEntity entity = new ByteArrayEntity(multipart(pairs, uploadName, upload));
					entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
					post.setEntity(entity);
				}
				request = post;
			}
			if (auth != null) {
				// The Authorization header is added up front, so no 401 challenge round trip is
				// needed; false means it is not a proxy header.
				request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(auth.getLogin(), auth.getPassword()), "UTF-8", false));
			}
			Log.d(TAG, method + " " + request.getURI());
			// A new client is created for each call, so no connections or cookies are kept between
			// calls.
			return new DefaultHttpClient().execute(request);
		} catch (IOException e) {
			// Only I/O failures end up here; error statuses such as 404 still come back as
			// responses.
			Log.e(TAG, method + " " + url, e);
			return null;
		}
	}

	/**
	 * Writes each text pair as its own part, then the file part, then the closing delimiter. Each
	 * part has a delimiter line, a Content-Disposition line, a blank line and then its value.
	 */
	private static byte[] multipart(ArrayList<NameValuePair> pairs, String fileParam, File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (NameValuePair pair : pairs) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write((pair.getValue() + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileParam + "\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		FileInputStream in = new FileInputStream(file);
		byte[] buf = new byte[8192];
		// read returns -1 at end of file, which stops the copy.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		// The leading CRLF ends the file data, and the trailing "--" marks the last delimiter.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
