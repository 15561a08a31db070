/*
 * Fetches server-side translations for the SelectParkingSpaceType texts and passes them to a
 * callback. If they cannot be used, it signals an error so the app keeps its own strings. The GET
 * sends identity headers and always includes onbehalfof. It allows 15 s with one retry. It sends
 * no body and does not URL-encode anything.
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
import com.google.gson.JsonSyntaxException;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.models.TranslationModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslationApi {
    /**
     * The error callback takes no argument, so callers cannot tell a network failure from a null,
     * empty or malformed answer; all of these lead to the same fallback.
     */
    public static void getSelectParkingSpaceTypeTranslations(String customer, String currentUserEmail, String currentUserToken, String onBehalfOfEmail, RequestQueue rq, GetSelectParkingSpaceTypeTranslationsCallback callback) {
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/Translation/SelectParkingSpaceType";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag", "Response to SelectParkingSpaceType get: " + response);
                    // The TypeToken captures the generic list type so Gson builds TranslationModel
                    // elements.
                    Type listType = new TypeToken<ArrayList<TranslationModel>>() {
                    }.getType();
                    List<TranslationModel> translations;
                    try {
                        translations = new Gson().fromJson(response, listType);
                    } catch (JsonSyntaxException exception) {
                        translations = null;
                    }
                    // An empty, null or unreadable answer is treated as a failure, so the caller
                    // keeps the strings bundled with the app.
                    if (translations != null && !translations.isEmpty()) {
                        callback.onGetSelectParkingSpaceTypeTranslationsSuccessResponse(translations);
                    } else {
                        callback.onGetSelectParkingSpaceTypeTranslationsErrorResponse();
                    }
                },
                // Ne pas effectuer de retour avec un message d'erreur API en cas d'échec de la requête et laisser les Strings définis côté app Android
                error -> callback.onGetSelectParkingSpaceTypeTranslationsErrorResponse()
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", currentUserEmail);
                headers.put("token", currentUserToken);
                headers.put("customer", customer);
                // Unlike the other API calls, this one sends onbehalfof even when the address is
                // empty.
                headers.put("onbehalfof", onBehalfOfEmail);
                return headers;
            }

        };
        // The first attempt waits 15000 ms, and the single retry waits 30000 ms, because the
        // timeout grows by timeout × 1.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        rq.add(request);
    }

    public interface GetSelectParkingSpaceTypeTranslationsCallback {
        void onGetSelectParkingSpaceTypeTranslationsSuccessResponse(List<TranslationModel> translations);

        void onGetSelectParkingSpaceTypeTranslationsErrorResponse();
    }
}
