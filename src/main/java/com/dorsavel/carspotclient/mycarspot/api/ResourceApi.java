/*
 * Creates and cancels resource reservations. Each request POSTs a JSON array of queries and parses
 * a JSON array of per-item results. Both methods share one shape: Gson serialises the query list
 * into the body, and an anonymous StringRequest supplies the JSON content type, UTF-8 body bytes
 * and identity headers. Each request is enqueued with a 20 s timeout and one retry. Results arrive
 * through the success callback. Errors go to the error callback by method reference, without
 * logging.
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
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceApi {
    /**
     * Sends the reservation queries to CreateReservations. The caller receives a list of
     * ResourceReservationResult, one for each entry in the server's response array.
     */
    public static void postResourceReservations(String customer, String currentUserEmail, String currentUserToken, List<ResourceModels.ResourceReservationQuery> resourceReservationQueries, RequestQueue rq, String onBehalfOfEmail, PostResourceReservationsCallBack callback) {
        Gson gson = new Gson();

        // POST RESERVATIONS REQUEST BODY
        String requestBody = gson.toJson(resourceReservationQueries);
        Log.i("myTag", "Data to post: " + requestBody);

        // DECLARATION OF POST REQUEST
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/ResourceReservation/CreateReservations";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i("myTag", "Response to resource reservations post: " + response);
                    // The TypeToken captures ArrayList<ResourceReservationResult>, because erasure
                    // would otherwise leave Gson without the element type.
                    Type resourceReservationsResultType = new TypeToken<ArrayList<ResourceModels.ResourceReservationResult>>() {}.getType();
                    List<ResourceModels.ResourceReservationResult> res;
                    // Appends the UTC marker Z to any quoted value ending in :00:00 before Gson
                    // parses the body, e.g. "...T08:00:00" becomes "...T08:00:00Z". This applies
                    // whatever field the value belongs to. Values with nonzero minutes or seconds,
                    // or already ending in Z, are left as they are.
                    response = response.replace(":00:00\"", ":00:00Z\"");
                    res = gson.fromJson(response, resourceReservationsResultType);

                    // ON SUCCESS RESPONSE
                    callback.onPostResourceReservationsSuccessResponse(res);
                },
                callback::onPostResourceReservationsErrorResponse
        ) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The body is encoded as UTF-8 bytes to match the declared charset.
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                // onBehalfOfEmail must be non-null; an empty string omits the header.
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }

        };
        // The first attempt waits 20 s, and the one retry waits 40 s (timeout plus timeout × 1).
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }


    public interface PostResourceReservationsCallBack {
        void onPostResourceReservationsSuccessResponse(List<ResourceModels.ResourceReservationResult> responseBody);
        void onPostResourceReservationsErrorResponse(VolleyError volleyError);
    }

    /**
     * Cancellation is sent as a POST to CancelReservations with the JSON cancellation queries as
     * its body. The callback receives one ResourceCancellationResult per element of the response
     * array.
     */
    public static void deleteResourceReservation(String customer, String currentUserEmail, String currentUserToken, List<ResourceModels.ResourceCancellationQuery> resourceCancellationQueries, RequestQueue rq, String onBehalfOfEmail, DeleteResourceReservationsCallback callback) {
        Gson gson = new Gson();

        // CANCEL RESERVATIONS REQUEST BODY
        String requestBody = gson.toJson(resourceCancellationQueries);
        Log.i("myTag", "Data to post: " + requestBody);

        // DECLARATION OF POST REQUEST
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/ResourceReservation/CancelReservations";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i("myTag", "Response to resource reservations cancellation: " + response);
                    Type resourceCancellationsResultType = new TypeToken<ArrayList<ResourceModels.ResourceCancellationResult>>() {}.getType();
                    // Unlike the creation response, this body is parsed as received, without
                    // rewriting timestamps.
                    List<ResourceModels.ResourceCancellationResult> res = gson.fromJson(response, resourceCancellationsResultType);

                    // ON SUCCESS RESPONSE
                    callback.onDeleteResourceReservationsSuccessResponse(res);
                },
                callback::onDeleteResourceReservationsErrorResponse
        ) {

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
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                // As with creation, the header is added only for a non-empty, non-null delegate
                // address.
                if (!onBehalfOfEmail.isEmpty()) {
                    headers.put("onbehalfof", onBehalfOfEmail);
                }
                return headers;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }

    public interface DeleteResourceReservationsCallback {
        void onDeleteResourceReservationsSuccessResponse(List<ResourceModels.ResourceCancellationResult> responseBody);
        void onDeleteResourceReservationsErrorResponse(VolleyError volleyError);
    }
}
