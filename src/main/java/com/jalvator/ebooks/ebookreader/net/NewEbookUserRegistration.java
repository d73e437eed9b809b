/*
 * Sends a new account's first name, last name, email and password as a URL-encoded form POST on
 * the AsyncTask background thread, then turns the server's plain-text reply into an integer
 * status. The constructor stores the fields and builds an HTTP client with connect and read
 * timeouts. doInBackground posts the form and parses the reply body, and onCancelled shuts the
 * client's connection manager down. The class does not override onPostExecute, so the status
 * reaches callers only through AsyncTask's own result mechanisms.
 */
package com.jalvator.ebooks.ebookreader.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NewEbookUserRegistration extends AsyncTask<Void, Void, Integer> {
    
    /**
     * Codes 0 and 1 are read straight from the server's reply body. The codes -1 and -2 are
     * produced locally when the reply is not a number or the request fails, so a server that
     * literally answered -1 or -2 would be indistinguishable from those local failures.
     */
    static public final int SERVER_ANSWER_USER_ALREADY_EXISTS = 0;
    static public final int SERVER_ANSWER_REGISTRATION_IS_SUCCESSFUL = 1;
    static public final int SERVER_ANSWER_ANY_ERROR = -1;
    static public final int SERVER_CONNECTION_ERROR = -2;
    
    /**
     * Milliseconds, used for both establishing the connection and waiting for data. A stalled
     * request therefore gives up after 30 seconds at either stage.
     */
    private static final int TIMEOUT = 30000;
    
    private DefaultHttpClient mHttpClient;
    
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPassword;
    
    public NewEbookUserRegistration(String firstName, String lastName, String email, String password) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mPassword = password;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        mHttpClient = new DefaultHttpClient(httpParams);
    }
    
    /**
     * The form field names must match what the server expects. The whole reply body must be a bare
     * integer, because Integer.parseInt does not trim, so a reply such as "1" followed by a
     * newline becomes SERVER_ANSWER_ANY_ERROR.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("txtFirstname", mFirstName));
        postParameters.add(new BasicNameValuePair("txtLastname", mLastName));
        postParameters.add(new BasicNameValuePair("txtEmail", mEmail));
        postParameters.add(new BasicNameValuePair("txtPassword", mPassword));
        HttpPost postRequest = new HttpPost(URI.create("https://sec.reader-shop.example/account/register-submit-er.asp"));
        int result;
        try {
            postRequest.setEntity(new UrlEncodedFormEntity(postParameters));
            HttpResponse serverResponse = mHttpClient.execute(postRequest);
            String resultString = EntityUtils.toString(serverResponse.getEntity());
            result = Integer.parseInt(resultString);
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it has to be caught first or its
            // handler would be unreachable. Protocol errors map to the generic error, while every
            // other I/O failure, such as a timeout, maps to the connection error.
            result = SERVER_ANSWER_ANY_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            result = SERVER_CONNECTION_ERROR;
            e.printStackTrace();
        } catch (NumberFormatException e) {
            result = SERVER_ANSWER_ANY_ERROR;
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Closing the connection manager happens on a separate thread so that socket teardown stays
     * off the main thread, where onCancelled runs. Once shut down, the client cannot be reused,
     * which fits AsyncTask's rule that an instance executes only once.
     */
    @Override
    protected void onCancelled() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                mHttpClient.getConnectionManager().shutdown();
            }
        }).start();
        super.onCancelled();
    }
}
