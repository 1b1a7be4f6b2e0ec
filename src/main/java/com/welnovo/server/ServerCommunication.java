/*
 * Builds and sends the app's HTTP calls to a provisioning server, whose address comes from string
 * resources, and to a navigator server, whose public address fields must be assigned before the
 * navigator methods are used. Each public method assembles a URL or form body from its arguments
 * and from state held in Main, such as the local user and map position, then hands it to request
 * for GET, post_request for POST, or RequestGoogle. These return the response text, or a small
 * JSON error object instead of throwing. Every call blocks, so callers run it off the UI thread,
 * as MyServices_controller does.
 */
package com.welnovo.server;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.syritro.cammeo.rs.Main;
import com.syritro.cammeo.rs.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServerCommunication {
    Main main;
    /**
     * Connect timeout in milliseconds, applied by request and RequestGoogle; post_request sets no
     * timeout.
     */
    int connectionTimeout = 5000;
    /**
     * Filled in the constructor and sent as a header; remains empty if the lookup throws.
     */
    String IMEI = "";
    String version = "";
    List<Server> servers = new ArrayList<Server>();

    String provision_IP;
    String provision_PORT;
    String provision_HTTPS_PORT;
    /**
     * Null until assigned, in which case navigator URLs would contain the text "null".
     */
    public String navigator_IP;
    public String navigator_port;
    public String navigator_group_id;
    public String master_group_id;
    public String destination_required;
    public String fix_dispatch_queue;

    public ServerCommunication(Main mainActivity) {
        this.main = mainActivity;
        this.provision_IP = mainActivity.getString(R.string.provision_IP);
        this.provision_PORT = mainActivity.getString(R.string.provision_PORT);
        this.provision_HTTPS_PORT = mainActivity.getString(R.string.provision_HTTPS_PORT);
        this.master_group_id = mainActivity.getString(R.string.master_group_id);
        // Default sent by registerService until a caller changes it.
        this.fix_dispatch_queue = "0";

        // Version and IMEI share one try, so a failure reading the version also leaves IMEI empty;
        // a missing phone permission likewise leaves IMEI empty.
        try {
            version = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
            IMEI = this.getDeviceIMEI();
        } catch (Exception ex) {
        }
    }

    // resetuje haslo uzytkownika
    public String resetPassword(String phone_number, String email) {
        // Both values are percent-encoded so characters such as & or = cannot split the form body.
        String data = "phone_number=" + URL_encode(phone_number) + "&email=" + URL_encode(email);
        String url = "http://" + provision_IP + ":" + provision_PORT + "/resetPassword/";
        return post_request(url, data);
    }

    // zwraca informacje o uslugach
    public String getMyServices() {
        return request("http://" + provision_IP + ":" + provision_PORT + "/getMyServices/" + main.localUser.getUserID());
    }

    // zwraca liste podpowiedzi ulic
    public String getStreetAutoSuggest(String street, String group_id) {
        // The street is encoded so spaces and slashes stay inside one path segment.
        return request("http://" + navigator_IP + ":" + navigator_port + "/getStreetSuggest/" + navigator_group_id + "/" + URL_encode(street));
    }

    // zwraca liste podpowiedzi miast
    public String getCityAutoSuggest(String city, String group_id) {
        return request("http://" + navigator_IP + ":" + navigator_port + "/getCitySuggest/" + URL_encode(city));
    }

    // zwraca ulubione
    public String getFavorites() {
        return request("http://" + provision_IP + ":" + provision_PORT + "/getFavorites/" + main.localUser.getUserID());
    }

    // usuwa ulubione
    public String deleteFavorite(String favorite_id) {
        return request("http://" + provision_IP + ":" + provision_PORT + "/deleteFavorites/" + main.localUser.getUserID() + "/" + favorite_id);
    }

    // insertuje ulubione
    public String insertFavorite() {
        // Reads the form fields straight from main.registerForm and the pickup point from
        // gmapController.location, which must be non-null. Coordinates are appended as Java double
        // text, e.g. 52.1, without encoding.
        String data =
                "user_id=" + main.localUser.getUserID() +
                        "&group_id=" + navigator_group_id +
                        "&from_address=" + URL_encode(main.registerForm.etFromAddress.getText().toString()) +
                        "&from_house_no=" + URL_encode(main.registerForm.etFromHouseNo.getText().toString()) +
                        "&from_city=" + URL_encode(main.registerForm.etFromCity.getText().toString()) +
                        "&passenger_count=" + URL_encode(main.registerForm.spinnerPassengerCount.getSelectedItem().toString()) +
                        "&to_address=" + URL_encode(main.registerForm.etToAddress.getText().toString()) +
                        "&to_house_no=" + URL_encode(main.registerForm.etToHouseNo.getText().toString()) +
                        "&to_city=" + URL_encode(main.registerForm.etToCity.getText().toString()) +
                        "&details=" + URL_encode(main.registerForm.etDetails.getText().toString()) +
                        "&from_lat=" + main.gmapController.location.getLatitude() +
                        "&from_lng=" + main.gmapController.location.getLongitude();
        String url = "http://" + provision_IP + ":" + provision_PORT + "/insertFavorite/";
        return post_request(url, data);
    }

    // zwraca informacje o drodze pomiedzy 2 miejscami
    public String requestRoute(String lat1, String lng1, String lat2, String lng2) {
        // Origin and destination are sent as "lat%20lng", %20 being an encoded space, e.g. "52.1"
        // and "21.0" give origin=52.1%2021.0.
        String url = main.getString(R.string.directions_url) + "?origin=" +
                lat1 + "%20" + lng1 +
                "&destination=" + lat2 + "%20" + lng2 + "&sensor=true";

        return RequestGoogle(url);
    }

    // enkoduje uri
    private String URL_encode(String input) {
        String output = "";

        // Any exception from encoding yields an empty string rather than stopping the request.
        try {
            output = Uri.encode(input);
        } catch (Exception ex) {
        }

        return output;
    }

    // Wysyla zapytanie do wybranego adresu url uzywajac 'GET'
    public String RequestGoogle(String url) {
        // Unlike request, this sends none of the app headers, and on failure returns a body keyed
        // "status" rather than "response", so callers must check "status".
        String result = "";
        try {

            // create url connection
            URL mURL = new URL(url);
            URLConnection urlCon = mURL.openConnection();

            urlCon.setRequestProperty("Accept-Encoding", "");
            urlCon.setConnectTimeout(connectionTimeout);

            // retrieve result
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlCon.getInputStream()));
            try {
                String line;
                // readLine drops line breaks, so the lines are joined with no separator; JSON
                // replies still parse.
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            result = "{\"status\":\"connectionError\"}";
        }


        return result;
    }

    // anuluje zamowienie taxi
    public String cancelService(String service_number) {
        return request("http://" + navigator_IP + ":" + navigator_port + "/cancelService/" + service_number + "/" + main.localUser.getUserID());
    }

    // zwraca ostatnia rejestracje uslugi
    public String GetLastServiceRegistration() {
        // Uses the provisioning server and master_group_id, not the navigator server.
        return request("http://" + provision_IP + ":" + provision_PORT +
                "/GetLastServiceRegistration/" + master_group_id + "/" + main.localUser.getUserID());
    }

    // pobiera status zamowienia taxi
    public String fetchServiceStatus() {
        return request("http://" + navigator_IP + ":" + navigator_port + "/fetchServiceStatus/" + main.localUser.getUserID());
    }

    // pobiera gps pozycje taxi
    public String getGPSposition(String service_number) {
        return request("http://" + navigator_IP + ":" + navigator_port + "/getGPSposition/" + service_number);
    }

    // pobiera adres url i wysyla zapytanie registerService
    public String registerService(String from_address, String from_house_no, String from_city,
                                  String to_address, String to_house_no, String to_city, String passenger_count,
                                  String details) {

        // The pickup point comes from gmapController.lat and lng, not from location as in
        // insertFavorite. phone_number and passenger_name come from localUser; passenger_count and
        // the coordinates are sent unencoded.
        String data = "master_group_id=" + master_group_id +
                "&group_id=" + navigator_group_id +
                "&user_id=" + main.localUser.getUserID() +
                "&fix_dispatch_queue=" + fix_dispatch_queue +
                "&from_lat=" + main.gmapController.lat +
                "&from_lng=" + main.gmapController.lng +
                "&phone_number=" + URL_encode(main.localUser.getPhoneNumber()) +
                "&from_address=" + URL_encode(from_address) +
                "&from_house_no=" + URL_encode(from_house_no) +
                "&from_city=" + URL_encode(from_city) +
                "&to_address=" + URL_encode(to_address) +
                "&to_house_no=" + URL_encode(to_house_no) +
                "&to_city=" + URL_encode(to_city) +
                "&passenger_count=" + passenger_count +
                "&details=" + URL_encode(details) +
                "&passenger_name=" + URL_encode(main.localUser.getPassengerName());

        String url = "http://" + navigator_IP + ":" + navigator_port + "/registerService";
        return post_request(url, data);
    }

    // zwraca liste grup
    public String getGroups() {
        return request("http://" + provision_IP + ":" + provision_PORT + "/getGroups/" + master_group_id);
    }

    // zwraca id serweraHost bazujac na lokalizacji uzytkownika
    public String getServerByGeo(String lat, String lng) {
        // lat and lng are pasted into the path as given, so they must already be path-safe text
        // such as "52.1".
        return request("http://" + provision_IP + ":" + provision_PORT + "/getGroupIdByUserPosition/" + master_group_id + "/" + lat + "/" + lng);
    }

    // 'Loguje' nowego uzytkownika
    public String logInUser(String email, String password) {
        // Login, user update and registration use HTTPS on provision_HTTPS_PORT, with credentials
        // sent in the POST body rather than in the URL.
        String url = "https://" + provision_IP + ":" + provision_HTTPS_PORT + "/logInUser/" + this.master_group_id;
        String data = "email=" + URL_encode(email) + "&password=" + URL_encode(password);
        return post_request(url, data);
    }

    // updejtuje nowego uzytkownika (edycja)
    public String updateUser(String first_name, String last_name, String address, String house_number,
                             String city, String phone_number, String email, String password) {
        String url = "https://" + provision_IP + ":" + provision_HTTPS_PORT + "/updateUser/" + this.master_group_id;
        String data = "user_id=" + this.main.localUser.getUserID() +
                "&first_name=" + URL_encode(first_name) +
                "&last_name=" + URL_encode(last_name) +
                "&address=" + URL_encode(address) +
                "&house_number=" + URL_encode(house_number) +
                "&city=" + URL_encode(city) +
                "&phone_number=" + URL_encode(phone_number) +
                "&email=" + URL_encode(email) +
                "&password=" + URL_encode(password);

        // Logs the user id being updated before the request is sent.
        this.main.DebugLog("rstpas", this.main.localUser.getUserID(), false);
        return post_request(url, data);
    }

    // rejestruje nowego uzytkownika
    public String registerUser(String first_name, String last_name, String address, String house_number,
                               String city, String phone_number, String email, String password) {
        String url = "https://" + provision_IP + ":" + provision_HTTPS_PORT + "/registerUser/" + this.master_group_id;
        String data = "first_name=" + URL_encode(first_name) +
                "&last_name=" + URL_encode(last_name) +
                "&address=" + URL_encode(address) +
                "&house_number=" + URL_encode(house_number) +
                "&city=" + URL_encode(city) +
                "&phone_number=" + URL_encode(phone_number) +
                "&email=" + URL_encode(email) +
                "&password=" + URL_encode(password);

        return post_request(url, data);
    }

    // wysyla zapytanie 'GET'
    private String request(String url) {
        // Sends the device id, app version, OS name and a fixed user agent as headers, and joins
        // the reply lines into one string.
        String result = "";
        main.DebugLog("SrvR", url, false);
        try {

            URL mURL = new URL(url);
            URLConnection urlCon = mURL.openConnection();
            urlCon.setRequestProperty("Accept-Encoding", "");
            urlCon.setConnectTimeout(connectionTimeout);
            urlCon.setRequestProperty("imei", IMEI);
            urlCon.setRequestProperty("ver", version);
            urlCon.setRequestProperty("os", "android");
            urlCon.setRequestProperty("user-agent", "navigator");

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlCon.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } finally {
                in.close();
            }
            // a reply that is not JSON, such as an error page, fails like a lost connection
            new JSONObject(result);
        } catch (Exception ex) {
            // Failures of every kind, such as a connect timeout, an HTTP error status that makes
            // getInputStream throw, or a non-JSON body, produce this same body, which
            // MyServices_controller checks for.
            result = "{\"response\":\"connectionError\"}";
            main.DebugLog("Srv2", ex.toString(), true);
        }

        // Logs the final result, whether it came from the server or is the error body.
        main.DebugLog("Srv1", result, false);
        return result;
    }

    // wysyla zapytanie 'POST
    private String post_request(String url, String data) {
        // Unlike request, this sends only the imei and user-agent headers and sets no connect
        // timeout.
        main.DebugLog("SrvR", url, false);
        try {

            URL obj = new URL(url);
            // The cast holds for both http and https URLs, since an https connection is a subclass
            // of HttpURLConnection.
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            //add reuqest header
            con.setRequestMethod("POST");
            // Output must be enabled before getOutputStream; opening the output stream is what
            // sends the body.
            con.setDoOutput(true);
            con.setRequestProperty("imei", IMEI);
            con.setRequestProperty("user-agent", "navigator");

            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            try {
                // writeBytes keeps only the low byte of each char, so the body depends on
                // URL_encode having turned non-ASCII text into %XX escapes.
                wr.writeBytes(data);
                wr.flush();
            } finally {
                wr.close();
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            try {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                in.close();
            }
            // a reply that is not JSON, such as an error page, fails like a lost connection
            new JSONObject(response.toString());

            main.DebugLog("SrvR", response.toString(), false);
            return response.toString();
        } catch (Exception ex) {
            main.DebugLog("Srv4", ex.toString(), true);
            // Returns the same error body as request, so callers handle GET and POST failures
            // alike.
            return "{\"response\":\"connectionError\"}";
        }
    }

    // zwraca IMEI
    public String getDeviceIMEI() {

        // The TELEPHONY SERVICE as usual to get details about the TelephonyManager
        TelephonyManager telephonyManager = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = this.getDeviceID(telephonyManager);

        // Strips colons, the word NONE and spaces from the prefixed id, e.g. "CDMA: MEID/ESN=123"
        // becomes "CDMAMEID/ESN=123" and "NONE: not available" becomes "notavailable".
        return deviceID.replace(":", "").replace("NONE", "").replace(" ", "");
    }

    // pobiera informacje o IMEI z teleponii
    private String getDeviceID(TelephonyManager telephonyManager) {

        // getDeviceId needs the phone-state permission and throws SecurityException without it;
        // the constructor's catch absorbs that. A null id is replaced with "not available".
        String id = telephonyManager.getDeviceId();
        if (id == null) {
            id = "not available";
        }

        int phoneType = telephonyManager.getPhoneType();

        // A GSM id is returned bare; every other phone type gets a prefix naming the type.
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE: " + id;

            case TelephonyManager.PHONE_TYPE_GSM:
                return id;

            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA: MEID/ESN=" + id;

            default:
                return "UNKNOWN: ID=" + id;
        }
    }
}
