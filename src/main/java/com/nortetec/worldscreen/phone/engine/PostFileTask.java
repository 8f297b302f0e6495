/*
 * Uploads one file plus optional text fields as a multipart POST and reports the outcome to the
 * task listener. doTask calls post, which builds a MultipartEntity with the file under
 * mImageFieldName and each mParams entry as a UTF-8 text part, then sends it with the token
 * header. post returns the "url" field of the JSON reply, or an empty string. doTask passes that
 * string to taskCompleted, or passes an exception's message to taskErr. doPost, addImageContent
 * and addFormField write a similar body by hand over HttpURLConnection and save the reply to a
 * file.
 */
package com.nortetec.worldscreen.phone.engine;

import android.content.Context;
import android.text.TextUtils;

import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFileTask extends Task {
	private HashMap<String, String> mParams;
	private String mFilePath;
	String multipart_form_data = "multipart/form-data";
	String twoHyphens = "--";
	/**
	 * Each hand-written part starts with "--" plus this value, and doPost ends the body with "--"
	 * plus this value plus "--".
	 */
	String boundary = "****************fD4fH3gL0hK7aI6";
	String lineEnd = System.getProperty("line.separator");

	/**
	 * Default part name for the file; the seven-argument constructor replaces it.
	 */
	private String mImageFieldName = "imgFile";

	public PostFileTask(Context context, String name, String uri,
			HashMap<String, String> params, String filePath, TaskListener l) {
		super(context, name, uri, l);
		mParams = params;
		mFilePath = filePath;
	}

	public PostFileTask(Context context, String name, String uri,
			HashMap<String, String> params, String filePath, String imageFieldName,
			TaskListener l) {
		this(context, name, uri, params, filePath, l);
		this.mImageFieldName = imageFieldName;
	}

	@Override
	public void doTask() {
		try {
			String result = post(mFilePath, mUri);
			if (mListener != null) {
				mListener.taskCompleted(this, mUri, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.taskErr(this, mUri, e.getMessage());
			}
		}
	}

	private void doPost() throws Exception {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		try {
			URL url = new URL(this.mUri);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000 * 120);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", multipart_form_data
					+ "; boundary=" + boundary);
			// doPost reads the token through Utils.getToken, while post reads it through
			// Configs.getToken.
			conn.setRequestProperty("token", Utils.getToken(mContext));

			setStatisticHeader(conn);

			conn.connect();

			// The file part is written first, then the text fields, then the closing delimiter.
			// This order matches the delimiter layout the boundary rules require.
			dos = new DataOutputStream(conn.getOutputStream());
			// write bitmap data
			addImageContent(mFilePath, dos);
			// write filed data
			addFormField(mParams, dos);

			dos.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens
					+ this.lineEnd);
			dos.flush();
			int stateCode = conn.getResponseCode();
			// Any status other than 200 becomes an Exception, so nothing is saved for it.
			if (stateCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("提交数据失败, statusCode=" + stateCode);
			}

			// The reply body is stored at the path Utils.getFilePath derives from the task name
			// and URI.
			String path = Utils.getFilePath(mName, mUri);
			File tempFile = new File(path);
			tempFile.createNewFile();

			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024 * 30];
			int size;
			FileOutputStream fos = new FileOutputStream(tempFile);
			while ((size = is.read(buffer)) != -1) {
				fos.write(buffer, 0, size);
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			throw new Exception(e);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					throw new Exception(e);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Renames the upload to the current time in milliseconds plus the original extension. For
	 * example, "a.b.jpg" keeps ".jpg", and "photo" gets ".png". A missing path or file writes no
	 * part at all, and an IOException is only printed.
	 */
	private void addImageContent(String filePath, DataOutputStream dos) {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				StringBuilder sb = new StringBuilder();
				sb.append(this.twoHyphens + this.boundary + this.lineEnd);
				String fileName = file.getName();
				int lastIndex = fileName.lastIndexOf(".");
				String ext = ".png";
				if (lastIndex != -1) {
					ext = fileName.substring(lastIndex);
				}
				fileName = System.currentTimeMillis() + ext;
				sb.append("Content-Disposition: form-data; name=\""
						+ mImageFieldName + "\"; filename=\"" + fileName + "\""
						+ lineEnd);
				sb.append("Content-Type: image/jpeg" + lineEnd);
				sb.append(lineEnd);
				try {
					dos.writeBytes(sb.toString());

					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length;
					FileInputStream fis = new FileInputStream(file);
					while ((length = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, length);
					}
					dos.writeBytes(this.lineEnd);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes each entry as its own part in a single UTF-8 write. addImageContent uses writeBytes
	 * for its headers, which keeps only the low byte of each char.
	 */
	private void addFormField(HashMap<String, String> params,
			DataOutputStream dos) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			sb.append(this.twoHyphens + this.boundary + this.lineEnd);
			sb.append("Content-Disposition: form-data; name=\""
					+ entry.getKey() + "\"" + this.lineEnd);
			sb.append(lineEnd);
			sb.append(entry.getValue() + this.lineEnd);
		}
		try {
			dos.write(sb.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setStatisticHeader(HttpURLConnection conn) {
	}

	/**
	 * The file always goes in as one part. Text parts are added only when mParams is non-null.
	 */
	public String post(String pathToOurFile, String urlServer)
			throws ClientProtocolException, IOException, JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		HttpPost httppost = new HttpPost(urlServer);
		httppost.addHeader("token", Configs.getToken(mContext));

		File file = new File(pathToOurFile);

		MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
		ContentBody cbFile = new FileBody(file);
		mpEntity.addPart(mImageFieldName, cbFile);
		if (mParams != null) {
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				mpEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			}
		}

		httppost.setEntity(mpEntity);
		System.out.println("executing request " + httppost.getRequestLine());
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			System.out.println(response.getStatusLine());
			// Stays empty when there is no entity, the body is not JSON, or it has no "url"; a
			// parse failure is printed, not thrown.
			String path = "";
			if (resEntity != null) {
				// 将response内容转换为string
				String body = EntityUtils.toString(resEntity, "utf-8");

				try {
					JSONObject object = new JSONObject(body);
					path = (String) object.get("url");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (resEntity != null) {
				// Consumes the rest of the entity before the connection manager is shut down.
				resEntity.consumeContent();
			}
			return path;
		} finally {
			// Runs whether execute succeeds or throws, so the client made for this call is always
			// released.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
