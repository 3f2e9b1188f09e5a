/*
 * Posts a JSON body to SERVER plus "/" plus a service name and parses the reply as JSON. Both
 * public call methods first run checkHostVerification, which installs a TLS socket factory as the
 * process-wide HttpsURLConnection default once, guarded by a static flag. They then go through
 * sendPost. Any failure along the way is logged and becomes a null result, so callers must handle
 * null.
 */
package com.brasato.streamza;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class WebServiceUtil {

    /**
     * Set after the first attempt whether or not it succeeded, so the TLS setup is tried once per
     * process.
     */
    public static boolean hostVerificationDone = false;

    public static final String SERVER = "https://streamservice.example";

    public static String getFileStoreSuffix() {
        String suffix = "";
        try {
            String[] rem = SERVER.split(Pattern.quote("://"));
            String[] hostAndPort = rem[1].split(Pattern.quote(":"));
            suffix = hostAndPort[0] + "." + hostAndPort[1];
            suffix = suffix.replace(".", "");
        } catch (Exception e) {
        }
        return suffix;
    }

    /**
     * Works like callRemoteService, except that a null request becomes {}, so the body is never
     * null.
     */
    public static JSONObject callSingleService(String name, JSONObject jsonObject) {
        JSONObject respData = null;

        try {

            checkHostVerification();

            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }

            Map results = sendPost(SERVER + "/" + name, jsonObject.toString());
            String resp = (String) results.get("response");
            respData = new JSONObject(resp);
        } catch (Exception e) {
            try {
                Log.e("CONSOLE", e.getMessage(), e);
            } catch (Exception e1) {
                Log.e("CONSOLE", e1.getMessage(), e1);
            }
        }
        return respData;
    }

    /**
     * data must not be null: its toString would throw, which is logged and makes the method return
     * null.
     */
    public static JSONObject callRemoteService(String service, JSONObject data) {
        JSONObject respData = null;

        try {

            checkHostVerification();

            Map results = sendPost(SERVER + "/" + service, data.toString());
            String resp = (String) results.get("response");
            respData = new JSONObject(resp);
        } catch (Exception e) {
            try {
                Log.e("CONSOLE", e.getMessage(), e);
            } catch (Exception e1) {
                Log.e("CONSOLE", e1.getMessage(), e1);
            }
        }

        return respData;
    }

    /**
     * Returns a map with "responseCode", "responseMessage" and "response". Keys stored before an
     * exception are kept, and a missing "response" makes the callers' JSON parse throw, so they
     * return null.
     */
    private static Map sendPost(String service, String data) {
        Map postResult = new HashMap();
        HttpURLConnection con = null;
        try {

            URL url = new URL(service);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // The body goes as UTF-8 bytes, so text beyond ASCII arrives intact.
            wr.write(data.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            String responseMessage = con.getResponseMessage();

            postResult.put("responseCode", responseCode);
            postResult.put("responseMessage", responseMessage);

            // getInputStream throws for HTTP error statuses (400 and above), so no body is stored
            // for an error reply.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string; JSON parsing is unaffected.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            postResult.put("response", response.toString());

        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        } finally {
            // Frees the connection's socket, also when a step above failed.
            if (con != null) {
                con.disconnect();
            }
        }

        return postResult;
    }

    private static void checkHostVerification() {
        if (!hostVerificationDone) {
            try {
                // Default trust managers and hostname verification are kept.
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
            } catch (Exception e) {
                Log.e("CONSOLE", e.getMessage(), e);
            } finally {
                hostVerificationDone = true;
            }
        }
    }
}
