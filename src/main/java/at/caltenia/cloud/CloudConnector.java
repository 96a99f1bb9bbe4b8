/*
 * Handles the HTTP exchanges with a cloud server. The base URL is resolved from stored preferences
 * plus the parsed static data, and most request methods append their own path to it. Each request
 * method checks connectivity and opens an HttpURLConnection, most of them with a 20-second
 * timeout. It then sends JSON or multipart data and returns a CloudResponse that is overwritten
 * only when a response code arrives. A process-wide cookie manager set up by the constructor
 * carries cookies between calls, and the shared connection field and abort flag let
 * abortConnection cut off a running request or transfer.
 */
package at.caltenia.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ProgressBar;

import at.caltenia.predator.PredatorCloudData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConnector {

    private static final String TAG = "Cloud Connector";
    /**
     * Milliseconds, applied separately to the connect and the read timeout, so a stalled server
     * fails a call after 20 seconds in either phase.
     */
    private static int TIMEOUT = 20000;

    /**
     * Created on the first getBaseUrl call and reloaded on each later one, so a changed server
     * selection is seen without a new connector.
     */
    private CloudPreferences preferences;
    private CloudData cloudData;
    private Context context;
    /**
     * The request in progress, kept so abortConnection can disconnect it; request methods set it
     * back to null when done. fetchFile and changePassword do not store their connection here, so
     * for a download only the abort flag takes effect.
     */
    private HttpURLConnection connection;

    /**
     * Tested after each read in the copy loops of fetchFile and uploadSightingImage, so after an
     * abort at most one more buffer is read but not written.
     */
    private Boolean abortConnection = false;

    public CloudConnector(Context _context) {
        context = _context;

        // Installed as the process-wide default, so HttpURLConnection stores cookies from
        // responses such as login and sends them on later requests. Creating another
        // CloudConnector replaces the handler and with it the cookies stored so far.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        cloudData = new CloudData(context);
    }

    public CloudData getCloudData() {
        return cloudData;
    }

    /**
     * Resolves the URL anew on every call: preferences are loaded, the static data is parsed
     * again, and the server entry for the stored ID supplies the URL. Returns null, after logging,
     * when there is no server ID, no static data or no server for that ID. Callers append paths
     * such as "rest/login" directly, so only a URL ending in a slash gives well-formed request
     * URLs.
     */
    public String getBaseUrl() {

        if (preferences == null) {
            preferences = new CloudPreferences(context);
        } else {
            preferences.loadData();
        }

        String serverId = preferences.getServerID();
        String baseUrl = null;

        if (serverId != null) {
            cloudData.parseStaticData();
            StaticData staticData = cloudData.getStaticData();

            if (staticData != null) {
                StaticServer server = staticData.getServerForID(serverId);

                if (server != null) {
                    baseUrl = server.getURL();
                } else {
                    Log.e(TAG, "Could not determine server for id " + serverId);
                }
            } else {
                Log.e(TAG, "Static Data is NULL!");
            }
        } else {
            Log.e(TAG, "Server ID is NULL!");
        }

        return baseUrl;
    }

    /**
     * Uses the fixed static URL rather than getBaseUrl, which itself reads the static data, so
     * this download works before any server is known.
     */
    public void updateStaticFile() {
        fetchFile(cloudData.getStaticUrl(), cloudData.getStaticDataPath());
    }

    public void updatePredatorFile() {

        cloudData.checkDefaultPredatorDataFile();

        // When no base URL is known the download is skipped with only a log entry; fetchFile's
        // result is not passed on either way.
        String baseUrl = getBaseUrl();
        if (baseUrl != null) {
            fetchFile(baseUrl + "static/praedatoren/data.json", cloudData.getPredatorDataPath());
        } else {
            Log.e(TAG, "No Base URL defined -> abort fetch Predator Static File");
        }
    }

    public void abortConnection() {
        // Set before disconnecting so a copy loop that is still running stops at its next check
        // even if the stored connection is null.
        abortConnection = true;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isOnline() {

        // Looks only at the active network; isConnectedOrConnecting also treats a network that is
        // still connecting as online, so a request can still fail with an IOException that the
        // callers log.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        Log.e(TAG, "No Internet Connection found");

        return false;
    }

    /**
     * Replaces path only with a complete copy. This returns true only for HTTP 200 with a
     * complete, non-aborted copy. Offline, non-200 or an IO error returns false.
     */
    public Boolean fetchFile(String url, String path) {
        Boolean success = false;

        if (isOnline()) {
            try {
                Log.d(TAG, "Download File " + url);

                URL javaURL = new URL(url);
                HttpURLConnection httpConn = (HttpURLConnection) javaURL.openConnection();
                httpConn.setConnectTimeout(TIMEOUT);
                httpConn.setReadTimeout(TIMEOUT);

                httpConn.connect();

                // Any code other than 200 leaves path untouched and returns false. Redirects are
                // followed unless uploadSightingImage has already switched following off for the
                // whole process.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpConn.getInputStream();

                    // The copy goes to a temporary file, which replaces path only when complete.
                    File tmp = new File(path + ".tmp");
                    OutputStream os = new FileOutputStream(tmp);
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // The abort flag is checked after each read.
                        while ((bytesRead = is.read(buffer)) != -1 && !abortConnection) {
                            os.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        os.close();
                        is.close();
                    }

                    // The && short-circuits, so an aborted copy is never renamed. A failed rename
                    // also gives false, and in both cases the temporary file is deleted, leaving
                    // whatever was at path before.
                    success = !abortConnection && tmp.renameTo(new File(path));
                    if (!success) {
                        tmp.delete();
                    }
                } else {
                    Log.e(TAG, "Connect to Server: " + httpConn.getResponseCode() + " -> " + httpConn.getResponseMessage());
                }
                httpConn.disconnect();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed URL: " + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "IO Error: " + e.toString());
            }
        }

        return success;
    }

    public CloudResponse login(String username, String password) {

        // -1 means no response: it survives when offline or when an exception is caught, which
        // lets callers tell that apart from an HTTP error code such as 401.
        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline()) {
            HttpURLConnection con = null;
            try {
                JSONObject loginData = new JSONObject();
                loginData.put("username", username);
                loginData.put("password", password);

                URL url = new URL(getBaseUrl() + "rest/login");

                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-type", "application/json");
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);

                // Stored before the body is handed over so abortConnection can disconnect while
                // the request is sent or the reply awaited.
                connection = con;

                // getOutputStream opens the connection itself; closing the writer flushes the JSON
                // body, which has to happen before the response code is read.
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(loginData.toString());
                writer.close();

                con.connect();

                // Only the status code is kept; the response body is never read, so the result's
                // data stays null.
                res.setStatusCode(con.getResponseCode());
            } catch (JSONException e) {
                Log.e("JSON_ERROR", e.toString());
            } catch (MalformedURLException e) {
                Log.e("LOGIN", "Error fetching JSON: " + e.toString());
            } catch (IOException e) {
                Log.e("LOGIN", "Error fetching JSON: " + e.toString());
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        Log.e("LOGIN", "Error fetching JSON: " + e.toString());
                    }
                }
            }
            // Cleared after the finally block so a later abortConnection does not disconnect a
            // finished request.
            connection = null;
        }

        return res;
    }

    public CloudResponse loginCheck() {

        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline()) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(getBaseUrl() + "rest/loginCheck");

                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");
                con.setRequestProperty("Content-type", "application/json");
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);

                connection = con;

                // No explicit connect is needed: getResponseCode sends the GET and waits for the
                // reply, with any cookies the cookie manager kept from earlier responses such as
                // login.
                res.setStatusCode(con.getResponseCode());
            } catch (MalformedURLException me) {
                Log.e("LOGINCHECK", me.toString());
            } catch (IOException ioe) {
                Log.e("LOGINCHECK", ioe.toString());
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        Log.e("LOGINCHECK", e.toString());
                    }
                }
            }
            connection = null;
        }

        return res;
    }

    public CloudResponse changePassword(String username, String password, String new_password) {

        // Same flow as login, but the body also carries new_password and the reply text is read
        // for 200 and 400.
        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline()) {
            HttpURLConnection con = null;
            try {
                JSONObject pwdData = new JSONObject();
                pwdData.put("username", username);
                pwdData.put("password", password);
                pwdData.put("new_password", new_password);

                URL url = new URL(getBaseUrl() + "rest/password");

                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-type", "application/json");
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(pwdData.toString());
                writer.close();

                con.connect();

                int rc = con.getResponseCode();
                res.setStatusCode(rc);

                // error details come with 400, regular content with 200
                InputStream stream = null;
                if (rc == HttpURLConnection.HTTP_BAD_REQUEST) {
                    stream = con.getErrorStream();
                } else if (rc == HttpURLConnection.HTTP_OK) {
                    stream = con.getInputStream();
                }

                // For any code other than 400 or 200 the stream stays null, so only the status
                // code is set and data remains null.
                if (stream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder buf = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Each line gets a trailing newline, so a one-line body {} comes back as
                        // "{}\n".
                        buf.append(line + "\n");
                    }
                    reader.close();
                    res.setData(buf.toString());
                }
            } catch (JSONException e) {
                Log.e("JSON_ERROR", e.toString());
            } catch (MalformedURLException me) {
                Log.e("CHANGEPWD", me.toString());
            } catch (IOException ioe) {
                Log.e("CHANGEPWD", ioe.toString());
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        Log.e("CHANGEPWD", e.toString());
                    }
                }
            }
            connection = null;
        }

        return res;
    }


    /**
     * The cloudData parameter hides the field of the same name, so here it is the sighting being
     * uploaded. progressBar must be non-null whenever the sighting is, since it is used at once.
     * On an exception the bar stays at its last value, 0 or 50.
     */
    public CloudResponse uploadSightingCloud(PredatorCloudData cloudData, ProgressBar progressBar) {
        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline() && cloudData != null) {
            progressBar.setProgress(0);
            HttpURLConnection con = null;
            try {
                JSONObject sightingData = new JSONObject();
                // The request body becomes {"predator": {...sighting fields..., "device":
                // "ANDROID"}}.
                JSONObject predator = cloudData.parseToJSON();
                predator.put("device", "ANDROID");
                sightingData.put("predator", predator);

                URL url = new URL(getBaseUrl() + "restpredators/save");

                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-type", "application/json");
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);

                connection = con;

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(sightingData.toString());
                writer.close();
                // Half the bar marks the body as written; the rest waits on the server's reply.
                progressBar.setProgress(50);

                con.connect();

                int rc = con.getResponseCode();
                res.setStatusCode(rc);

                if (rc == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    StringBuilder buf = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        buf.append(line + "\n");
                    }
                    reader.close();

                    res.setData(buf.toString());
                }
                progressBar.setProgress(100);
            } catch (MalformedURLException me) {
                Log.e("UPLOAD SIGHTING", me.toString());
            } catch (IOException ioe) {
                Log.e("UPLOAD SIGHTING", ioe.toString());
            } catch (JSONException e) {
                Log.e("UPLOAD SIGHTING", e.toString());
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        Log.e("UPLOAD SIGHTING", e.toString());
                    }
                }
            }
            connection = null;
        }

        return res;
    }


    /**
     * Returns null when the transfer was aborted, otherwise a CloudResponse. This request sets no
     * connect or read timeout and is not stored in connection, so only the abort flag stops it.
     */
    public CloudResponse uploadSightingImage(String id, String filepath, String filename, ProgressBar progressBar) {

        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline()) {
            // This is a static setting: it also applies to connections opened later anywhere in
            // the process, including fetchFile's downloads.
            HttpURLConnection.setFollowRedirects(false);

            HttpURLConnection con = null;
            try {

                URL url = new URL(getBaseUrl() + "upload/uploadPredatorSightingImage/" + id);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                String attachmentName = "file";
                String crlf = "\r\n";
                String twoHyphens = "--";
                String boundary = "---------------------------boundary";
                // The closing delimiter is the boundary with two extra hyphens, led by CRLF so the
                // file bytes end before it and followed by CRLF.
                String endBoundary = crlf + twoHyphens + boundary + twoHyphens + crlf;

                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                con.setDoOutput(true);

                // The part header names the form field "file" and the given filename; the header
                // block is completed further down with a Content-length line and a blank line.
                String bodyBeforeFile =
                        twoHyphens + boundary + crlf
                                + "Content-Disposition: form-data; name=\"" + attachmentName + "\"; " +
                                "filename=\"" + filename + "\""
                                + crlf
                                + "Content-Type: application/octet-stream"
                                + crlf
                                + "Content-Transfer-Encoding: binary"
                                + crlf;

                File file = new File(filepath);

                // total body length: part header, file content and closing boundary
                long contentLength = file.length() + endBoundary.length();
                // For a 1000-byte file the first sum is 1000 plus the closing boundary's length.
                // That number goes into the part's own Content-length line.
                String strContentLength = "Content-length: " + contentLength + crlf;
                bodyBeforeFile = bodyBeforeFile + strContentLength + crlf;
                // Then the full header text, including that line and the blank line ending the
                // headers, is added to give the request's length.
                contentLength = contentLength + bodyBeforeFile.length();
                con.setRequestProperty("Content-length", "" + contentLength);
                // Fixed-length streaming sends exactly this many bytes without buffering the body.
                // writeBytes writes one byte per char, so String.length counts the same bytes that
                // go out.
                con.setFixedLengthStreamingMode((int) contentLength);

                con.connect();
                DataOutputStream dos = new DataOutputStream(con.getOutputStream());

                // Header first, then the file bytes, then the closing boundary: the order the
                // multipart body and the declared length need.
                dos.writeBytes(bodyBeforeFile);
                dos.flush();

                int bytesRead;
                long bytesTotal = 0;
                // Bytes per percent, at least 1 to avoid division by zero on files under 100
                // bytes. A 250,000-byte file gives 2,500, so the bar reads 50 after 125,000 bytes.
                long sizePerProgress = Math.max(file.length() / 100, 1);
                int maxBufferSize = 1024;
                byte[] buffer = new byte[maxBufferSize];

                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

                try {
                    while ((bytesRead = bis.read(buffer)) != -1 && !abortConnection) {
                        dos.write(buffer, 0, bytesRead);
                        // Flushing after each 1 KB chunk lets the progress value follow the bytes
                        // actually handed to the connection.
                        dos.flush();
                        bytesTotal += bytesRead;
                        progressBar.setProgress((int) (bytesTotal / sizePerProgress));
                    }
                } finally {
                    bis.close();
                }

                // On abort the closing boundary is never written and no response is read. The null
                // return still runs the finally block, which disconnects.
                if (!abortConnection) {
                    dos.writeBytes(endBoundary);
                    dos.flush();
                    dos.close();

                    int rc = con.getResponseCode();
                    res.setStatusCode(rc);

                    if (rc == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                        StringBuilder buf = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            buf.append(line + "\n");
                        }
                        reader.close();

                        res.setData(buf.toString());
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                Log.e("Upload Image", "File: " + filename + " => " + e.toString());
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        return res;
    }

    /**
     * GET request whose reply text is returned as data on 200, with status -1 and null data when
     * offline or on an error.
     */
    public CloudResponse getPredatorSightingArchive() {

        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline()) {
            HttpURLConnection con = null;
            try {

                URL url = new URL(getBaseUrl() + "restpredators/predatorSightings");

                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");
                // Declares an empty request body for the GET.
                con.setRequestProperty("Content-length", "0");
                con.setRequestProperty("Content-type", "application/json");
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);

                connection = con;

                con.connect();

                int rc = con.getResponseCode();
                res.setStatusCode(rc);

                if (rc == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));

                    StringBuilder buf = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        buf.append(line + "\n");
                    }
                    reader.close();

                    res.setData(buf.toString());
                }
            } catch (MalformedURLException me) {
                Log.e("PredatorSighting", "Error fetching JSON: " + me.toString());
            } catch (IOException ioe) {
                Log.e("PredatorSighting", "Error fetching JSON: " + ioe.toString());
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        Log.e("PredatorSighting", "Error fetching JSON: " + e.toString());
                    }
                }
            }
            connection = null;
        }

        return res;
    }

    /**
     * Posts {"clientid", "device": "ANDROID", "channelid"} as JSON and returns the raw reply text
     * on 200. The log tag LOGIN is used here for errors too.
     */
    public CloudResponse fetchNewsForChannel(String clientID, String channelID) {

        CloudResponse res = new CloudResponse(-1, null);

        if (isOnline()) {
            HttpURLConnection con = null;
            try {
                JSONObject newsRequest = new JSONObject();
                newsRequest.put("clientid", clientID);
                newsRequest.put("device", "ANDROID");
                newsRequest.put("channelid", channelID);

                URL url = new URL(getBaseUrl() + "restnews");

                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-type", "application/json");
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(newsRequest.toString());
                writer.close();

                // Assigned after the body has been handed to the connection; from here
                // abortConnection can disconnect it while the response is awaited.
                connection = con;
                con.connect();

                // getResponseCode sends the buffered body if connect has not, then blocks for the
                // reply up to the read timeout.
                int rc = con.getResponseCode();
                res.setStatusCode(rc);

                if (rc == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    StringBuilder buf = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        buf.append(line + "\n");
                    }
                    reader.close();

                    res.setData(buf.toString());
                }
            } catch (JSONException e) {
                Log.e("JSON_ERROR", e.toString());
            } catch (MalformedURLException e) {
                Log.e("LOGIN", "Error fetching JSON: " + e.toString());
            } catch (IOException e) {
                Log.e("LOGIN", "Error fetching JSON: " + e.toString());
            } finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        Log.e("LOGIN", "Error fetching JSON: " + e.toString());
                    }
                }
            }
            // Cleared after the finally block so later aborts do not touch this finished request.
            connection = null;
        }

        return res;
    }
}
