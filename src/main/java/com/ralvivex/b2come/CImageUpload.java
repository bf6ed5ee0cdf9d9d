package com.ralvivex.b2come;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one image to the site's upload script: a multipart/form-data POST with the JSON metadata
 * in the field "json" and the file in "uploadedfile", under its own name.
 */
public class CImageUpload {
	public static final String TAG = "Android_ImageUpload";
	private static final String BOUNDARY = "----b2comeUploadBoundary";
	private static final String CRLF = "\r\n";

	/**
	 * Returns the server's reply as text; a failed connection throws, and the caller treats that
	 * as a failed upload.
	 */
	public static String HttpFileUpload(String urlString, String filePath, String json) throws Exception {
		File file = new File(filePath);
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		try (OutputStream out = conn.getOutputStream();
			 InputStream fileIn = new FileInputStream(file)) {
			out.write(("--" + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"json\"" + CRLF
					+ "Content-Type: application/json; charset=UTF-8" + CRLF + CRLF
					+ json + CRLF
					+ "--" + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file.getName() + "\"" + CRLF
					+ "Content-Type: image/jpeg" + CRLF + CRLF).getBytes("UTF-8"));
			copy(fileIn, out);
			out.write((CRLF + "--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
		}

		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, reply);
		}
		conn.disconnect();
		return reply.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, read);
		}
	}
}
