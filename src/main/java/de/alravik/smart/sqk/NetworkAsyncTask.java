/*
 * Sends one of three form POSTs to the server URL held in a string resource and reports the
 * outcome to MainActivity: a login, a multipart upload of files with the credentials, or a
 * password-reset request by mail. A setter picks the command and stores its values, then execute
 * runs doInBackground, which writes the body for that command, reads the reply as '&'-separated
 * key=value pairs and calls the matching success or failure method on the activity. The public
 * finished and error flags let other code poll the run, and any caught exception sets error and
 * ends in the connection dialog.
 */
package de.alravik.smart.sqk;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

class NetworkAsyncTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Must be set through setMainActivity before execute, since doInBackground reads the server
	 * URL through it and sends every result back to it.
	 */
	private MainActivity mainForm = null;
	/**
	 * Selects the request: 0 login, 1 upload, 2 password reset; stays -1 until one of those
	 * setters runs. The value is also sent to the server and must come back in the reply's command
	 * key for any result to be acted on.
	 */
	private int command = -1;
	private String user = null;
	private String password = null;
	private String mail = null;
	private String firm = null;
	@SuppressWarnings("unused")
	private int empId = 0;
	@SuppressWarnings("unused")
	private int taskId = 0;
	@SuppressWarnings("unused")
	private ArrayList<String> taskIdList = new ArrayList<String>();
	@SuppressWarnings("unused")
	private ArrayList<String> taskFileList = new ArrayList<String>();
	/**
	 * Cleared when doInBackground starts and set true once it has handled the reply or an
	 * exception.
	 */
	public boolean finished = false;
	/**
	 * Reset at the start of each run and set true by any caught exception, which also makes the
	 * run show the connection dialog.
	 */
	public boolean error = false;
	private String filePath = null;
	/**
	 * Names relative to AppGlobal.getInternalAppPath(true); entry i is sent as the form part
	 * uploaded_file<i>, so list order fixes the part names.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();

	public void setMainActivity(Activity _mainForm) {
		// The cast throws ClassCastException for any Activity that is not a MainActivity.
		this.mainForm = (MainActivity) _mainForm;
	}

	public void setLogin(String _firm, String _user, String _password) {
		finished = false;
		command = 0;
		firm = _firm;
		user = _user;
		password = _password;
	}

	@SuppressWarnings("unused")
	public void transferFile(String _path) {
		filePath = _path;
	}

	public void transferFiles(String _firm, String _user, String _password,
			ArrayList<String> _filePaths) {
		finished = false;
		command = 1;
		firm = _firm;
		user = _user;
		password = _password;
		// The caller's list itself is kept, not a copy, so changes made to it before the upload
		// runs are what gets sent.
		filePaths = _filePaths;
	}

	/**
	 * Unlike the other two setters this leaves finished as it is; doInBackground clears it when it
	 * starts.
	 */
	public void sendPwd(String _firm, String _user, String mailAddr) {
		command = 2;
		this.firm = _firm;
		this.user = _user;
		this.mail = mailAddr;
	}

	@Override
	protected Void doInBackground(Void... params) {
		URL url = null;
		HttpURLConnection client = null;

		finished = false;
		error = false;

		try {
			// If the resource is not a valid URL, url stays null and openConnection below throws
			// NullPointerException, which its handler turns into error and the connection dialog.
			String stringUrl = this.mainForm.getString(R.string.app_default_url);
			url = new URL(stringUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {

			client = (HttpURLConnection) url.openConnection();
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";
			final String boundary = "*****";
			// Upper bound for one file read: 1 * 1024 * 1024 = 1,048,576 bytes.
			final int maxBufferSize = 1 * 1024 * 1024;
			client.setRequestMethod("POST");
			client.setRequestProperty("Connection", "Keep-Alive");
			// Both timeouts are in milliseconds, so 100000 gives 100 seconds each for connecting
			// and for reading.
			client.setConnectTimeout(100000);
			client.setReadTimeout(100000);
			client.setUseCaches(false);
			client.setDoInput(true);
			client.setDoOutput(true);

			if (0 == command) {
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("command",
								String.valueOf(command))
						.appendQueryParameter("firm", firm)
						.appendQueryParameter("username", user)
						.appendQueryParameter("password", password);
				// getEncodedQuery percent-encodes non-ASCII text, so the query is pure ASCII and
				// its character count equals its UTF-8 byte count; a firm of "Müller" goes out as
				// "M%C3%BCller", 11 characters and 11 bytes.
				String query = builder.build().getEncodedQuery();
				client.setRequestProperty("Charset", "UTF-8");
				client.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				client.setRequestProperty("Connection", "Keep-Alive");
				client.setRequestProperty("Content-Length",
						Integer.toString(query.length()));
				// open connection
				OutputStream os = client.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
			} else if (1 == command) {

				client.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				client.setRequestProperty("ENCTYPE", "multipart/form-data");

				// here a list of uploaded file is set in the rquest
				for (int i = 0; i < filePaths.size(); i++) {
					// Each file path also travels as a request header, uploaded_file0,
					// uploaded_file1 and so on, besides its form part below.
					String pathToOurFile = filePaths.get(i);
					client.setRequestProperty("uploaded_file"+String.valueOf(i), pathToOurFile);
				}
				// open connection
				DataOutputStream dos = new DataOutputStream(
						client.getOutputStream());
				// Each form field is written as: a delimiter line, its headers, a blank line, then
				// the value followed by CRLF. writeBytes keeps only the low byte of each char, so
				// the values, which may be non-ASCII, are written as UTF-8, as their parts declare.
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"command\""
						+ lineEnd);
				dos.writeBytes("Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
						+ lineEnd);
				dos.writeBytes(lineEnd);

				dos.writeBytes(String.valueOf(command) + lineEnd);
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"firm\""
						+ lineEnd);
				dos.writeBytes("Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
						+ lineEnd);
				dos.writeBytes(lineEnd);

				dos.write((firm + lineEnd).getBytes("UTF-8"));

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"username\""
						+ lineEnd);
				dos.writeBytes("Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
						+ lineEnd);
				dos.writeBytes(lineEnd);
				dos.write((user + lineEnd).getBytes("UTF-8"));

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"password\""
						+ lineEnd);
				dos.writeBytes("Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
						+ lineEnd);
				dos.writeBytes(lineEnd);

				Log.i("send firm", firm);
				Log.i("send username", user);

				dos.write((password + lineEnd).getBytes("UTF-8"));

				// set pbar params
				this.mainForm.setProgressPortion(20);
				// The activity gets a portion of 20 and the file count before any file is sent,
				// and displayProgressStep is then called once after each file's bytes.
				this.mainForm.setNbrOfFiles(filePaths.size());

				for (int i = 0; i < filePaths.size(); i++) {
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					String pathToOurFile = filePaths.get(i);
					// A file part carries only this disposition line before the blank line, with
					// no Content-Type of its own.
					dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file"+String.valueOf(i)+"\";filename=\""
							+ pathToOurFile + "\"" + lineEnd);
					dos.writeBytes(lineEnd);
					// The base path and the relative name are joined with no separator added, so
					// each entry must fit onto the base as it stands.
					String path = AppGlobal.getInternalAppPath(true);

					FileInputStream fileInputStream = new FileInputStream(
							path + pathToOurFile);
					try {
						// available() sizes each chunk, capped at maxBufferSize: a 3,000,000-byte
						// file is read as 1,048,576, 1,048,576 and 902,848 bytes, then available()
						// gives 0, a zero-length read returns 0 and the loop stops. An empty file
						// gets a zero-length buffer, so only the closing CRLF is written.
						int bytesAvailable = fileInputStream.available();

						int bufferSize = Math.min(bytesAvailable, maxBufferSize);
						byte[] buffer = new byte[bufferSize];

						// read file and write it into form...
						int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

						while (bytesRead > 0) {
							// Writes only the bytes this read gave.
							dos.write(buffer, 0, bytesRead);
							bytesAvailable = fileInputStream.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						}
						// The CRLF ends this part's data before the next delimiter line.
						dos.writeBytes(lineEnd);
					} finally {
						// The file is closed even when reading or writing fails, before the
						// exception reaches the handlers below.
						fileInputStream.close();
					}
					
					// update pbar
					this.mainForm.displayProgressStep();
				}


				// close streams
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				// The closing delimiter written just above, with two hyphens after the boundary,
				// ends the multipart body.
				dos.flush();
				dos.close();
			} else if (2 == command) {
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("command",
								String.valueOf(command))
						.appendQueryParameter("firm", firm)
						.appendQueryParameter("username", user)
						.appendQueryParameter("mail", mail);
				String query = builder.build().getEncodedQuery();
				client.setRequestProperty("Charset", "UTF-8");
				client.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				client.setRequestProperty("Connection", "Keep-Alive");
				client.setRequestProperty("Content-Length",
						Integer.toString(query.length()));
				// open connection
				OutputStream os = client.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
			}

			// When a body was written, getOutputStream has already connected and connect on an
			// open connection is ignored; for any other command value the connection is opened
			// here.
			client.connect();

			Log.i("Response", client.getResponseMessage());
			Log.i("ResponseCode", String.valueOf(client.getResponseCode()));

			// Lines are joined with no separator, so a reply of "a=1" and "b=2" on two lines
			// becomes "a=1b=2" and parses as one pair.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					client.getInputStream()));
			String inputLine;
			String inputString = "";
			while ((inputLine = in.readLine()) != null)
				inputString += inputLine;
			in.close();
			Log.i("Incomming:", inputString);

			// A reply "command=0&error=0&success=1" yields the three keys with values "0", "0" and
			// "1". A piece without '=' or ending in '=' maps to "", only the text between the
			// first and second '=' is kept, and a repeated key keeps its last value.
			Map<String, String> queryMap = new ArrayMap<String, String>();

			String[] splitted = inputString.split("&");
			for (int idx = 0; idx < splitted.length; idx++) {
				String[] keyVal = splitted[idx].split("=");
				if (keyVal.length < 2)
					queryMap.put(keyVal[0], "");
				else
					queryMap.put(keyVal[0], keyVal[1]);
			}

			for (Map.Entry<String, String> entry : queryMap.entrySet()) {
				Log.w(entry.getKey(), entry.getValue());
			}

			// check input
			if (queryMap.containsKey("command")) {
				// A reply for another command, or with no command key, triggers no activity
				// callback and the run just finishes. If error or success is missing, get returns
				// null and equals throws NullPointerException, which ends as a connection error.
				if (Integer.toString(command).equals(queryMap.get("command"))) {
					if (queryMap.get("error").equals("0")
							&& queryMap.get("success").equals("1")) {
						// Only the login branches touch error and finished here; finished is set
						// again after the try for every command.
						if (0 == command) {
							error = false;
							finished = true;
							this.mainForm.loggedIn(true);
						} else if (1 == command) {
							this.mainForm.showUploadOk();
						} else if (2 == command) {
							this.mainForm.showPwdReset();
						}
					} else {
						if (0 == command) {
							error = false;
							finished = true;
							this.mainForm.loggedIn(false);
						} else if (1 == command) {
							this.mainForm.showUploadFailed();
						} else if (2 == command) {
							this.mainForm.showNoPwdReset();
						}
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException and ConnectException are caught ahead of IOException because
			// they are its subclasses, as Java requires; each handler logs, appends a line to the
			// activity's debug output and sets error.
			Log.i("NetworkAsyncTask::inBg", "SocketTimeoutException");
			e.printStackTrace();
			this.mainForm.appendDebugStickExec("doInBackground(): SocketTimeoutException\n");
			error = true;
		} catch (IllegalThreadStateException e) {
			Log.i("NetworkAsyncTask::inBg", "IllegalThreadStateException");
			e.printStackTrace();
			this.mainForm.appendDebugStickExec("doInBackground(): IllegalThreadStateException\n");
			error = true;
		} catch (ConnectException e) {
			Log.i("NetworkAsyncTask::inBg", "ConnectException");
			e.printStackTrace();
			this.mainForm.appendDebugStickExec("doInBackground(): ConnectException\n");
			error = true;
		} catch (NullPointerException e) {
			Log.i("NetworkAsyncTask::inBg", "NullPointerException");
			e.printStackTrace();
			this.mainForm.appendDebugStickExec("doInBackground(): NullPointerException\n");
			error = true;
		} catch (IOException e) {
			Log.i("NetworkAsyncTask::inBg", "IOException");
			e.printStackTrace();
			this.mainForm.appendDebugStickExec("doInBackground(): IOException\n");
			error = true;
		} catch (Exception e) {
			Log.i("NetworkAsyncTask::inBg", "Exception");
			e.printStackTrace();
			this.mainForm.appendDebugStickExec("doInBackground(): Exception\n");
			error = true;
		} finally {
			// The connection is released whether the request succeeded or threw.
			if (client != null) {
				client.disconnect();
			}
		}

		// Runs after either outcome, so the connection dialog appears only for runs that reached
		// one of the handlers above.
		if (error)
			this.mainForm.showConnectionDlg();
		finished = true;

		return null;

	}

}
