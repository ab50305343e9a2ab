package de.calvavio.norcamps.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts form fields and files as one multipart/form-data request. The connection is opened by the
 * constructor; fields and files are written as they are added, and finish() sends the closing
 * boundary and returns the response body line by line.
 */
public class MultipartUploader {
	private static final String LINE_END = "\r\n";

	private final String boundary = "----norcamps" + System.currentTimeMillis();
	private final String fileContentType;
	private final String charset;
	private final HttpsURLConnection connection;
	private final OutputStream output;

	/**
	 * @param sessionCookie sent as the Cookie header, e.g. "PHPSESSID=...;"; null sends none
	 * @param fileContentType content type of every file part, e.g. "image/jpeg"
	 * @param charset encoding of the field names and values and of the response
	 */
	public MultipartUploader(String url, String sessionCookie, String fileContentType, String charset) throws IOException {
		this.fileContentType = fileContentType;
		this.charset = charset;

		connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (sessionCookie != null) {
			connection.setRequestProperty("Cookie", sessionCookie);
		}
		output = connection.getOutputStream();
	}

	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + LINE_END
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
				+ "Content-Type: text/plain; charset=" + charset + LINE_END
				+ LINE_END + value + LINE_END);
	}

	public void addFilePart(String fieldName, File file) throws IOException {
		write("--" + boundary + LINE_END
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
				+ "Content-Type: " + fileContentType + LINE_END
				+ "Content-Transfer-Encoding: binary" + LINE_END
				+ LINE_END);
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		}
		write(LINE_END);
	}

	/**
	 * Ends the request and reads the answer; any status other than 200 throws IOException.
	 */
	public List<String> finish() throws IOException {
		write("--" + boundary + "--" + LINE_END);
		output.close();

		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("upload failed with HTTP status " + status);
			}
			List<String> response = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
			}
			return response;
		} finally {
			connection.disconnect();
		}
	}

	private void write(String text) throws IOException {
		output.write(text.getBytes(charset));
	}
}
