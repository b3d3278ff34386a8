/*
 * Uploads a local file to the server as one multipart/form-data POST and keeps the server's
 * answer. uploadFile builds the URL from the server base, the session token and a hash parameter,
 * then streams the file between boundary lines. It reads the JSON reply and, when its type is
 * "success", stores the content string in uploadFileHash. getResult returns that stored value, so
 * it is meaningful only after uploadFile and reflects the last call on this instance.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.common.log.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
	private final static Log LOG = Log.getLogger(FileManager.class.getSimpleName());
	/**
	 * This is left unchanged when opening the file or writing the request fails, so getResult may
	 * then still return an earlier upload's value.
	 */
	private String uploadFileHash = null;
	private static final String TWO_HYPHENS = "--";
	private static final String LINE_END = "\r\n";
	/**
	 * The %s is filled with the whole path passed to uploadFile, not just the file's base name.
	 */
	private static final String UPLOAD_REQUEST_PROPERTY_CONTENTDISPOSITION = "Content-Disposition: form-data; name=\"uploadedfile\";"
			+ "filename=\"%s\"" + LINE_END;
	private static final String UPLOAD_REQUEST_PROPERTY_CONTENTTYPE = "multipart/form-data;boundary=";
	private static final int MAX_UPLOAD_BUFFERSIZE = 1048576; // 1MB
	
	public final boolean uploadFile(String filePathToUpload, String sessionToken, String cryptoTopic)
	{
		HttpURLConnection urlConnection = null;
		String exsistingFileName = filePathToUpload;
		String twoHyphens = TWO_HYPHENS;
		// The Content-Type header and the body lines must use the same boundary: the body opens
		// with "--*****" and closes with "--*****--".
		String boundary = "*****";
		String responseFromServerString = null;
		
		String rootUrlString = ServerCommunicator.URL + "files/create.aspx";
		StringBuilder buf = new StringBuilder();
		// The token and hash are appended without URL encoding, so they must already be URL-safe.
		buf.append(rootUrlString).append("?token=").append(sessionToken)
				.append('&').append("hash=").append(cryptoTopic);
		String urlString = buf.toString();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(filePathToUpload);
			URL urlToRequest = new URL(urlString);
			urlConnection = (HttpURLConnection) urlToRequest.openConnection();
			// ###############################
			// ###### TELL CON TO EXPECT SENDING DATA
			// ###############################
			urlConnection.setDoOutput(true);

			// ###############################
			// ###### FOR POST OPERATION
			// ###############################
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// ###############################
			// ###### Prepare HTTP PostSend
			// ###############################
			urlConnection.setRequestProperty("Content-Type",
					UPLOAD_REQUEST_PROPERTY_CONTENTTYPE + boundary);
			// ###############################
			// ###### Write Data IntoDataOutputStream
			// ###############################
			DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + LINE_END);
			String headerStr = String.format(UPLOAD_REQUEST_PROPERTY_CONTENTDISPOSITION,
					exsistingFileName);
			dos.writeBytes(headerStr);
			dos.writeBytes(LINE_END);
			// Transfer File
			int bufferSize = 1024;
			int bytesAvailable = fileInputStream.available();
			int maxBufferSize = 1024;
			// Each chunk is the smaller of the available byte count and 1024. For example, 2500
			// available bytes go out as 1024, 1024 and 452, and the loop stops when available
			// reaches 0 and read returns 0.
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			// Read File
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			dos.writeBytes(LINE_END);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + LINE_END);
			dos.flush();
			fileInputStream.close();
			
		} catch (Exception ex) {
			// Any failure while opening the file or writing the request closes the stream and the
			// connection and returns false.
			LOG.throwing(ex);
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				LOG.throwing(e);
			}
			return false;
		}
		try {
			// getInputStream sends the request and waits for the reply. An error status throws
			// IOException, which is caught below while responseFromServerString is still null.
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream(), "UTF-8"), 8 * 1024);
			StringBuffer responseStrBuilder = new StringBuffer();
			String inputStr;
			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// JSON parsing.
			while ((inputStr = streamReader.readLine()) != null) {
				responseStrBuilder.append(inputStr);
			}
			// Show Server Respond
			responseFromServerString = responseStrBuilder.toString();
			responseFromServerString = responseFromServerString.toString();
			try {
				JSONObject obj = new JSONObject(responseFromServerString);
				String type = obj.optString("type");
				// Only type "success" keeps the content. Any other type, a missing type or bad
				// JSON leaves null, and the method returns false.
				if ("success".equals(type)) {
					String content = obj.optString("content");
					responseFromServerString = content;
				} else {
					responseFromServerString = null;
				}
			} catch (JSONException e) {
				LOG.throwing(e);
				responseFromServerString = null;
			}
		} catch (IOException ioex){
			LOG.throwing(ioex);
		}
		finally {
			// The connection is disconnected on both the success path and the IOException path.
			try {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				LOG.throwing(e);
			}
		}
		this.uploadFileHash = responseFromServerString;
		// The result is true whenever a success reply was stored, even if its content was missing
		// and optString gave "".
		return this.uploadFileHash != null;
	}
	
	public final String getResult()
	{
		return this.uploadFileHash;
	}
}
