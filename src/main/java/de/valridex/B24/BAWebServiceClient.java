/*
 * Queries a remote lookup service and library sites in the background, then hands each result to
 * the caller's Handler. Each public start method builds a fresh AsyncTask around the one shared
 * Handler. Library searches and the version check send SOAP calls to a fixed endpoint.
 * Authentication and library settings read XML or JSON over plain HTTP(S) GET from the library's
 * own base URL. Every task except the version check wraps its payload in a Pair with a BAWebResult
 * status, so the receiver branches on WS_RESULT_SUCCESS or WS_RESULT_ERROR and a null first
 * element on failure.
 */
package de.valridex.B24;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;

/**
 * Holds no state besides the Handler, so one instance can start any number of overlapping tasks,
 * each with its own result message.
 */
class BAWebServiceClient {

    /**
     * Passed into every task it starts; results come back through this Handler in onPostExecute,
     * not through return values.
     */
    private final Handler mMsgHandler;

    /**
     * Status codes stored in each BAWebResult; on error the text carries the exception, on success
     * it is an empty string.
     */
    final static int WS_RESULT_ERROR    = -1;
    final static int WS_RESULT_SUCCESS  =  1;

     /**
      * The Handler must be non-null, since every task's onPostExecute calls dispatchMessage on it
      * without a check.
      */
     public BAWebServiceClient(Handler msgHandler){

        mMsgHandler = msgHandler;
    }

    /**
     * Only the arguments that match the search type are used: the name for a string search, lat
     * and lng for a location search, the URL for a QR search and none for the full list.
     */
    public void startSearchResultListTask(int intCallFct_c, String entityName_c, double lat_c, double lng_c, String OpacUrl_c)
    {
        try {
            // A search type not covered by these cases starts no task and sends no message, so the
            // caller then waits for a reply that never comes.
            switch (intCallFct_c) {
                case BAActivityResults.AResultsSearchTypeString:
                    new SearchByNameTask(mMsgHandler).execute(entityName_c);
                    break;

                case BAActivityResults.AResultsSearchTypeLocation:
                    new SearchByLocationTask(mMsgHandler).execute(lat_c, lng_c);
                    break;

                case BAActivityResults.AResultsSearchTypeQR:
                    new SearchByUrlTask(mMsgHandler).execute(OpacUrl_c);
                    break;

                case BAActivityResults.AResultsSearchTypeAll:
                    new GetAllTask(mMsgHandler).execute();
                    break;
            }
        }
        catch (Exception e2){
            Log.e("ClientWebService", "Uncaught exception at startSearchResultListTask: \n" + e2.toString());
        }
    }


    /**
     * Finds libraries whose name matches the given text and returns them as a BALibrary list.
     */
    private static class SearchByNameTask extends AsyncTask<String, Void, Pair<ArrayList<BALibrary>, BAWebResult>>
    {
        private final Handler mMsgHandler;

        SearchByNameTask(Handler msgHandler){
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() { }

        /**
         * Runs off the UI thread; any failure in the call, the cast or the parsing ends as an
         * error Pair rather than an exception.
         */
        @Override
        protected Pair<ArrayList<BALibrary>, BAWebResult> doInBackground(String... params) {
            // isEqual false and maxResultCount 10 make it a non-exact search returning at most ten
            // entries.
            SoapObject resultListRequest = new SoapObject("http://lookup.vendor.example/", "GetCustomersByLibraryName");
            resultListRequest.addProperty("libraryName", params[0]);
            resultListRequest.addProperty("isEqual", false);
            resultListRequest.addProperty("maxResultCount", 10);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Sets the ksoap2 envelope to .NET-style encoding, as the endpoint is an asmx service.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(resultListRequest);
            String endpoint_url = "https://services.vendor.example/AppWebservice/LookupService.asmx";
            HttpTransportSE ht = new HttpTransportSE(endpoint_url);
            // Always replaced in the try or the catch, so a null is never returned.
            Pair<ArrayList<BALibrary>, BAWebResult> myResults = null;
            try {
                ht.call("http://lookup.vendor.example/GetCustomersByLibraryName", soapEnvelope);
                // If the response is not a SoapObject, for example a bare primitive, the cast
                // throws and the catch below produces the error result.
                SoapObject response = (SoapObject) soapEnvelope.getResponse();
                // Resultate auslesen

                myResults = new Pair<>(FillLibraryResultListFromSoapResponse(response), new BAWebResult(WS_RESULT_SUCCESS, ""));

            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed SearchByNameTask: \n" + ex.toString());
                // The message joins toString and getMessage; for an exception without a message
                // the second part reads null.
                myResults = new Pair<>(null, new BAWebResult(WS_RESULT_ERROR, ex.toString() + "\n" + ex.getMessage())) ;
            }
            return myResults;
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values) {}
        //endregion

        @Override
        protected void onPostExecute(Pair<ArrayList<BALibrary>, BAWebResult> myResults) {
            // Post it
            Message m = new Message();
            // All four search tasks use this same message code, so the receiver cannot tell which
            // kind of search produced the list.
            m.what = BAActivityResults.WS_MESSAGE_RESULT_LIB_LIST;
            m.obj = myResults;
            // dispatchMessage runs the Handler's callback at once on the UI thread where
            // onPostExecute runs, rather than queuing the message.
            mMsgHandler.dispatchMessage(m);
        }

    }

    /**
     * Asks for libraries near a coordinate and returns them as a BALibrary list.
     */
    private static class SearchByLocationTask extends AsyncTask<Double, Void, Pair<ArrayList<BALibrary>, BAWebResult>> {
        private final Handler mMsgHandler;

        SearchByLocationTask(Handler msgHandler){
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Pair<ArrayList<BALibrary>, BAWebResult> doInBackground(Double... params) {
            SoapObject resultListRequest = new SoapObject("http://lookup.vendor.example/", "GetClosestCustomers");
            // params[0] is latitude and params[1] longitude, matching the order
            // startSearchResultListTask passes them; range is fixed at 100 and results at ten.
            resultListRequest.addProperty("latitude", params[0]);
            resultListRequest.addProperty("longitude", params[1]);
            resultListRequest.addProperty("range", 100);
            resultListRequest.addProperty("maxResultCount", 10);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(resultListRequest);

            // Registered on the envelope before the call, as both coordinate properties are
            // doubles.
            BAUtilMarshalDouble douMar = new BAUtilMarshalDouble();
            douMar.register(soapEnvelope);

            String endpoint_url = "https://services.vendor.example/AppWebservice/LookupService.asmx";
            HttpTransportSE ht = new HttpTransportSE(endpoint_url);
            Pair<ArrayList<BALibrary>, BAWebResult> myResults = null;
            try {
                ht.call("http://lookup.vendor.example/GetClosestCustomers", soapEnvelope);
                SoapObject response = (SoapObject) soapEnvelope.getResponse();
                myResults = new Pair<>(FillLibraryResultListFromSoapResponse(response), new BAWebResult(WS_RESULT_SUCCESS, ""));
            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed SearchByLocationTask: \n" + ex.toString());
                myResults = new Pair<>(null, new BAWebResult(WS_RESULT_ERROR, ex.toString() + "\n" + ex.getMessage())) ;
            }
            return myResults;
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values) {}
        //endregion

        @Override
        protected void onPostExecute(Pair<ArrayList<BALibrary>, BAWebResult> myResults) {
            // Post it
            Message m = new Message();
            m.what = BAActivityResults.WS_MESSAGE_RESULT_LIB_LIST;
            m.obj = myResults;
            mMsgHandler.dispatchMessage(m);
        }
    }

    /**
     * Looks up libraries by a catalogue URL, such as one read from a QR code.
     */
    private static class SearchByUrlTask extends AsyncTask<String, Void, Pair<ArrayList<BALibrary>, BAWebResult>>
    {
        private final Handler mMsgHandler;

        SearchByUrlTask(Handler msgHandler) {
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Pair<ArrayList<BALibrary>, BAWebResult> doInBackground(String... params) {
            SoapObject resultListRequest = new SoapObject("http://lookup.vendor.example/", "GetCustomersByWebOpacUrl");
            // Only the /mobile segment is removed here, unlike the authentication and settings
            // tasks, which also strip /index.aspx.
            String fixedOpacUrl = params[0].replace("/mobile", "");
            resultListRequest.addProperty("webOpacUrl", fixedOpacUrl);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(resultListRequest);
            String endpoint_url = "https://services.vendor.example/AppWebservice/LookupService.asmx";
            HttpTransportSE ht = new HttpTransportSE(endpoint_url);
            Pair<ArrayList<BALibrary>, BAWebResult> myResults = null;
            try {
                ht.call("http://lookup.vendor.example/GetCustomersByWebOpacUrl", soapEnvelope);
                SoapObject response = (SoapObject) soapEnvelope.getResponse();
                myResults = new Pair<>(FillLibraryResultListFromSoapResponse(response), new BAWebResult(WS_RESULT_SUCCESS, ""));
            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed SearchByUrlTask: \n" + ex.toString());
                myResults = new Pair<>(null, new BAWebResult(WS_RESULT_ERROR, ex.toString() + "\n" + ex.getMessage())) ;
            }
            return myResults;
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values)  {}
        //endregion

        @Override
        protected void onPostExecute(Pair<ArrayList<BALibrary>, BAWebResult> myResults) {
            // Post it
            Message m = new Message();
            m.what = BAActivityResults.WS_MESSAGE_RESULT_LIB_LIST;
            m.obj = myResults;
            mMsgHandler.dispatchMessage(m);
        }
    }

    /**
     * Fetches every library the service knows, with no input parameters.
     */
    private static class GetAllTask extends AsyncTask<String, Void, Pair<ArrayList<BALibrary>, BAWebResult>> {
        private final Handler mMsgHandler;

        GetAllTask(Handler msgHandler) {
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Pair<ArrayList<BALibrary>, BAWebResult> doInBackground(String... params) {
            // The request has no properties; execute is called without arguments, so params stays
            // empty and is never read.
            SoapObject resultListRequest = new SoapObject("http://lookup.vendor.example/", "GetAllCustomers");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(resultListRequest);
            String endpoint_url = "https://services.vendor.example/AppWebservice/LookupService.asmx";
            HttpTransportSE ht = new HttpTransportSE(endpoint_url);
            Pair<ArrayList<BALibrary>, BAWebResult> myResults = null;
            try {
                ht.call("http://lookup.vendor.example/GetAllCustomers", soapEnvelope);
                SoapObject response = (SoapObject) soapEnvelope.getResponse();
                myResults = new Pair<>(FillLibraryResultListFromSoapResponse(response), new BAWebResult(WS_RESULT_SUCCESS, ""));
            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed GetAllTask: \n" + ex.toString());
                myResults = new Pair<>(null, new BAWebResult(WS_RESULT_ERROR, ex.toString() + "\n" + ex.getMessage())) ;
            }
            return myResults;
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values) {}
        //endregion

        @Override
        protected void onPostExecute(Pair<ArrayList<BALibrary>, BAWebResult> myResults) {
            // Post it
            Message m = new Message();
            m.what = BAActivityResults.WS_MESSAGE_RESULT_LIB_LIST;
            m.obj = myResults;
            mMsgHandler.dispatchMessage(m);
        }
    }


    /**
     * All four strings go into the task's params in this order: base URL, user name, password, app
     * version.
     */
    public void startAuthenticationResultTask(String inUrl_c, String userName_c, String userPw_c, String version_c)
    {
        try {
            new AuthenticationTask(mMsgHandler).execute(inUrl_c, userName_c, userPw_c, version_c);
        }
        catch (Exception e2){
            Log.e("ClientWebService", "Uncaught exception at startAuthenticationResultTask: \n" + e2.toString());
        }
    }

    /**
     * Logs a user in at the library's own site and returns a BAUser filled from the XML reply.
     */
    private static class AuthenticationTask extends AsyncTask<String, Void, Pair<BAUser, BAWebResult>>
    {
        private final Handler mMsgHandler;
        AuthenticationTask(Handler msgHandler){
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Pair<BAUser, BAWebResult> doInBackground(String... params) {
            BAUser user = null;
            try {
                // /mobile und /index.aspx werden aus der URL entfernt
                String fixedOpacUrl = params[0].replace("/mobile", "").replace("/index.aspx", "").trim();
                // The text is forced to HTTPS by replacing http with https whenever no https is
                // found in it, since the connection below is cast to HttpsURLConnection.
                String httpsUrl = (!fixedOpacUrl.contains("https")) ? fixedOpacUrl.replace("http", "https") : fixedOpacUrl;
                String authUrlSuffixName = getAuthUrlSuffixName(params[3]);
                // Zugangsdaten für die Query kodieren
                String userNameParam = URLEncoder.encode(String.valueOf(params[1]), "UTF-8");
                // Both credentials are URL-encoded as UTF-8 so characters such as & or space
                // cannot break the query string; String.valueOf turns a null into the text null.
                String userPwParam = URLEncoder.encode(String.valueOf(params[2]), "UTF-8");
                URL l_url = new URL(httpsUrl + "/service/userdata.aspx?xml=1&ir=1&sno="+userNameParam+"&pwd="+userPwParam+"&device=3" + authUrlSuffixName);
                // The user object takes the raw, unencoded credentials before any network call,
                // but it is discarded if anything later fails.
                user = new BAUser();
                user.setUserName(params[1]);
                user.setPassword(params[2]);
                HttpsURLConnection conn = (HttpsURLConnection) l_url.openConnection();
                // Redirects are not followed, so a 301 reply is handled right here instead of
                // being resolved to another location.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                conn.connect();
                int responseCode = conn.getResponseCode();
                // A 301 is treated like success and its body is parsed as XML; any other code
                // leads to the throw below.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    InputStream in = conn.getInputStream();
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                    // Fields are filled from the direct children of the root element of the reply.
                    BAUser.fillUserFromNodeList(user, doc.getDocumentElement().getChildNodes());

                    // A failed close is only logged; the user parsed above is still returned as
                    // success.
                    try{
                        in.close();
                    }catch (IOException e2){
                        Log.e("ClientWebService", "Failed to close InputStream: \n" + e2.toString());
                    }
                } else {
                    // A bare Exception, so the error text reads java.lang.Exception followed by
                    // null.
                    throw new Exception();
                }
            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed Authenticationtask: \n" + ex.toString());
                // Returns early, so the success Pair below is reached only when the whole try
                // completed.
                return new Pair<>(null, new BAWebResult(WS_RESULT_ERROR, ex.toString() + "\n" + ex.getMessage()));
            }
            return new Pair<>(user, new BAWebResult(WS_RESULT_SUCCESS, ""));
        }

        /**
         * Threshold for getAuthUrlSuffixName; compared part by part as integers.
         */
        private static final String authUrlSuffixNameMinVersion = "4.7.1.0";
        public static String getAuthUrlSuffixName(String inVersion_c) {
            String[] vals1 = authUrlSuffixNameMinVersion.split("\\.");
            String[] vals2 = inVersion_c.split("\\.");
            int length = Math.max(vals1.length, vals2.length);
            for (int i = 0; i < length; i++) {
                // missing parts count as 0
                int minPart = (i < vals1.length) ? Integer.parseInt(vals1[i]) : 0;
                int inPart = (i < vals2.length) ? Integer.parseInt(vals2[i]) : 0;
                // The first differing part decides; later parts are not looked at, so 4.6.9 is
                // lower than 4.7.1.0.
                if (inPart < minPart) {
                    return "";
                }
                if (inPart > minPart) {
                    return "&getName=1";
                }
            }
            // the versions are equal
            return "&getName=1";
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values) {}
        //endregion

        @Override
        protected void onPostExecute(Pair<BAUser, BAWebResult> myResults) {
            // Post it
            Message m = new Message();
            // The receiver gets the Pair of BAUser and BAWebResult under this code.
            m.what = BAActivityResults.WS_MESSAGE_RESULT_USER_AUTH;
            m.obj = myResults;
            mMsgHandler.dispatchMessage(m);
        }
    }

    /**
     * The URL is the library's base address; the task adds the settings path itself.
     */
    public void startLibrarySettingsTask(String inUrl_c)
    {
        try {
            new LibrarySettingsTask(mMsgHandler).execute(inUrl_c);
        }
        catch (Exception e2){
            Log.e("ClientWebService", "Uncaught exception at startLibrarySettingsTask: \n" + e2.toString());
        }
    }

    /**
     * Loads a library's app settings as JSON and wraps them with a status for the Handler.
     */
    private static class LibrarySettingsTask extends AsyncTask<String, Void, Pair<BALibrarySettings, BAWebResult>>
    {
        private final Handler mMsgHandler;
        LibrarySettingsTask(Handler msgHandler){
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Pair<BALibrarySettings, BAWebResult> doInBackground(String... params) {
            BALibrarySettings libSettings = null;
            try {
                // GetLibrarySettings never throws; it signals every failure by returning null.
                libSettings = GetLibrarySettings(params[0]);
                // Turns the silent null into an exception so the receiver gets an error status
                // with the URL in its text.
                if (libSettings == null) {
                    throw new IOException("No library settings from " + params[0]);
                }
                return new Pair<>(libSettings, new BAWebResult(WS_RESULT_SUCCESS, ""));
            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed LibrarySettingsTask: \n" + ex.toString());
                return new Pair<>(null, new BAWebResult(WS_RESULT_ERROR, ex.toString() + "\n" + ex.getMessage()));
            }
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values) {}
        //endregion

        @Override
        protected void onPostExecute(Pair<BALibrarySettings, BAWebResult> myResults) {
            // Post it
            Message m = new Message();
            m.what = BAActivityResults.WS_MESSAGE_RESULT_LIBRARY_SETTINGS;
            m.obj = myResults;
            mMsgHandler.dispatchMessage(m);
        }

        /**
         * Returns null on a bad URL, a network error, a status other than 200 or 301, or a failure
         * while filling the settings, as the empty catch swallows every exception.
         */
        public static BALibrarySettings GetLibrarySettings(String inOpacUrl_c){
            BALibrarySettings libSettings = null;
            try {
                // /mobile und /index.aspx werden aus der URL entfernt
                String fixedOpacUrl = inOpacUrl_c.replace("/mobile", "").replace("/index.aspx", "").trim();
                // Unlike authentication, the scheme is kept as given, so an http base URL is
                // fetched over plain HTTP.
                URL myurl = new URL(fixedOpacUrl + "/service/B24AppSettings.ashx");

                HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                // Sets a Content-Type header on a GET that sends no body.
                conn.addRequestProperty("Content-Type", "application/json; charset=iso-8859-1");
                conn.connect();
                int responseCode = conn.getResponseCode();
                // As in authentication, a 301 body is read as if it were the settings.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    InputStream in = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String data = stringBuilder.toString();
                    libSettings = new BALibrarySettings();
                    // Settings are filled in place on the new object; if this throws, the catch
                    // leaves the object assigned, so a partly filled object is returned.
                    BALibrarySettings.fillLibrarySettingFromJson(libSettings, data);

                    try{
                        in.close();
                    }catch (IOException e2){
                        Log.e("ClientWebService", "Failed to close InputStream: \n" + e2.toString());
                    }
                }
            }catch (Exception ex){ }
            // Stays null unless the success branch ran.
            return libSettings;
        }
    }

    /**
     * Sends the build's VERSION_CODE together with a fixed second parameter of 1.
     */
    void startVersionResultTask()
    {
        try {
            // The order matters: params[0] becomes currentBuildVersionCode and params[1] becomes
            // osType.
            new GetLatestVersionTask(mMsgHandler).execute(BuildConfig.VERSION_CODE, 1);
        }
        catch (Exception e2){
            Log.e("ClientWebService", "Uncaught exception at startAuthenticationResultTask: \n" + e2.toString());
        }
    }

    /**
     * Asks the service whether a newer build exists and notifies the Handler only when one does.
     */
    private static class GetLatestVersionTask extends AsyncTask<Integer, Void, BAVersionRequestResult> {
        private final Handler mMsgHandler;

        GetLatestVersionTask(Handler msgHandler) {
            mMsgHandler = msgHandler;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected BAVersionRequestResult doInBackground(Integer... params) {
            SoapObject resultListRequest = new SoapObject("http://lookup.vendor.example/", "GetLatestVersion");
            resultListRequest.addProperty("currentBuildVersionCode", params[0]);
            resultListRequest.addProperty("osType", params[1]);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(resultListRequest);
            String endpoint_url = "https://services.vendor.example/AppWebservice/LookupService.asmx";
            HttpTransportSE ht = new HttpTransportSE(endpoint_url);
            BAVersionRequestResult myResults = null;
            try {
                ht.call("http://lookup.vendor.example/GetLatestVersion", soapEnvelope);
                SoapObject response = (SoapObject) soapEnvelope.getResponse();
                myResults = FillVersionResultFromSoapResponse(response);
            } catch (final Exception ex) {
                Log.e("ClientWebService", "Failed GetAllTask: \n" + ex.toString());
                // A failure yields a result with both flags false, so onPostExecute sends nothing
                // and the error is seen only in the log.
                myResults = new BAVersionRequestResult(false,false, "");
            }
            return myResults;
        }

        //region not in use
        @Override
        protected void onProgressUpdate(Void... values) {}
        //endregion

        @Override
        protected void onPostExecute(BAVersionRequestResult myResults) {
            // Unlike the other tasks, no message is sent when no update is available, so the
            // receiver hears of this check only for a newer version.
            if(myResults.getIsNewVersionAvailable()){
                Message m = new Message();
                m.what = BAActivityResults.WS_MESSAGE_RESULT_VERSION_UPDATE;
                m.obj = myResults;
                mMsgHandler.dispatchMessage(m);
            }
        }
    }

    /**
     * Reads three response properties by position: two booleans, then a text. parseBoolean yields
     * true only for the text true in any case, so a missing or odd value counts as false. ksoap2
     * renders an empty element as anyType{}, which is mapped to an empty string.
     */
    private static BAVersionRequestResult FillVersionResultFromSoapResponse(SoapObject soapResponse_c){

            // Building ab Result
            return new BAVersionRequestResult(
                    Boolean.parseBoolean( soapResponse_c.getPropertyAsString(0)),
                    Boolean.parseBoolean( soapResponse_c.getPropertyAsString(1)),
                    (soapResponse_c.getPropertyAsString(2).equals("anyType{}")) ? "" : soapResponse_c.getPropertyAsString(2) );

    }

    /**
     * Each top-level property is one library, turned into a BALibrary from positions 0, 1, 2, 4,
     * 5, 6 and 7; position 3 is not read. Position 0 is parsed as an int, positions 4, 5 and 7 as
     * doubles, the rest taken as text.
     */
    private static ArrayList<BALibrary>  FillLibraryResultListFromSoapResponse(SoapObject soapResponse_c){

        ArrayList<BALibrary> resultList = new ArrayList<BALibrary>();

        // An empty response gives an empty list, which still counts as success for the calling
        // task.
        for (int i = 0; i <  soapResponse_c.getPropertyCount(); i++) {
            // An entry that is not a SoapObject, or a numeric field that is not a SoapPrimitive or
            // does not parse, throws, and the task reports an error for the whole list.
            SoapObject po = (SoapObject)soapResponse_c.getProperty(i);
            // Building ab Result
            resultList.add(new BALibrary(
                    Integer.parseInt(((SoapPrimitive)po.getProperty(0)).getValue().toString()),
                    po.getProperty(1).toString(),
                    po.getProperty(2).toString(),
                    Double.parseDouble(((SoapPrimitive)po.getProperty(4)).getValue().toString()),
                    Double.parseDouble(((SoapPrimitive)po.getProperty(5)).getValue().toString()),
                    po.getProperty(6).toString(),
                    Double.parseDouble(((SoapPrimitive)po.getProperty(7)).getValue().toString())
            ));
        }
        // The list keeps the service's order.
        return resultList;
    }
}
