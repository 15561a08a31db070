/*
 * Acts as the app's data layer: it keeps session state and a cached server snapshot in one private
 * SharedPreferences file, sends Volley HTTP requests to the host held in the static MCS_SERVER,
 * and defines the Gson classes that those requests and the cache read and write. Most network
 * methods follow one pattern. They build a URL, attach email, token and customer headers, add
 * onbehalfof when a delegate email is non-empty, set a retry policy, add the request to a queue
 * the caller passes in, and report through a small callback interface per call.
 * getConsolidatedData parses the main snapshot into ConsolidatedData and fills missing defaults,
 * while saveConsolidatedDataInPreferences and getConsolidatedDataInPreferences store and restore
 * it as JSON. The SSO helpers work as a pair: saveSSOAuthenticated stamps the time, and
 * checkSSOValidity measures the validity window from that stamp.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;
import com.dorsavel.carspotclient.mycarspot.models.ChargingStationModels;
import com.dorsavel.carspotclient.mycarspot.models.CreditSharingModels;
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so a fresh instance per call behaves exactly like a shared one; only
 * the static fields carry state from one call to the next.
 */
public class SharvyModel {

    public static String MCS_SERVER = "app.parkingservice.example";
    /**
     * Includes the https scheme, unlike MCS_SERVER. getSocketIOServerAddress neither reads nor
     * sets it; that method picks its own literal from the infrastructure flag.
     */
    public static String SOCKET_IO_SERVER = "https://live.parkingservice.example";

    /**
     * Created lazily by getRequestQueue and then kept for the life of the process. The network
     * methods below take a queue as a parameter instead of reading this field.
     */
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue: its dispatcher threads start with the first call and serve every
     * screen after it.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The application context is used because the queue lives in a static field and so should
        // never hold a reference to an activity. The synchronized method keeps two concurrent
        // first calls from building two queues.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public enum INTERFACE_COLOR {
        COLOR_WHITE ,
        COLOR_GREY,
        COLOR_BLUE,
        COLOR_YELLOW,
        COLOR_GREEN,
        COLOR_RED,
        COLOR_PURPLE
    }


    /**
     * Writes true under the testInfra key. From then on isTestInfra returns true, and
     * getServerAddress and getSocketIOServerAddress answer with the test hosts until
     * clearInfrastructureInPreferences removes the key.
     */
    public void saveInfrastructureInPreferences(Context context) {
        // Every preference method opens the same private file named by R.string.sharedPreferences,
        // so keys written here are read back by the getters further down.
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getResources().getString(R.string.testInfra), true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after this sees the new value.
        editor.apply();
    }

    /**
     * Stores the whole snapshot as one Gson JSON string, and getConsolidatedDataInPreferences
     * parses it back. Gson matches JSON keys to field names, so renaming a field in the data
     * classes silently drops that value from JSON stored before the rename.
     */
    public void saveConsolidatedDataInPreferences(Context context, ConsolidatedData consolidatedData) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(consolidatedData);
        editor.putString(context.getResources().getString(R.string.consolidatedDataKey), json);
        editor.apply();
    }

    /**
     * Removes the identity, role, request, reservation and SSO keys. It leaves the token, the
     * cached consolidated data, the working days and the infrastructure flag in place. Clearing
     * those takes clearTokenInPreferences, clearConsolidatedDataInPreferences, clearWorkingDays
     * and clearInfrastructureInPreferences.
     */
    public void clearUserInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getResources().getString(R.string.IDKey));
        editor.remove(context.getResources().getString(R.string.usernameKey));
        editor.remove(context.getResources().getString(R.string.languageKey));
        editor.remove(context.getResources().getString(R.string.parkingSpaceKey));
        editor.remove(context.getResources().getString(R.string.administratorKey));
        editor.remove(context.getResources().getString(R.string.priorityKey));
        editor.remove(context.getResources().getString(R.string.companyKey));
        editor.remove(context.getResources().getString(R.string.emailKey));
        editor.remove(context.getResources().getString(R.string.passwordHashKey));
        editor.remove(context.getResources().getString(R.string.vipKey));
        // Once lastUpdate is removed, the next call to getLastUpdateInPreferences falls back to
        // thirty days before now.
        editor.remove(context.getResources().getString(R.string.lastUpdate));
        editor.remove(context.getResources().getString(R.string.requestsKey));
        editor.remove(context.getResources().getString(R.string.reservationsKey));
        editor.remove(context.getResources().getString(R.string.ssoKey));
        // With ssoLastAuthentication gone, the next checkSSOValidity call stamps the current time
        // and so reports the authentication as valid.
        editor.remove(context.getResources().getString(R.string.ssoLastAuthentication));
        editor.apply();
    }

    /**
     * Removes all seven per-day keys in a single edit. This class only clears them; it never
     * writes or reads them.
     */
    public void clearWorkingDays(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getResources().getString(R.string.workingDaysMonday));
        editor.remove(context.getResources().getString(R.string.workingDaysTuesday));
        editor.remove(context.getResources().getString(R.string.workingDaysWednesday));
        editor.remove(context.getResources().getString(R.string.workingDaysThursday));
        editor.remove(context.getResources().getString(R.string.workingDaysFriday));
        editor.remove(context.getResources().getString(R.string.workingDaysSaturday));
        editor.remove(context.getResources().getString(R.string.workingDaysSunday));
        editor.apply();
    }

    /**
     * After this, isTestInfra returns false, because it checks whether the key is present before
     * reading it.
     */
    public void clearInfrastructureInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getResources().getString(R.string.testInfra));
        editor.apply();
    }

    public void clearConsolidatedDataInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getResources().getString(R.string.consolidatedDataKey));
        editor.apply();
    }

    /**
     * Stores the current time as epoch milliseconds; getLastUpdateInPreferences turns it back into
     * a Date.
     */
    public void saveLastUpdateInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Date currentDate = new Date(System.currentTimeMillis());
        editor.putLong(context.getResources().getString(R.string.lastUpdate), currentDate.getTime());
        editor.apply();
    }

    /**
     * Static, so getServerAddress and other code can call it without an instance. There are three
     * outcomes: an absent key gives false, and a stored boolean gives its own value. A value of
     * another type under the same key makes getBoolean throw ClassCastException, which the catch
     * turns into false.
     */
    public static boolean isTestInfra(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        if (!sharedPref.contains(context.getResources().getString(R.string.testInfra))) {
            return false;
        }
        try {
            // The default true never takes effect, because the contains check above has already
            // returned false when the key is missing.
            return sharedPref.getBoolean(context.getResources().getString(R.string.testInfra), true);
        } catch (Exception e) {
            Log.i("myTag", "Error getting infra from preferences: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns a bare host in the same format as MCS_SERVER, chosen afresh from the preference flag
     * on each call.
     */
    public String getServerAddress(Context context) {
        if (isTestInfra(context)) {
            return "test.parkingservice.example";
        }
        return "app.parkingservice.example";
    }

    /**
     * Returns a full https URL in the same format as SOCKET_IO_SERVER, chosen from the same flag
     * as getServerAddress.
     */
    public String getSocketIOServerAddress(Context context) {
        if (isTestInfra(context)) {
            return "https://testlive.parkingservice.example";
        }
        return "https://live.parkingservice.example";
    }

    /**
     * Never returns null. A missing key and an unreadable value both give the moment exactly
     * thirty days before now; otherwise it returns the time last stored by
     * saveLastUpdateInPreferences.
     */
    public Date getLastUpdateInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        if (!sharedPref.contains(context.getResources().getString(R.string.lastUpdate))) {
            // Get last 30 days
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Subtracting thirty days from the current moment: called at 10:00 on day 40 of the
            // year, it returns 10:00 on day 10. Calendar rolls back correctly across month and
            // year boundaries.
            calendar.add(Calendar.DAY_OF_YEAR, -30);
            return calendar.getTime();
        }
        try {
            // The 0 default cannot apply after the contains check. A non-long value under this key
            // makes getLong throw ClassCastException into the catch below.
            long epoch = sharedPref.getLong(context.getResources().getString(R.string.lastUpdate), 0);
            return new Date(epoch);
        }
        catch (Exception e) {
            Log.i("myTag", "Error getting last update from preferences: " + e.getLocalizedMessage());

            // Get last 30 days
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, -30);
            return calendar.getTime();
        }
    }

    /**
     * Writes the flag and the current time in one edit, so the validity window in checkSSOValidity
     * restarts from this call, whether the flag passed in is true or false.
     */
    public void saveSSOAuthenticated(Context context, Boolean bAuthenticated) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getResources().getString(R.string.ssoKey), bAuthenticated);
        Date currentDate = new Date(System.currentTimeMillis());
        editor.putLong(context.getResources().getString(R.string.ssoLastAuthentication), currentDate.getTime());
        editor.apply();
    }

    /**
     * An absent key and an unreadable value both give false. This reads only the flag; whether the
     * authentication is still recent enough is decided separately by checkSSOValidity.
     */
    public Boolean getSSOAuthenticated(Context context) {
        Boolean bDefaultValue = false;
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        if (!sharedPref.contains(context.getResources().getString(R.string.ssoKey))) {
            return bDefaultValue;
        }
        try {
            return sharedPref.getBoolean(context.getResources().getString(R.string.ssoKey), false);
        } catch (Exception e) {
            Log.i("myTag", "Error getting SSO authentication status from preferences: " + e.getLocalizedMessage());
            return bDefaultValue;
        }
    }

    /**
     * Returns true while now is at or before the last authentication time plus validityDays days.
     * It never reads the flag stored by saveSSOAuthenticated, only the timestamp.
     */
    public Boolean checkSSOValidity(Context context, Integer validityDays) {
        // Check if the last authentication was under X days ago
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        try {
            // A missing timestamp is treated as an authentication happening now. It is written
            // here, and because apply() updates memory at once, the read just below sees it, so
            // the check passes for any non-negative validityDays.
            if (!sharedPref.contains(context.getResources().getString(R.string.ssoLastAuthentication))) {
                Date currentDate = new Date(System.currentTimeMillis());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong(context.getResources().getString(R.string.ssoLastAuthentication), currentDate.getTime());
                editor.apply();
            }
            long epoch = sharedPref.getLong(context.getResources().getString(R.string.ssoLastAuthentication), 0);
            Date date = new Date(epoch);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Example: a last authentication at 10:00 on day 5 with validityDays 30 gives a limit
            // of 10:00 on day 35. A check at exactly that instant still passes, because only a
            // strictly later time fails. A null validityDays throws on unboxing and lands in the
            // catch.
            calendar.add(Calendar.DAY_OF_YEAR, validityDays);
            Date validityDate = calendar.getTime();
            Date currentDate = new Date(System.currentTimeMillis());
            return !currentDate.after(validityDate);
        }
        catch (Exception e) {
            // If anything goes wrong, reset the SSO authentication state and consider it valid
            saveSSOAuthenticated(context, true);
            return true;
        }
    }

    /**
     * Passing null to putString removes the key, which getTokenInPreferences then reports as an
     * empty string.
     */
    public void saveTokenInPreferences(Context context, String token) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getResources().getString(R.string.tokenKey), token);
        editor.apply();
    }

    /**
     * Returns an empty string, never null, when the key is absent or holds a non-string value, so
     * callers must test isEmpty() rather than null.
     */
    public String getTokenInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        if (!sharedPref.contains(context.getResources().getString(R.string.tokenKey))) {
            return "";
        }
        try {
            return sharedPref.getString(context.getResources().getString(R.string.tokenKey), "");
        } catch (Exception e) {
            Log.i("myTag", "Error getting token from preferences: " + e.getLocalizedMessage());
            return "";
        }
    }

    public void clearTokenInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getResources().getString(R.string.tokenKey));
        editor.apply();
    }

    /**
     * Returns null when nothing is stored, or when the stored JSON cannot be turned back into a
     * ConsolidatedData whose myUser and mySubscription are both present. Dereferencing either of
     * them when null throws, and the catch turns every exception into null.
     */
    public ConsolidatedData getConsolidatedDataInPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        if (!sharedPref.contains(context.getResources().getString(R.string.consolidatedDataKey))) {
            return null;
        }
        try {
            Gson gson = new Gson();
            String json = sharedPref.getString(context.getResources().getString(R.string.consolidatedDataKey), "");
            Type type = new TypeToken<SharvyModel.ConsolidatedData>(){}.getType();
            ConsolidatedData consolidatedData = gson.fromJson(json, type);
            // Add default False for carpool vehicle if not existing
            if (consolidatedData.myUser.carpoolVehicle == null) {
                consolidatedData.myUser.carpoolVehicle = false;
            }
            if (consolidatedData.mySubscription.useHalfDays == null) {
                // useHalfDays falls back to true here, the same value as the field initializer in
                // carSpotSubscription.
                consolidatedData.mySubscription.useHalfDays = true;
            }
            return consolidatedData;
        } catch (Exception e) {
            Log.i("myTag", "Error getting consolidated data from preferences: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The callback pair used by acceptTermsOfUse. With Volley's default delivery, either method
     * runs on the main thread.
     */
    public interface AcceptTermsCallBack {
        void onAcceptTermsSuccessResponse();
        void onAcceptTermsErrorResponse(VolleyError error);
    }

    /**
     * Posts an empty JSON body; the user is identified only by the email, token and customer
     * headers. The response text is logged and otherwise ignored.
     */
    public void acceptTermsOfUse(String customerName, String email, String passwordHash, RequestQueue queue, AcceptTermsCallBack callBack) {
        String url = "https://" + MCS_SERVER + "/api/parking/TermsOfUseUserAcceptance";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // response
                    Log.i("myTag","Response to accept terms: " + response);
                    callBack.onAcceptTermsSuccessResponse();
                },
                callBack::onAcceptTermsErrorResponse) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
            public byte[] getBody() {
                // An empty string still yields a zero-length byte array, so the request carries
                // the JSON content type with no content.
                String requestBody = "";
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                headers.put("token", passwordHash);
                headers.put("customer", customerName);
                return headers; }
            };
        // This gives a 20-second first timeout, one retry and a backoff multiplier of 1.0.
        // DefaultRetryPolicy grows the timeout by timeout times multiplier, so the retry waits 40
        // seconds, and the error callback can arrive about 60 seconds after the call.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(postRequest);
    }

    public interface OpenGateCallback {
        void onOpenGateSuccessResponse(String gateID);
        void onOpenGateErrorResponse(VolleyError error);
    }

    public void openGate(String customerName, String email, String passwordHash, String gateID, double latitude,double longitude, RequestQueue queue, String targetEmail, OpenGateCallback callBack) {
        // gateID is appended without URL encoding, so it must already be safe to place in a query
        // string.
        String url = "https://" + MCS_SERVER + "/api/parkingGates/Open?gateId=" + gateID;
        // Coordinates are sent only when both are non-zero. A position with latitude 48.5 and
        // longitude 0.0 is dropped entirely, and the gate is opened with no location parameters.
        // Each double is printed with Java's default conversion, so 48.5 becomes "48.5".
        if ((latitude != 0) && (longitude != 0)) {
            url += "&latitude=" + latitude + "&longitude=" + longitude;
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // response
                    Log.i("myTag","Response to open gate: " + response);
                    // The gate id is handed back so that one callback object can tell which of
                    // several gate requests succeeded.
                    callBack.onOpenGateSuccessResponse(gateID);
                },
                error -> {
                    // error
                    Log.i("myTag","Error: " + error);
                    callBack.onOpenGateErrorResponse(error);
                })
        {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    String requestBody = "";
                    return requestBody.getBytes(StandardCharsets.UTF_8);
                }
                @Override
                public Map<String, String> getHeaders()
                {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("email", email);
                    headers.put("token", passwordHash);
                    headers.put("customer", customerName);
                    // targetEmail must not be null, because isEmpty() runs when Volley builds the
                    // headers. An empty string sends no onbehalfof header.
                    if (!targetEmail.isEmpty()) {
                        headers.put("onbehalfof", targetEmail);
                    }
                    return headers; }
            };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(postRequest);
    }

    public interface UserParkingListCallback {
        void onUserParkingListSuccessResponse(ArrayList<String> userParkings);
        void onUserParkingListErrorResponse(VolleyError error);
    }

    /**
     * Sends neither a customer nor an email header; the server receives the email through the
     * query string instead.
     */
    public void getUserParkingList(String email, String passwordHash, RequestQueue queue, UserParkingListCallback callBack) {
        // Only email goes in the query, URL-encoded with the platform default charset. passwordHash
        // goes in the token header, as in the other calls.
        String url = "https://" + MCS_SERVER + "/api/parking/UserParkings?email=" + URLEncoder.encode(email);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag","Response to get user parkings: " + response);

                    // Parse JSON array into the list of parkings
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<String>>(){}.getType();
                    // Expects a JSON array of strings. Gson returns null for an empty body, and
                    // that null is passed to the callback as is.
                    ArrayList<String> userParkings = gson.fromJson(response, type);
                    callBack.onUserParkingListSuccessResponse(userParkings);
                },
                error -> {
                    // error
                    Log.i("myTag", "Error: " + error);
                    callBack.onUserParkingListErrorResponse(error);
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("token", passwordHash);
                return headers;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(getRequest);
    }

    public interface SendReportCallback {
        void onSendReportSuccessResponse();
        void onSendReportErrorResponse(VolleyError error);
    }

    /**
     * Sends the incident as a JSON object built with org.json. The picture travels inline as
     * Base64 text, which takes about four characters for every three bytes of image, so a
     * 300-kilobyte picture adds roughly 400 kilobytes to the body.
     */
    public void sendIncident(String customerName, String email, String passwordHash, String subject, String comment, String fileName, String fileDataBase64, Boolean requestNewSpace, RequestQueue queue, SendReportCallback callBack) {
        // Create the JSon data to post
        String url = "https://" + MCS_SERVER + "/api/parking/ReportIncident";
        JSONObject postData = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null subject, comment, file
            // name, picture or requestNewSpace is absent from the body rather than sent as JSON
            // null.
            postData.put("incidentTitle", subject);
            postData.put("incidentDescription", comment);
            postData.put("incidentPictureName", fileName);
            postData.put("incidentPictureBase64", fileDataBase64);
            postData.put("requestNewSpot", requestNewSpace);
        } catch (JSONException exception) {
            // If a put throws, the keys added before it are still posted.
            Log.i("myTag", "Error creating JSON... " + exception.getLocalizedMessage());
        }
        // Serialized once, outside the request, so a Volley retry resends exactly the same bytes.
        final String dataToPost = postData.toString();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // response
                    Log.i("myTag","Response to report incident: " + response);
                    callBack.onSendReportSuccessResponse();
                },
                error -> {
                    // error
                    Log.i("myTag","Error: " + error);
                    callBack.onSendReportErrorResponse(error);
                })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return dataToPost == null ? null : dataToPost.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                headers.put("token", passwordHash);
                headers.put("customer", customerName);
                return headers;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(postRequest);
    }

    public interface DomainIdentityCallback {
        void onDomainIdentitySuccessResponse(String identityResponse);
        void onDomainIdentityErrorResponse(VolleyError error);
    }

    /**
     * userDomain is appended as is, without URL encoding. No credential headers are sent, so this
     * call needs no stored token.
     */
    public void getDomainIdentityProvider(String userDomain, RequestQueue queue, DomainIdentityCallback callBack) {
        String url = "https://" + MCS_SERVER + "/api/parking/IdentityProviderForDomain?domain=" + userDomain;
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag","Response to get domain provider:" + response);
                    // The body is a JSON string literal, and removing every double quote turns
                    // "\"abc\"" into abc. Any quotes inside the value itself are removed too.
                    callBack.onDomainIdentitySuccessResponse(response.replace("\"",""));
                },
                error -> {
                    // error
                    Log.i("myTag", "Error: " + error);
                    callBack.onDomainIdentityErrorResponse(error);
                });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(getRequest);
    }

    public interface IdentityProviderURLCallBack {
        void onIdentityProviderURLSuccessResponse(String providerUrlResponse);
        void onIdentityProviderURLErrorResponse(VolleyError error);
    }

    public void getIdentityProviderRedirectURL(String identityProvider, String customerName, RequestQueue queue, IdentityProviderURLCallBack callBack) {
        // Both parameters are URL-encoded with the platform default charset, and mobile=true is
        // always added. The reply is unquoted the same way as in getDomainIdentityProvider.
        String url = "https://" + MCS_SERVER + "/api/parking/IdentityProviderRedirectURL?identityProvider=" + URLEncoder.encode(identityProvider) + "&customer=" + URLEncoder.encode(customerName) + "&mobile=true";
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // response
                    Log.i("myTag","Response to get identity provider URL: " + response);
                    callBack.onIdentityProviderURLSuccessResponse(response.replace("\"",""));
                },
                error -> {
                    // error
                    Log.i("myTag", "Error: " + error);
                    callBack.onIdentityProviderURLErrorResponse(error);
                });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(getRequest);
    }

    public interface ConsolidatedDataCallback {
        void onConsolidatedDataSuccessResponse(ConsolidatedData consolidatedData);
        void onConsolidatedDataErrorResponse(VolleyError error);
    }

    /**
     * onBehalfOfEmail must be non-null; an empty string omits the onbehalfof header, and any other
     * value adds it. The parsed snapshot, with defaults filled in, goes to the success callback.
     */
    public void getConsolidatedData(String customerName, String email, String passwordHash, RequestQueue queue,
                                    String onBehalfOfEmail, ConsolidatedDataCallback callBack) {
        String url = "https://" + MCS_SERVER + "/api/parking/ConsolidatedData";

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Type type = new TypeToken<SharvyModel.ConsolidatedData>(){}.getType();
                    // An empty body is reported through the success callback with null, not
                    // through the error callback, so success handlers must check for null.
                    if (response.isEmpty()) {
                        // Error empty response
                        Log.i("myTag", "Error empty response from getConsolidatedData");
                        callBack.onConsolidatedDataSuccessResponse(null);
                    }
                    else {
                        // Add the UTC suffix to 0001-01-01T00:00:00 dates
                        String responseWorkaround1 = response.replace("0001-01-01T00:00:00\"", "0001-01-01T00:00:00Z\"");
                        // Same for 2000-01-01T00:00:00 dates
                        if (responseWorkaround1.contains("2000-01-01T00:00:00")) {
                            // Only exact matches followed by the closing quote are rewritten, so a
                            // value with fractional seconds or an explicit offset stays unchanged.
                            responseWorkaround1 = responseWorkaround1.replace("2000-01-01T00:00:00\"", "2000-01-01T00:00:00Z\"");
                        }
                        try {
                            Gson gson = new Gson();
                            // A JsonSyntaxException, raised by malformed JSON or a type mismatch,
                            // is also reported as success with null.
                            ConsolidatedData consolidatedData = gson.fromJson(responseWorkaround1, type);

                            // Fix parkingSpace being reported null by the API. This will force it to be an empty string.
                            if ((consolidatedData.myUser != null) && (consolidatedData.myUser.parkingSpace == null)) {
                                consolidatedData.myUser.parkingSpace = "";
                            }
                            // Add default False for carpool vehicle if not existing
                            if ((consolidatedData.myUser != null) && (consolidatedData.myUser.carpoolVehicle == null)) {
                                consolidatedData.myUser.carpoolVehicle = false;
                            }
                            // Add default False for car plate mandatory if not existing
                            if ((consolidatedData.mySubscription != null) && (consolidatedData.mySubscription.carPlateMandatory == null)) {
                                consolidatedData.mySubscription.carPlateMandatory = false;
                            }
                            // Add default False for anonymous allocation if not existing
                            if ((consolidatedData.mySubscription != null) && (consolidatedData.mySubscription.anonymousSpotAllocation == null)) {
                                consolidatedData.mySubscription.anonymousSpotAllocation = false;
                            }
                            // Add default 0 for additional weeks if not existing
                            if ((consolidatedData.mySubscription != null) && (consolidatedData.mySubscription.additionalWeeks == null)) {
                                consolidatedData.mySubscription.additionalWeeks = 0;
                            }
                            // Add default "" for parking space comment if not existing
                            if ((consolidatedData.myUser != null) && (consolidatedData.myUser.parkingSpaceComment == null)) {
                                consolidatedData.myUser.parkingSpaceComment = "";
                            }
                            // Add default now for last email preferences update if not existing
                            if ((consolidatedData.myUser != null) && (consolidatedData.myUser.lastEmailPreferencesUpdate == null)) {
                                // The default is the device's current time, so two fetches that
                                // both lack this field end up with different values.
                                consolidatedData.myUser.lastEmailPreferencesUpdate = new Date();
                            }
                            // Each default is applied only when its parent object is present, so
                            // myUser or mySubscription themselves can still reach the callback as
                            // null.
                            callBack.onConsolidatedDataSuccessResponse(consolidatedData);
                        } catch (JsonSyntaxException  ex) {
                            callBack.onConsolidatedDataSuccessResponse(null);
                        }
                    }
                },
                error -> {
                    // error
                    Log.i("myTag", "Error getConsolidatedData: " + error);
                    // Network failures, timeouts after the retry, and HTTP error statuses all come
                    // here with Volley's error object.
                    callBack.onConsolidatedDataErrorResponse(error);
                })
        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                headers.put("token", passwordHash);
                headers.put("customer", customerName);
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(getRequest);
    }

    /**
     * The full snapshot from the ConsolidatedData endpoint, also cached as JSON in preferences.
     * Gson maps JSON keys to these field names exactly, so renaming a field breaks both server
     * parsing and the cached copy. Unlike the other data classes it is an inner class rather than
     * a static one, so code outside Gson needs an enclosing SharvyModel instance to construct it.
     */
    public class ConsolidatedData {
        public parkingDeskType deskTypeRequiredByDefault;
        public List<ResourceModels.Resource> myPlanningResources;
        public List<ChargingStationModels.Connector> chargingStations;
        public userRight myRights;
        public ArrayList<String> mySites;
        public List<userDelegation> userDelegations;
        public workingDays myWorkingDays;
        public List<Date> bankHolidays;
        public CreditSharingModels.apiCreditsOrSharingTarget parkingCredits;
        public CreditSharingModels.apiCreditsOrSharingTarget parkingSharingTarget;
        public CreditSharingModels.apiCreditsOrSharingTarget deskCredits;
        public List<ResourceModels.ResourceItemsCount> resourceFreeItemsCounts;
        public List<CanteenModels.canteenFreeSpaceCount> canteenFreeSpaceCounts;
        public List<globalNotification> globalNotifications;
        public spotCharacteristic myParkingSpotCharacteristics;
        public List<CanteenModels.parkingCanteenReservation> myCanteenReservations;
        public countTypeOfSpots countTypeOfSpots;
        public List<carSpotReservation> myParkingReservations;
        public List<carSpotRequest> myParkingRequests;
        public Date myUserTermsAcceptanceDate;
        public carSpotSubscription mySubscription;
        public carSpotUser myUser;
        public List<parkingDayOff> myDaysOff;
        public Date customerDateTime;
        public List<parkingCarPlate> myCarPlates;
        public List<parkingGate> allowedGates;
        public workingDaysProfile myWorkingDaysProfile;
        public List<CanteenModels.parkingCanteen> canteens;
        public List<CanteenModels.parkingCanteenSlot> canteenSlots;
        public List<ResourceModels.SlotReservation> slotReservations;
        /**
         * Primitive, so it reads false rather than null when the server omits it.
         */
        public boolean isOfficeInitialized;
        public UserOfficePlanning myOfficeReservations;
        public List<parkingDeskType> myAllowedDeskTypes;
        public String deskMapToken;
        public String mapToken;
    }

    public static class workingDays {
        public boolean sunday;
        public boolean monday;
        public boolean tuesday;
        public boolean wednesday;
        public boolean thursday;
        public boolean friday;
        public boolean saturday;
    }

    /**
     * The first three fields are Boolean and stay null when their keys are absent, so unboxing
     * them needs a null check. ResourceApplication is primitive and defaults to false.
     */
    public static class userRight {
        public Boolean ParkingApplication;
        public Boolean CanteenApplication;
        public Boolean OfficeApplication;
        public boolean ResourceApplication;
    }

    public static class userDelegation {
        public String name;
        public String email;
    }

    /**
     * Initial values serve as defaults for keys the server omits, because Gson builds this static
     * class through its no-argument constructor. Fields with no initializer, such as
     * additionalWeeks and carPlateMandatory, stay null unless getConsolidatedData fills them.
     */
    public static class carSpotSubscription {
        public String customerName;
        public String registrationDomains = "";
        public String identityProvider = "";
        public Integer timeZoneDifference;
        public String timeZoneName = "";
        public String timeZoneNameOlson = "";
        public Integer workingDays;
        public String copyAdminEmail;
        public String contractType;
        public Date contractExpirationDate;
        public Integer additionalWeeks;
        public Integer numberOfCarPlates;
        public String masterGroup;
        public Boolean usingCarPlates;
        public Integer userInterfaceVersion;
        public Boolean allowCustomCguManagement;
        public Integer additionalBusinessDaysForAllocation = 1;
        public Integer requiredPasswordLength = 8;
        public Integer requiredPasswordUppercases = 0;
        public Integer requiredPasswordSpecialCharacters = 0;
        public Integer requiredPasswordDigits = 0;
        public Boolean anonymousSpotAllocation = false;
        public Boolean registrationApproval = false;
        public Boolean baySensorsIntegration = false;
        public Boolean canteenManagement = false;
        /**
         * Primitive, unlike its neighbours, so it can never be null.
         */
        public boolean resourceManagement = false;
        public Boolean officeManagement  = false;
        public Boolean allowGateControl;
        public Boolean useHalfDays = true;
        public Boolean userCanRegister;
        public Boolean mobileTokenExpires = false;
        public Integer mobileTokenDaysValidity = 30;
        public Boolean allowNoShowManagement = false;
        public Integer reservationGuaranteeTimeBeforeDeletion = 60;
        public Double reservationAmDeletionTime = 32400.0;
        public Double reservationPmDeletionTime = 50400.0;
        public String location;
        public String contactName;
        public String contactEmail;
        public String contactPhone;
        public Integer passwordMonthValidity = 0;
        public Boolean allowWorkingdaysManagement;
        public Boolean chargingStationsManagement = false;
        public Boolean carPlateMandatory;
        public termsOfUse termsOfUse;
    }

    /**
     * Also built by Gson through its no-argument constructor, so the empty-string and false
     * initializers apply to keys missing from the JSON. A key sent as JSON null still overwrites
     * its initializer with null; getConsolidatedData resets parkingSpace, carpoolVehicle and
     * parkingSpaceComment for that case.
     */
    public static class carSpotUser {
        public String Id = "";
        public String customerName = "";
        public String email = "";
        /**
         * requestCancelationEmail sends this as the token header, in the same way other calls send
         * their passwordHash argument.
         */
        public String passwordHash = "";
        public String language = "";
        public String name = "";
        public String parkingSpace = "";
        public String parkingSpaceComment = "";
        public Boolean administrator = false;
        public Boolean readOnlyAdministrator = false;
        public Boolean priorityUser = false;
        public Boolean vipUser = false;
        public Boolean vipOfficeUser = false;
        public Boolean electricVehicle = false;
        public Boolean electricSpotNotMandatory = false;
        public Boolean disabilitySpot = false;
        public Boolean disabilitySpotNotMandatory = false;
        public Boolean motorbike = false;
        public Boolean bicycle = false;
        public Boolean smallVehicle = false;
        public Boolean bigVehicle = false;
        public Boolean carpoolVehicle = false;
        public Boolean nonAffectedSpot = false;
        public Integer SortingWeight = 0;
        public Date creationDate;
        public Date disableDate;
        public Date lastModifications;
        public Date passwordModificationDate;
        public Boolean noConfirmationEmail = false;
        public Boolean useCommentRatherThanID = false;
        public Boolean userLock = false;
        public String deskTypeRequired;
        public Boolean pendingApproval = false;
        public Boolean disabledAccount = false;
        public String sensorId = "";
        public Integer authenticationErrorCount = 0;
        public Double workingTime = 1.0;
        public Boolean noAllocationEmail = false;
        public Boolean noWeeklyReminderEmail = false;
        public Boolean shiftWork = false;
        public Date lastEmailPreferencesUpdate;
        public Boolean electricBicycle = false;
        public Boolean electricDisability = false;
        public Boolean electricMotorbike = false;
    }

    public static class termsOfUse {
        public String Id;
        public String Customer;
        public String Language;
        public Date ActivationDate;
        public String FileId;
        public String FileName;
        public String UploadBy;
        public Date UploadDate;
    }

    public static class parkingDayOff {
        public String Customer;
        public String Email;
        public Date Date;
        public Boolean Morning;
    }


    public static class TimeOfDay {
        public Integer Hour;
        public Integer Minute;
        public Integer Second;
        public Integer TotalSecond;
    }

    public static class parkingGate {
        public String Id;
        public String Customer;
        public String AlliasId;
        public String Name;
        public int ModuleType;
        public Integer Relay;
        public Integer RelayDuration;
        public Date LastKeepAlive;
        public boolean OnlyWorkingDays;
        public boolean OwnerOnlyValidatedDays;
        public boolean GeoLocationFiltering;
    }

    public static class spotCharacteristic {
        public String Id;
        public String customer;
        public String userID;
        public String userEmail;
        public String groupSpot;
        public Boolean disabilitySpot;
        public Boolean bicycle;
        public Boolean motorbike;
        public Boolean bigVehicle;
        public Boolean smallVehicle;
        public Boolean electricSpot;
        public Boolean electricBicycle;
        public Boolean electricMotorbike;
        public Boolean electricDisability;
        public Boolean carpooling;
    }

    public static class countTypeOfSpots {
        public String customerName = "";
        public int standardSpaces = 0;
        public int electricSpaces = 0;
        public int disabilitySpaces = 0;
        public int motorbikeSpaces = 0;
        public int bicycleSpaces = 0;
        public int smallSpaces = 0;
        public int bigSpaces = 0;
        public int carpoolingSpaces = 0;
        public int electricBicycleSpaces = 0;
        public int electricDisabilitySpaces = 0;
        public int electricMotorbikeSpaces = 0;
    }

    public static class globalNotification {
        public String Id;
        public String Language;
        public String TextMain;
        public String TextSecondary;
        public String ImageURL;
    }

    public static class carSpotPlanning {
        public Date reservationDate;
        public Integer freeSpacesAM;
        public Integer freeSpacesPM;
        public Integer typeOfSpace;
    }

    public static class parkingCarPlate {
        public String Id;
        public String customer;
        public String userEmail;
        public Boolean permanentAccess;
        public String carPlate;
        public String carPlateCountry;
        public String carPlateDescription;
    }

    /**
     * Four separate arrays, one per half-day and week parity; Gson leaves any array whose key is
     * absent as null.
     */
    public static class workingDaysProfile {
        public String ProfileName;
        public int[] WorkingMorningsOddWeeks;
        public int[] WorkingAfternoonsOddWeeks;
        public int[] WorkingMorningsEvenWeeks;
        public int[] WorkingAfternoonsEvenWeeks;
    }

    /**
     * CancelationDate is a String, not a Date, so it is sent exactly as the caller formatted it.
     */
    public static class ApiCancelation {
        public String CancelationDate;
        public boolean Morning;
    }

    /**
     * Each list starts empty because Gson omits null fields by default; this way all four keys are
     * always sent, as empty arrays when nothing is cancelled.
     */
    public static class ApiCancelationLists {
        public ArrayList<SharvyModel.ApiCancelation> ParkingDates = new ArrayList<>();
        public ArrayList<SharvyModel.ApiCancelation> CanteenDates = new ArrayList<>();
        public ArrayList<SharvyModel.ApiCancelation> OfficeDates = new ArrayList<>();
        public ArrayList<ResourceModels.ResourceReservation> ResourceReservations = new ArrayList<>();
    }

    public static class OfficeAvailability{
        public Date reservationDate;
        public Integer FreeSpaces_AM;
        public Integer FreeSpaces_PM;
    }

    /**
     * A common view of a request and a reservation, so planning code can ask the same questions of
     * either type.
     */
    public interface carSpotResa {
        boolean haveAPlace();
        boolean placeNonAvailable();
        boolean isMorning();
        Date resaDate();
        boolean adminLock();
    }

    /**
     * Its getters unbox validated, parkingFull and morning. Each of these must be non-null when
     * the matching method is called, or the call throws NullPointerException.
     */
    public static class carSpotRequest implements SharvyModel.carSpotResa {
        public Date processingDate;
        public String parkingSpaceComment = "";
        public Date reservationDate;
        public Boolean validated;
        public Boolean morning;
        public Boolean parkingFull;
        public Integer parkingSpaceType;
        public String allocatedSpot;
        public Boolean useCommentRatherThanID = false;
        public String parkingSpaceOwnerName = "";
        public String allocatedSpotId = "";
        public String parkingSpaceOwnerEmail = "";
        public Boolean parkingSpaceUnallocated = false;
        public int TypeOfParkingSpaceRequested;
        public Boolean AssignedWithOverflow = false;
        public Boolean noMoreParkingCredits = false;
        public Boolean lockedByAdmin = false;
        public Boolean ThirdPartyCarpooling = false;
        public Boolean Locked = false;
        public String MapToken;

        public boolean haveAPlace() { return validated; }
        public boolean placeNonAvailable() { return parkingFull; }
        public boolean isMorning() { return morning; }
        public Date resaDate() { return reservationDate; }
        // Not applicable
        public boolean adminLock() { return false; }
    }

    /**
     * The initializers keep every field read by the interface methods, except reservationDate,
     * non-null unless the JSON explicitly sends null.
     */
    public static class carSpotReservation implements SharvyModel.carSpotResa {
        public String ID = "";
        public String userID = "";
        public Date processingDate;
        public Date reservationDate;
        public Boolean morning = false;
        public Boolean usingSpace = false;
        public String affectedToEmail = "";
        public String affectedToName = "";
        public String customerName = "";
        public Boolean adminLock = false;
        public Boolean ssoAuthentication = false;
        public Boolean Locked = false;

        /**
         * A place is held only when the space is in use and has not been given to someone else.
         * usingSpace true with affectedToEmail "" gives true; any non-empty affectedToEmail gives
         * false.
         */
        public boolean haveAPlace() {
            return ((usingSpace) && (affectedToEmail.isEmpty()));
        }
        /**
         * True when the half-day went to another email or an administrator locked it. With
         * usingSpace false, an empty affectedToEmail and adminLock false, both this method and
         * haveAPlace return false.
         */
        public boolean placeNonAvailable() {
            return ((!affectedToEmail.isEmpty()) || adminLock);
        }
        public boolean isMorning() { return morning; }
        public Date resaDate() { return reservationDate; }
        /**
         * Java allows the method and the field to share the name adminLock; the method simply
         * returns the field.
         */
        public boolean adminLock() { return adminLock; }
    }

    public static class parkingDesk {
        public String Id;
        public String CustomerId;
        public String OfficeId;
        public String Name;
        public String Description;
        public String TypeId;
        public String OwnerId;
        public Boolean Usable;
        public String DeskComment;
        public boolean DeskCommentChecked;
        public int ScanMode;
    }

    public static class UserOfficePlanning {
         public String UserId;
         public Date FromDay;
         public Date ToDay;
         public parkingDesk OwnedDesk;
         public List<UserOfficePlanningPeriod> Periods;
    }

    public static class UserOfficePlanningPeriod {
        public Date Day;
        public Boolean IsMorning;
        public Integer State;
        public Boolean IsDefaultNeed;
        public Boolean AdminLocked;
        public String RequestedDeskTypeId;
        public parkingDesk AllocatedDesk;
        public UserOfficePlanningUser AllocatedDeskOwner;
        public UserOfficePlanningUser BusyByAnotherUser;
        public String MapToken;
    }

    public static class UserOfficePlanningUser {
        public String Id;
        public String Email;
        public String Name;
    }

    public static class parkingDeskType {
        public String Id;
        public String CustomerId;
        public Boolean IsDefault;
        public String Type;
        public String DeskTypeFallbackId;
        public String Name;
        public Boolean NeedsUserApproval;
    }

    public interface ConfirmationEmailCallback {
        void onConfirmationEmailSuccessResponse();
        void onConfirmationEmailErrorResponse(VolleyError error);
    }

    /**
     * Asks the server to email the reservations for the given dates, and ignores the response
     * body. datesArray is sorted in place, so the caller's list comes back reordered.
     */
    public void getConfirmationEmail(String customerName, String email, String passwordHash, RequestQueue queue,
                                     ArrayList<String> datesArray, String onBehalfOfEmail,
                                     ConfirmationEmailCallback callBack) {
        Collections.sort(datesArray);
        // Example: ["b.000", "a.000", "a.000"] sorts to a, a, b by plain string order, loses the
        // duplicate, and yields the query dates=a&dates=b once ".000" is removed.
        List<String> newDatesArray = datesArray.stream().distinct().collect(Collectors.toList());
        StringBuilder datesParamBuilder = new StringBuilder();
        for (String dateItem : newDatesArray) {
            if (datesParamBuilder.length() > 0) {
                // Values are not URL-encoded, so each must already be safe in a query string.
                datesParamBuilder.append("&dates=").append(dateItem.replace(".000", ""));
            }
            else {
                datesParamBuilder = new StringBuilder("dates=" + dateItem.replace(".000", ""));
            }
        }

        // An empty list leaves the query empty, so the URL ends with "?".
        String url = "https://" + MCS_SERVER + "/api/ParkingUsers/UserReservationsEmail?" + datesParamBuilder;

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> callBack.onConfirmationEmailSuccessResponse(),
                error -> {
                    // error
                    Log.i("myTag", "Error: " + error);
                    callBack.onConfirmationEmailErrorResponse(error);
                })
        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                headers.put("token", passwordHash);
                headers.put("customer", customerName);
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }
        };
        // Same policy as the other calls: 20 seconds, then one retry at 40 seconds.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(getRequest);
    }

    public interface CancelationEmailCallback {
        void onCancelationEmailSuccessResponse();
        void onCancelationEmailErrorResponse(VolleyError error);
    }

    /**
     * Credentials come from currentUser, so its customerName, email and passwordHash must be
     * filled. They are copied into locals first, so changing currentUser after this call does not
     * alter the headers.
     */
    public void requestCancelationEmail(carSpotUser currentUser, ApiCancelationLists apiCancelationLists,
                                        RequestQueue queue, String onBehalfOfEmail,
                                        CancelationEmailCallback callBack) {
        String customerName = currentUser.customerName;
        String email = currentUser.email;
        String passwordHash = currentUser.passwordHash;

        String url = "https://" + MCS_SERVER + "/api/parkingUsers/UserCancelationEmail";

        Gson gson = new Gson();
        // Serialized at call time, so changes made to apiCancelationLists after this call do not
        // reach the server.
        String requestBody = gson.toJson(apiCancelationLists);
        Log.i("myTag", "Data to post: " + requestBody);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i("myTag", "Response to cancellation email: " + response);
                    callBack.onCancelationEmailSuccessResponse();
                },
                error -> {
                    // error
                    Log.i("myTag", "Error: " + error);
                    callBack.onCancelationEmailErrorResponse(error);
                })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                headers.put("token", passwordHash);
                headers.put("customer", customerName);
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }
        };
        // A 15-second first timeout and one retry at 30 seconds under DefaultRetryPolicy's growth
        // rule, so up to about 45 seconds pass before the error callback.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Plain flags with no logic in this class; a new instance has all four set to false.
     */
    public static class WeekStates {
        public boolean hasAMEnabled;
        public boolean hasAllAMSelected;
        public boolean hasPMEnabled;
        public boolean hasAllPMSelected;
    }

    public interface UpdateParkingRequestsCallback {
        void onUpdateParkingRequestsSuccessResponse();
        void onUpdateParkingRequestsErrorResponse(VolleyError error);
    }

    /**
     * Sends the changed parking half-days as one JSON array body. The server answers with the
     * number of half-days it changed, which is not needed here.
     */
    public void updateParkingRequests(String customerName, String email, String passwordHash, ArrayList<Requests.reservationDate> reservations,
                                      RequestQueue queue, String onBehalfOfEmail, UpdateParkingRequestsCallback callBack) {
        String url = "https://" + MCS_SERVER + "/api/parking/UpdateParkingRequests";

        Gson gson = new Gson();
        // Serialized once at call time, so a retry resends the same body and later changes to
        // reservations are not sent.
        final String requestBody = gson.toJson(reservations);
        Log.i("myTag", "Data to put: " + requestBody);

        // Uses PUT, unlike the POST calls above, with the same header rules as
        // getConsolidatedData.
        StringRequest putRequest = new StringRequest(Request.Method.PUT, url,
                response -> {
                    Log.i("myTag", "Response to update parking requests: " + response);
                    callBack.onUpdateParkingRequestsSuccessResponse();
                },
                error -> {
                    // error
                    Log.i("myTag", "Error: " + error);
                    callBack.onUpdateParkingRequestsErrorResponse(error);
                })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                headers.put("token", passwordHash);
                headers.put("customer", customerName);
                // As in the other calls, onBehalfOfEmail must be non-null, and an empty string
                // sends the request without the onbehalfof header.
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }
        };
        putRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(putRequest);
    }

}
