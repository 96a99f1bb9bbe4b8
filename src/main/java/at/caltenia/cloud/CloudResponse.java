package at.caltenia.cloud;

import java.net.HttpURLConnection;

/**
 * Status code and body of one cloud request. Status -1 means that no HTTP response came.
 */
public class CloudResponse {

    private int statusCode;
    private String data;

    public CloudResponse(int statusCode, String data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isError() {
        return statusCode != HttpURLConnection.HTTP_OK;
    }

    public boolean isErrorBadRequest() {
        return statusCode == HttpURLConnection.HTTP_BAD_REQUEST;
    }

    public boolean isErrorAuthorizationDenied() {
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * The server's text where it sent one, else a short description of the status. Never null.
     */
    public String getError() {
        if (data != null) {
            return data;
        } else if (statusCode == -1) {
            return "Keine Verbindung zum Server";
        } else if (isErrorBadRequest()) {
            return "Ungültige Anfrage";
        } else if (isErrorAuthorizationDenied()) {
            return "Anmeldung abgelehnt";
        }
        return "Serverfehler " + statusCode;
    }
}
