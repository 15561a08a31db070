/*
 * Sends office-planning updates and QR-code checks to the server as asynchronous Volley requests.
 * Both methods add the email, token and customer headers, plus onbehalfof when a non-empty
 * delegate address is given. Both allow 20 s with one retry and report through a callback
 * interface. The planning update is a PUT with a JSON body that returns a parsed planning result.
 * The QR check is a GET whose answer is a single boolean.
 */
package com.dorsavel.carspotclient.mycarspot.api;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.dorsavel.carspotclient.mycarspot.OfficeManager;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.models.OfficeModels;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfficeApi {
    /**
     * Serialises the OfficeManager.OfficeRequest list with Gson into a JSON array and PUTs it to
     * UpdatePlanning. The single response object is parsed into UpdateUserOfficePlanningResult.
     * Errors go straight to the error callback through a method reference, without logging.
     */
    public static void putOfficeReservations(String customer, String currentUserEmail, String currentUserToken, List<OfficeManager.OfficeRequest> officeRequests, RequestQueue rq, String onBehalfOfEmail, PutOfficeReservationsCallBack callback) {
        Gson gson = new Gson();

        // OFFICE RESERVATIONS PUT REQUEST BODY
        String requestBody = gson.toJson(officeRequests);
        Log.i("myTag", "Data to post: " + requestBody);

        // DECLARATION OF PUT REQUEST
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parkingOffices/UpdatePlanning";
        StringRequest request = new StringRequest(Request.Method.PUT, url,
                response -> {
                    Log.i("myTag", "Response to office reservations put: " + response);
                    // A plain class literal is enough here because the result type is not generic.
                    OfficeModels.UpdateUserOfficePlanningResult res = gson.fromJson(response, OfficeModels.UpdateUserOfficePlanningResult.class);

                    // ON SUCCESS RESPONSE
                    callback.onPutOfficeReservationsSuccessResponse(res);
                },
                callback::onPutOfficeReservationsErrorResponse
        ) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The body is encoded as UTF-8 to match the charset named in getBodyContentType.
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                // onBehalfOfEmail must not be null; an empty string is how callers leave the
                // header out.
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }

        };
        // The first attempt waits 20 s; with backoff multiplier 1 the one retry waits 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }

    public interface PutOfficeReservationsCallBack {
        void onPutOfficeReservationsSuccessResponse(OfficeModels.UpdateUserOfficePlanningResult responseBody);
        void onPutOfficeReservationsErrorResponse(VolleyError volleyError);
    }

    /**
     * Asks the server whether the scanned QR data is accepted and passes the boolean answer to the
     * callback.
     */
    public static void checkQRCode(String customer, String currentUserEmail, String currentUserToken, RequestQueue rq, String givenQRCodeData, String onBehalfOfEmail, CheckQRCodeCallback callback) {

        String baseUrl = "https://" + SharvyModel.MCS_SERVER + "/api/parkingOffices/CheckQRCode?QRCodeData=";
        String url;
        try {
            // QR data may contain characters such as &, = or spaces that would split the query.
            // Encoding keeps it as the single QRCodeData value; for example, a space becomes +.
            url = baseUrl + URLEncoder.encode(givenQRCodeData, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // encode declares a checked exception, so this branch is required. It appends the data
            // without encoding.
            url = baseUrl + givenQRCodeData;
        }

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Gson gson = new Gson();
                    // The body is expected to be a JSON boolean, true or false. The Gson result is
                    // auto-unboxed into the primitive handed to the callback.
                    boolean result = gson.fromJson(response, Boolean.class);
                    callback.onCheckQRCodeSuccessResponse(result);
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    callback.onCheckQRCodeErrorResponse(error);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }

    public interface CheckQRCodeCallback {
        void onCheckQRCodeSuccessResponse(boolean isVerificationSuccessful);
        void onCheckQRCodeErrorResponse(VolleyError errorCall);
    }
}
