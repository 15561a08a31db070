/*
 * Builds and queues Volley HTTP requests that change a user's account on the server: updating
 * account details (in two variants, one of which also sends parking-space type flags), resetting
 * an expired password, deleting a user, deregistering a push token, setting the language and
 * setting email preferences. Each method builds a URL from SharvyModel.MCS_SERVER, overrides
 * getHeaders to send the same three headers (email, token and customer), sets a retry policy with
 * one retry, and adds the request to the caller's RequestQueue. Results arrive later on Volley's
 * listeners, and the methods return at once. Methods that take a callback pass it the parsed
 * response or the VolleyError, while the others only log. The static methods keep no state between
 * calls.
 */
package com.dorsavel.carspotclient.mycarspot.api;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;
import com.dorsavel.carspotclient.mycarspot.models.UserModels;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Every request sends the caller's identity as headers rather than in the body, with token holding
 * a SHA-1 hex hash of the password.
 */
public class UserApi {

    /**
     * The success method receives the user that Gson parses from the server's response body, so
     * the caller can replace its local copy with it.
     */
    public interface UpdateAccountCallback {
        void onUpdateAccountSuccessResponse(SharvyModel.carSpotUser updatedUser);
        void onUpdateAccountErrorResponse(VolleyError error);
    }

    /**
     * Copies the unchanged profile fields from user, applies the new name and password only when
     * they are non-empty, and POSTs the result as JSON. newUserName and newPassword must not be
     * null, because isEmpty is called on them directly.
     */
    public static void updateAccount(SharvyModel.carSpotUser user,
                                     String oldPassHash,
                                     String newUserName,
                                     String newPassword,
                                     boolean noWeeklyReminder,
                                     boolean noConfirmationEmail,
                                     boolean noAllocationEmail,
                                     RequestQueue queue,
                                     UpdateAccountCallback callback) {

        // These are captured as finals because getHeaders in the anonymous subclass reads them
        // later, when Volley dispatches the request, not while this method runs.
        final String customer = user.customerName;
        final String email = user.email;
        final String token = oldPassHash;

        UserModels.UpdatedUser myUpdatedUser = new UserModels.UpdatedUser();
        myUpdatedUser.UserEmail = user.email;
        myUpdatedUser.Spot = user.parkingSpace;
        myUpdatedUser.Language = user.language;
        myUpdatedUser.HasPriority = user.priorityUser;
        myUpdatedUser.IsAdmin = user.administrator;
        myUpdatedUser.noWeeklyReminder = noWeeklyReminder;
        myUpdatedUser.noConfirmationEmail = noConfirmationEmail;
        myUpdatedUser.noAllocationEmail = noAllocationEmail;

        // An empty string means the current name is kept. A name made only of spaces is not empty,
        // so it is sent unchanged as the new name.
        if (newUserName.isEmpty())
            myUpdatedUser.UserName = user.name;
        else
            myUpdatedUser.UserName = newUserName;

        // With no new password, the stored hash in oldPassHash is sent back as is. Otherwise the
        // trimmed text is hashed with SHA-1 in the platform default charset, and Guava's
        // HashCode.toString gives lowercase hex, so "  secret " and "secret" give the same hash.
        // The token header still carries the old hash, so the server checks the old credentials
        // while the body holds the new one.
        if (newPassword.isEmpty())
            myUpdatedUser.PasswordHash = token;
        else
            myUpdatedUser.PasswordHash = Hashing.sha1()
                    .hashString(newPassword.trim(), Charset.defaultCharset())
                    .toString();

        // Serialized once, before the request is built, so later changes to myUpdatedUser would
        // not reach the server. Gson uses the field names as they are declared, UserEmail,
        // PasswordHash and so on, as JSON keys.
        final String requestBody = new Gson().toJson(myUpdatedUser);

        // The success listener parses the whole response body as a carSpotUser. A body that is not
        // valid JSON for that type makes Gson throw inside the listener, and the callback is not
        // reached.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://" + SharvyModel.MCS_SERVER + "/api/parking/User",
                response -> {
                    Log.i("myTag", "Response to update account: " + response);
                    SharvyModel.carSpotUser responseUser = new Gson().fromJson(response, SharvyModel.carSpotUser.class);
                    callback.onUpdateAccountSuccessResponse(responseUser);
                }, error -> {
            Log.i("myTag", "Error: " + error);
            callback.onUpdateAccountErrorResponse(error);
        })
        {
            @Override
            public String getBodyContentType() {
                // Declares JSON in UTF-8 to match the bytes that getBody produces.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody()  {
                // Encodes the prepared JSON explicitly as UTF-8, so the bytes on the wire match
                // the declared charset whatever the device default is.
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when it sends the request, so the values come from the
                // finals captured above.
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("token", token);
                params.put("customer", customer);

                return params;
            }
        };
        // Sets a 15 second first timeout with one retry. With the default backoff multiplier of 1,
        // Volley adds timeout × multiplier before retrying, so the retry waits 15,000 + 15,000 =
        // 30,000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queueing returns immediately, and the outcome reaches the caller only through callback.
        queue.add(stringRequest);
    }

    /**
     * Same flow as the other updateAccount, but the body type also carries one boolean per kind of
     * parking space, all derived from typeOfSpace.
     */
    public static void updateAccount(SharvyModel.carSpotUser user,
                                     String oldPassHash,
                                     String newUserName,
                                     String newPassword,
                                     Enumerations.TypeOfParkingSpace typeOfSpace,
                                     boolean noWeeklyReminder,
                                     boolean noConfirmationEmail,
                                     boolean noAllocationEmail,
                                     RequestQueue queue,
                                     UpdateAccountCallback callback) {

        final String customer = user.customerName;
        final String email = user.email;
        final String token = oldPassHash;

        UserModels.UpdatedUserWithTypeOfSpace myUpdatedUser = new UserModels.UpdatedUserWithTypeOfSpace();
        myUpdatedUser.UserEmail = user.email;
        myUpdatedUser.Spot = user.parkingSpace;
        myUpdatedUser.Language = user.language;
        myUpdatedUser.HasPriority = user.priorityUser;
        myUpdatedUser.IsAdmin = user.administrator;
        myUpdatedUser.noWeeklyReminder = noWeeklyReminder;
        myUpdatedUser.noConfirmationEmail = noConfirmationEmail;
        myUpdatedUser.noAllocationEmail = noAllocationEmail;

        if (newUserName.isEmpty())
            myUpdatedUser.UserName = user.name;
        else
            myUpdatedUser.UserName = newUserName;

        if (newPassword.isEmpty())
            myUpdatedUser.PasswordHash = token;
        else
            myUpdatedUser.PasswordHash = Hashing.sha1()
                    .hashString(newPassword.trim(), Charset.defaultCharset())
                    .toString();

        // Each flag is true only when typeOfSpace equals its constant, so at most one of the ten
        // is set. For example, Motorbike sets motorbike but leaves electricMotorbike false. A null
        // typeOfSpace, or a constant not compared here, leaves all ten false.
        myUpdatedUser.electricVehicle = typeOfSpace == Enumerations.TypeOfParkingSpace.Electric;
        myUpdatedUser.disabilitySpot = typeOfSpace == Enumerations.TypeOfParkingSpace.Disabled;
        myUpdatedUser.motorbike = typeOfSpace == Enumerations.TypeOfParkingSpace.Motorbike;
        myUpdatedUser.bicycle = typeOfSpace == Enumerations.TypeOfParkingSpace.Bicycle;
        myUpdatedUser.smallVehicle = typeOfSpace == Enumerations.TypeOfParkingSpace.Small;
        myUpdatedUser.bigVehicle = typeOfSpace == Enumerations.TypeOfParkingSpace.Large;
        myUpdatedUser.carpoolVehicle = typeOfSpace == Enumerations.TypeOfParkingSpace.Carpooling;
        myUpdatedUser.electricBicycle = typeOfSpace == Enumerations.TypeOfParkingSpace.ElectricBicycle;
        myUpdatedUser.electricDisability = typeOfSpace == Enumerations.TypeOfParkingSpace.ElectricDisability;
        myUpdatedUser.electricMotorbike = typeOfSpace == Enumerations.TypeOfParkingSpace.ElectricMotorbike;

        // Serialized after the flags are set, so they are included in the body.
        final String requestBody = new Gson().toJson(myUpdatedUser);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://" + SharvyModel.MCS_SERVER + "/api/parking/User",
                response -> {
                    Log.i("myTag", "Response to update account: " + response);
                    SharvyModel.carSpotUser responseUser = new Gson().fromJson(response, SharvyModel.carSpotUser.class);
                    callback.onUpdateAccountSuccessResponse(responseUser);
                }, error -> {
            Log.i("myTag", "Error: " + error);
            callback.onUpdateAccountErrorResponse(error);
        })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody()  {
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("token", token);
                params.put("customer", customer);

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * The success method receives the integer that the server returns as the response body.
     */
    public interface SetExpiredPasswordCallback {
        void onSetExpiredPasswordSuccessResponse(int result);
        void onSetExpiredPasswordErrorResponse(VolleyError error);
    }

    /**
     * Unlike updateAccount, the old password arrives here as plain text and is hashed to form the
     * token header, while newPassword goes in the body as a JSON string literal without hashing,
     * so abc is sent as "abc".
     */
    public static void setExpiredPassword(String email,
                                          String oldPassword,
                                          String customer,
                                          String newPassword,
                                          RequestQueue queue,
                                          SetExpiredPasswordCallback callback) {

        // Uses the same trim, SHA-1 and default-charset steps as updateAccount, so the header
        // matches the hash that updateAccount would send. A null oldPassword throws before any
        // request is built.
        final String token = Hashing.sha1()
                .hashString(oldPassword.trim(), Charset.defaultCharset())
                .toString();
        final String requestBody = new Gson().toJson(newPassword);

        // Sent as a PUT. The success listener expects a bare number such as 1 in the body, and a
        // non-numeric body makes Gson throw inside the listener.
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, "https://" + SharvyModel.MCS_SERVER + "/api/parking/SetExpiredPassword",
                response -> {
                    Log.i("myTag", "Response to update account: " + response);
                    int responseValue = new Gson().fromJson(response, int.class);
                    callback.onSetExpiredPasswordSuccessResponse(responseValue);
                }, error -> {
            Log.i("myTag", "Error: " + error);
            callback.onSetExpiredPasswordErrorResponse(error);
        })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody()  {
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("token", token);
                params.put("customer", customer);

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);

    }

    /**
     * The success method has no arguments because the response body is only logged.
     */
    public interface DeleteUserCallback {
        void onDeleteUserSuccessResponse();
        void onDeleteUserErrorResponse(VolleyError error);
    }

    /**
     * email is used twice: as the identity in the headers and as the user to delete in the query
     * string, so this request deletes the caller's own account.
     */
    public static void deleteUser(String customer,
                                  String email,
                                  String passwordHash,
                                  RequestQueue queue,
                                  DeleteUserCallback callback) {

        StringRequest req = new StringRequest(Request.Method.DELETE, "https://" + SharvyModel.MCS_SERVER + "/api/parking/User?UserEmailToDelete=" + Uri.encode(email),
                response -> {
                        Log.i("myTag", "Response to user delete: " + response);
                        callback.onDeleteUserSuccessResponse();
                }, error -> {
                    Log.i("myTag", "Error: " + error);
                    callback.onDeleteUserErrorResponse(error);
                }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("token", passwordHash);
                params.put("customer", customer);

                return params;
            }
        };
        // Deletion gets a longer first timeout of 20 seconds, which grows to 40 seconds for its
        // single retry under the default backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(
                20_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(req);
    }

    /**
     * Runs with no callback, so the caller cannot learn whether the token was removed. Both
     * outcomes are only logged.
     */
    public static void deregisterToken(String tokenString,
                                       String email,
                                       String passwordHash,
                                       String customerName,
                                       RequestQueue queue) {

        // The token is escaped with Uri.encode, so characters such as : or + in it do not break
        // the query string.
        StringRequest req = new StringRequest(Request.Method.DELETE, "https://" + SharvyModel.MCS_SERVER + "/api/parking/AndroidTokenID?tokenID=" + Uri.encode(tokenString),
                response -> Log.i("myTag", "Token deregister response: " + response), error -> {
                    Log.i("myTag", "Token deregister error: " + error);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("token", passwordHash);
                params.put("customer", customerName);

                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(
                20_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(req);
    }

    /**
     * Sends the language code as a JSON string to a different route prefix, /api/ParkingUsers,
     * with no callback. Success and failure are only logged.
     */
    public static void setUserLanguage(String email,
                                       String passwordHash,
                                       String customerName,
                                       String code,
                                       RequestQueue queue) {

        // Gson turns code into a quoted JSON string, so en becomes "en", which is the body the
        // server receives.
        final String requestBody = new Gson().toJson(code);
        final String serverString = "https://" + SharvyModel.MCS_SERVER + "/api/ParkingUsers/SetUserLanguage";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverString,
                response -> Log.i("myTag", "Set user language response: " + response), error -> {
            Log.i("myTag", "Set user language error: " + error);
        })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody()  {
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("token", passwordHash);
                params.put("customer", customerName);

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Sends the three email opt-outs as query parameters instead of a JSON body, with no callback.
     */
    public static void updateEmailPreferences(String email,
                                              String passwordHash,
                                              String customerName,
                                              boolean noWeeklyReminder,
                                              boolean noConfirmationEmail,
                                              boolean noAllocationEmail,
                                              RequestQueue queue) {

        // Each flag is written as the literal text true or false, so passing (true, false, true)
        // gives noWeeklyReminder=true&noConfirmationEmail=false&noAllocationEmail=true.
        final String serverString = "https://" + SharvyModel.MCS_SERVER +
                "/api/ParkingUsers/UpdateEmailPreferences?noWeeklyReminder=" + (noWeeklyReminder ? "true" : "false") +
                "&noConfirmationEmail=" + (noConfirmationEmail ?  "true" : "false") +
                "&noAllocationEmail=" + (noAllocationEmail ?  "true" : "false");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverString,
                response -> Log.i("myTag", "Update email preferences response: " + response), error -> {
            Log.i("myTag", "Update email preferences error: " + error);
        })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null body makes Volley send the POST with no content, because all the data is
                // already in the URL.
                return null;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Even without a body, the same three identity headers are needed for the server
                // to find the user whose preferences change.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("token", passwordHash);
                params.put("customer", customerName);

                return params;
            }
        };
        // Uses the same 15 second timeout and one retry as the other body-carrying requests in
        // this class.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15_000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }
}
