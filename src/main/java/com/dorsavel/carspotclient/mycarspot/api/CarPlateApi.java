/*
 * Lists, deletes and saves a user's car plates on the server, each as one asynchronous Volley
 * request whose outcome goes to its own callback interface. Every request carries the signed-in
 * user's email, token and customer headers. The user whose plates are affected is given separately
 * as the userEmail query parameter. All data travels in URL-encoded query values; none of these
 * methods sends an onbehalfof header or a request body.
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
import com.dorsavel.carspotclient.mycarspot.models.ResultModels;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarPlateApi {
    /**
     * GETs the plate list for userEmail. The callback receives a list of
     * SharvyModel.parkingCarPlate built by Gson from the JSON array in the response.
     */
    public static void getCarPlates(String customer, String currentUserEmail, String currentUserToken, String userEmail, RequestQueue rq, CarPlatesCallback callback) {
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parking/CarPlates?userEmail=" + URLEncoder.encode(userEmail);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag", "Response to get car plates: " + response);
                    // The TypeToken captures the generic list type, so Gson creates
                    // parkingCarPlate elements rather than untyped maps.
                    Type listType = new TypeToken<ArrayList<SharvyModel.parkingCarPlate>>() {
                    }.getType();
                    // A body of [] gives an empty list, which is passed on unchanged; an empty
                    // body makes Gson return null.
                    List<SharvyModel.parkingCarPlate> carPlates = new Gson().fromJson(response, listType);
                    callback.onCarPlatesSuccessResponse(carPlates);
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    callback.onCarPlatesErrorResponse(error);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                return headers;
            }

        };
        // The first attempt waits 20 s, and the single retry waits 40 s because the timeout grows
        // by timeout × 1.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }

    public interface CarPlatesCallback {
        void onCarPlatesSuccessResponse(List<SharvyModel.parkingCarPlate> carPlates);
        void onCarPlatesErrorResponse(VolleyError error);
    }

    /**
     * Removes one plate from userEmail's list, identified by the plate text and its country
     * together. The response body is only logged.
     */
    public static void deleteCarPlates(String customer, String currentUserEmail, String currentUserToken, String userEmail, String carPlate, String carPlateCountry, RequestQueue rq, CarPlateDeleteCallback callback) {
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parking/CarPlate?userEmail=" + URLEncoder.encode(userEmail) + "&carPlate=" + URLEncoder.encode(carPlate) + "&carPlateCountry=" + URLEncoder.encode(carPlateCountry);

        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                response -> {
                    Log.i("myTag", "Response to car plate delete: " + response);
                    callback.onCarPlateDeleteSuccessResponse();
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    callback.onCarPlateDeleteErrorResponse(error);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                return headers;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);

    }

    public interface CarPlateDeleteCallback {
        void onCarPlateDeleteSuccessResponse();
        void onCarPlateDeleteErrorResponse(VolleyError error);
    }

    /**
     * Saves a plate with its description and country for userEmail, always with
     * permanentAccess=false. The callback receives the response parsed into ResultModels.Result.
     */
    public static void saveCarPlates(String customer, String currentUserEmail, String currentUserToken, String userEmail, String carPlate, String carPlateDescription, String carPlateCountry, RequestQueue rq, CarPlateSaveCallback callback) {
        // Every value goes into the query string, so this POST has no payload. Each user-supplied
        // value is URL-encoded, so spaces or & in the description cannot split the query.
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parking/CarPlate?permanentAccess=false&userEmail=" + URLEncoder.encode(userEmail) + "&carPlate=" + URLEncoder.encode(carPlate) + "&carPlateCountry=" + URLEncoder.encode(carPlateCountry) + "&carPlateDescription=" + URLEncoder.encode(carPlateDescription);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i("myTag", "Response to save car plates: " + response);
                    // Result is a single non-generic object, so this TypeToken needs no type
                    // parameters.
                    Type resultType = new TypeToken<ResultModels.Result>() {}.getType();
                    ResultModels.Result result = new Gson().fromJson(response, resultType);
                    callback.onCarPlateSaveSuccessResponse(result);
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    callback.onCarPlateSaveErrorResponse(error);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                return headers;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        rq.add(request);
    }

    public interface CarPlateSaveCallback {
        void onCarPlateSaveSuccessResponse(ResultModels.Result result);
        void onCarPlateSaveErrorResponse(VolleyError errorCall);
    }
}
