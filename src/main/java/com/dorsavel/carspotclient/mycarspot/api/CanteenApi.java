/*
 * Sends canteen reservation requests to the server through a caller-supplied Volley queue and
 * reports the outcome through callback interfaces. Each static method builds its URL from
 * SharvyModel.MCS_SERVER and attaches identity headers in an anonymous StringRequest subclass. It
 * then sets a retry policy and enqueues the request, returning at once; the callback fires later,
 * when Volley delivers the response. Posting serialises the reservation list into a JSON body,
 * while deletion puts the target dates into the query string.
 */
package com.dorsavel.carspotclient.mycarspot.api;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanteenApi {
    /**
     * Serialises the reservations with Gson into a JSON array and POSTs it. The success callback
     * receives the response body parsed as a list of strings. The error callback is a method
     * reference, so errors reach it without being logged here.
     */
    public static void postCanteenReservations(String customer, String currentUserEmail, String currentUserToken, List<CanteenModels.CanteenReservation> canteenReservationQueries, RequestQueue rq, String onBehalfOfEmail, PostCanteenReservationsCallBack callback) {
        Gson gson = new Gson();

        // POST RESERVATIONS REQUEST BODY
        String requestBody = gson.toJson(canteenReservationQueries);
        Log.i("myTag", "Data to post: " + requestBody);

        // DECLARATION OF POST REQUEST
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parkingCanteens/UserReservations";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i("myTag", "Response to accept terms: " + response);
                    // The anonymous TypeToken subclass captures ArrayList<String>, which Gson
                    // needs because of erasure; a body such as ["a","b"] yields a two-element
                    // list.
                    List<String> res = gson.fromJson(response, new TypeToken<ArrayList<String>>() {
                    }.getType());

                    // ON SUCCESS RESPONSE
                    callback.onPostCanteenReservationsSuccessResponse(res);
                },
                callback::onPostCanteenReservationsErrorResponse
        ) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The body is encoded as UTF-8 to match the charset declared in
                // getBodyContentType.
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                // onBehalfOfEmail must not be null, since isEmpty() is called on it; an empty
                // string leaves the onbehalfof header out entirely.
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }

        };
        // Uses a 20000 ms timeout, one retry and backoff multiplier 1. Volley adds timeout ×
        // multiplier on retry, so the first attempt waits 20 s and the retry 40 s before the error
        // callback runs.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }


    public interface PostCanteenReservationsCallBack {
        void onPostCanteenReservationsSuccessResponse(List<String> responseBody);

        void onPostCanteenReservationsErrorResponse(VolleyError volleyError);
    }

    /**
     * Sends a DELETE that names the canteen and the dates to remove. A successful response body is
     * only logged, and the callback gets no data.
     */
    public static void deleteCanteenReservation(String customer, String currentUserEmail, String currentUserToken, List<String> dates, String canteenId, RequestQueue rq, String onBehalfOfEmail, DeleteCanteenReservationCallback callback) {
        StringBuilder datesString = new StringBuilder();
        // With canteenId C and dates [d1, d2], this builds "?canteenId=C&dates=d1&dates=d2"; an
        // empty list leaves only canteenId. Values are appended as given, without URL encoding, so
        // they must already be URL-safe.
        for (String date : dates) {
            datesString.append("&dates=").append(date);
        }
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parkingCanteens/UserReservations?canteenId=" + canteenId + datesString;

        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                response -> {
                    Log.i("myTag", "Response to canteen delete: " + response);
                    callback.onDeleteCanteenReservationSuccessResponse();
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    callback.onDeleteCanteenReservationErrorResponse(error);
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

    public interface DeleteCanteenReservationCallback {
        void onDeleteCanteenReservationSuccessResponse();

        void onDeleteCanteenReservationErrorResponse(VolleyError error);
    }
}
