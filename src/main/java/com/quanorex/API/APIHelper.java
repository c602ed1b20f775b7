/*
 * Sends the app's account, contact and location calls to a JSON web service through one shared
 * Volley RequestQueue, and turns each reply into calls on NetworkRequestCallback,
 * CheckUsersRequestCallback or NearbyRequestCallback. Most public methods first check
 * connectivity, then build a JsonObjectRequest against API_BASE; the authenticated ones attach a
 * Bearer token read from PreferenceHelper, and only authenticate stores that token, so it has to
 * succeed before those calls can pass the server's check. Replies share one envelope: a "meta"
 * object holding a boolean "success", and a "data" object holding either a title and message or
 * the payload. Payloads from authentication, profile updates, contacts and nearby users are
 * written to the local database through DatabaseHelper, and a contacts refresh also sends a local
 * broadcast. On the token-bearing requests other than logOut, a 401 goes to onUnauthorizedResponse
 * instead of the generic error.
 */
package com.quanorex.API;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quanorex.Database.Contact;
import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Database.InviteUser;
import com.quanorex.Database.NearbyContact;
import com.quanorex.Database.NearbyUser;
import com.quanorex.Database.PreferenceHelper;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps us communicate with our server.
 *
 * Remember: if you are making a change to this class, test every part of the app
 */
public class APIHelper {

    /**
     * Keys of the reply envelope. "meta" carries the "success" flag. "data" carries "title" and
     * "message" on failure, and on success either those or the endpoint's payload. Every response
     * listener checks the keys in that order, meta and data first, then success, then the payload.
     */
    private final String JSON_META = "meta";
    private final String JSON_DATA = "data";
    private final String JSON_SUCCESS = "success";
    private final String JSON_TITLE = "title";
    private final String JSON_MESSAGE = "message";

    /**
     * The base ends with a slash, and endpoint paths are appended with no leading slash. For
     * example, API_BASE + "contacts" gives the path ending in /api/v1/contacts. The system
     * property quanorex.api.base points it at another server, such as the stand-in on this machine.
     */
    public static final String API_BASE = System.getProperty("quanorex.api.base", "https://service.example/api/v1/");
    /**
     * Built once when the class initialises, from whatever API_BASE resolved to at that moment, so
     * the system property has to be set before this class is first loaded. Example: with the
     * default base this becomes the same base followed by "terms".
     */
    public static final String TERMS_URL = API_BASE + "terms";

    // One queue, with its dispatcher threads, serves every request the app makes
    private static RequestQueue requestQueue;

    /**
     * Held for the object's whole lifetime. It is used for string resources, the connectivity
     * service, the local broadcast manager, and as the source of the application context for the
     * shared queue.
     */
    private Context context;

    /**
     * Persists what the server returns. Authenticate and updateProfile insert the signed-in user,
     * getContacts replaces the signed-in user's contact rows, and getNearbyUsers adds users and
     * contacts without removing any.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Holds the API token that getAuthHeaders reads and authenticate writes, plus the signed-in
     * user's id and settings copied from the authenticate reply.
     */
    private PreferenceHelper preferenceHelper;

    /**
     * The context is held for the object's lifetime. It supplies string resources, the
     * connectivity service and, through its application context, the shared RequestQueue.
     */
    public APIHelper(Context context) {
        this.context = context;
        // Each APIHelper builds its own DatabaseHelper and PreferenceHelper over the given
        // context. The helpers are created eagerly, before any request is sent.
        this.databaseHelper = new DatabaseHelper(context);
        this.preferenceHelper = new PreferenceHelper(context);
    }

    /**
     * Creates the queue lazily on first use and returns the same one afterwards. The method is
     * static and synchronized, so two threads calling it at once cannot each create a queue. The
     * application context is passed to Volley so the queue is not tied to whichever Activity or
     * Service built the first APIHelper.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Headers used to authenticate a request
     *
     * @return      Map containing a token with the prefix "Bearer"
     */
    private Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Volley calls getHeaders when it sends the request, and the overrides below delegate
        // here. The token is therefore read at send time, so a token saved by authenticate is
        // picked up by any request sent afterwards.
        String token = preferenceHelper.getString(R.string.preference_api_token_key);
        // Example: a stored token of abc123 produces the header value "Bearer abc123". The word
        // and the space are always added, whatever getString returns.
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Checks a volley error for an Unauthorized/401 response. If it exists, will trigger callback
     *
     * @param error             Volley error
     * @param requestCallback   Callback to send the response
     * @return                  True if event is good, false if we should stop
     */
    private boolean checkAuthorized(VolleyError error, NetworkRequestCallback requestCallback) {
        // networkResponse is null for timeouts and for failures to connect, so those skip this
        // branch and the caller reports its generic server error. Only status 401 is treated as
        // unauthorized; 403, 500 and the rest fall through as well.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            requestCallback.onUnauthorizedResponse();
            return false;
        }
        return true;
    }

    /**
     * Helper method that returns whether or not we are connected to the network
     *  Will trigger callback if we are not connected
     *
     * @param requestCallback   Callback to send our connection status
     * @return                  True if connected, false if not
     */
    private boolean checkConnection(NetworkRequestCallback requestCallback) {
        // This check runs on the calling thread before any request is queued, and it is the only
        // way a caller learns about a missing network before Volley would time out.
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the method returns false and does not invoke the callback,
        // so the caller stops without sending anything and without any alert.
        if (connMan == null) { return false; }
        NetworkInfo netInfo = connMan.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still coming up. A request can
        // therefore pass this check and still fail, in which case it reaches the request's error
        // listener instead.
        boolean connected = netInfo != null && netInfo.isConnectedOrConnecting();
        // Only the disconnected case calls back here. The connected case returns true silently so
        // the caller can go on to build its request.
        if (!connected) {
            requestCallback.onErrorResponse(
                    context.getString(R.string.alert_no_network_title),
                    context.getString(R.string.alert_no_network_message)
            );
        }
        return connected;
    }

    /**
     * Sends a request to authenticate a user with the server
     *
     * @param user              User object that we will use to authenticate
     * @param requestCallback   Callback to send response
     */
    public void authenticate(final User user, final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Get Firebase instance token and then authenticate
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            // Firebase delivers this once the instance-id lookup finishes, whether it succeeded or
            // failed. The whole authentication request is built and queued only inside this
            // listener.
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // The lookup's failure is not reported. Authentication goes ahead either way, and
                // on failure the User keeps whatever device token it already had.
                if (task.isSuccessful() && task.getResult() != null) {
                    user.setDeviceToken(task.getResult().getToken());
                }

                // Build request and add to queue
                RequestQueue queue = getRequestQueue(context);
                // The endpoint is appended to API_BASE without a leading slash. Example: the base
                // ending in /api/v1/ plus "authenticate" gives a path ending in
                // /api/v1/authenticate.
                String url = API_BASE + "authenticate";
                // No getHeaders override is attached here, because this call is what obtains the
                // token. The body is whatever JSON object user.getAuthProperties returns.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, user.getAuthProperties(),
                        new Response.Listener<JSONObject>() {
                            // Volley calls this on the main thread only when the status is 2xx and
                            // the body parses as a JSON object. Anything else, including an HTML
                            // error page, goes to the error listener below.
                            @Override
                            public void onResponse(JSONObject response) {
                                // Both envelope parts must be present before any key is read. A
                                // reply missing either one is reported with the response-error
                                // strings, not the server-error strings.
                                if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                                    requestCallback.onErrorResponse(
                                            context.getString(R.string.alert_response_error_title),
                                            context.getString(R.string.alert_response_error_message)
                                    );
                                    return;
                                }

                                try {
                                    JSONObject data = response.getJSONObject(JSON_DATA);
                                    JSONObject meta = response.getJSONObject(JSON_META);

                                    // An absent success flag is treated as a malformed reply
                                    // rather than as a failure sent by the server.
                                    if (!meta.has(JSON_SUCCESS)) {
                                        requestCallback.onErrorResponse(
                                                context.getString(R.string.alert_response_error_title),
                                                context.getString(R.string.alert_response_error_message)
                                        );
                                        return;
                                    }

                                    // org.json's getBoolean accepts a JSON boolean or the strings
                                    // "true" and "false" in any case. Any other value throws
                                    // JSONException, which the catch below turns into a response
                                    // error.
                                    boolean success = meta.getBoolean(JSON_SUCCESS);
                                    if (!success) {
                                        // On failure the server's own title and message win over
                                        // the resource strings. Example: data {"message":"Wrong
                                        // password"} with no title gives the generic server-error
                                        // title with "Wrong password" as the message.
                                        String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                        String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                        requestCallback.onErrorResponse(errorTitle, errorMessage);
                                        return;
                                    }

                                    // A successful login must carry both the token and the user
                                    // object; a reply lacking either is rejected before anything
                                    // is stored.
                                    if (!data.has("api_token") || !data.has("user")) {
                                        requestCallback.onErrorResponse(
                                                context.getString(R.string.alert_response_error_title),
                                                context.getString(R.string.alert_response_error_message)
                                        );
                                        return;
                                    }

                                    // Save token
                                    String token = data.getString("api_token");
                                    // The token is written before the user object is validated, so
                                    // it is already saved by the time the validation below runs.
                                    preferenceHelper.putString(R.string.preference_api_token_key, token);

                                    // Save authenticated user
                                    JSONObject userProperties = data.getJSONObject("user");
                                    // User.validateJSONObject decides whether the object can be
                                    // turned into a User. When it rejects one, no user preferences
                                    // or database rows are written.
                                    if (!User.validateJSONObject(userProperties)) {
                                        requestCallback.onErrorResponse(
                                                context.getString(R.string.alert_response_error_title),
                                                context.getString(R.string.alert_response_error_message)
                                        );
                                        return;
                                    }
                                    // getInt throws when "id" or "is_visible" is missing or not
                                    // numeric, and that exception ends in the response-error
                                    // callback. The other flags use optInt, so a missing key reads
                                    // as 0 and is stored as false. Example: "should_scan":1 stores
                                    // true, while a missing "see_only_contacts" stores false.
                                    preferenceHelper.putInt(R.string.preference_auth_user_id_key, userProperties.getInt("id"));
                                    preferenceHelper.putBoolean(R.string.preference_share_location_key, userProperties.getInt("is_visible") == 1);
                                    preferenceHelper.putBoolean(R.string.preference_scan_toggle_key, userProperties.optInt("should_scan") == 1);
                                    preferenceHelper.putBoolean(R.string.preference_see_only_contacts_key, userProperties.optInt("see_only_contacts") == 1);
                                    preferenceHelper.putBoolean(R.string.preference_scan_notify_key, userProperties.optInt("should_get_notified") == 1);
                                    // A missing or non-numeric radius or snooze reaches
                                    // User.preferenceFromRadius or preferenceFromSnooze as 0.
                                    // Their returned strings become the stored values for the scan
                                    // radius and notify frequency settings.
                                    preferenceHelper.putString(R.string.preference_scan_radius_key, User.preferenceFromRadius(context, userProperties.optDouble("radius", 0f)));
                                    preferenceHelper.putString(R.string.preference_notify_frequency_key, User.preferenceFromSnooze(context, userProperties.optDouble("snooze", 0f)));

                                    // Save authenticated user in database
                                    User authUser = new User(userProperties);
                                    // The signed-in user is also stored as a database row, which
                                    // later lets getContacts find it through getAuthUser.
                                    databaseHelper.insertUser(authUser);

                                    // Track logged in user in Crashlytics
                                    Crashlytics.setUserIdentifier(authUser.getId() + "");
                                    Crashlytics.setUserName(authUser.getName());

                                    // Success!
                                    requestCallback.onResponse("", "");
                                } catch (JSONException e) {
                                    // Any JSONException thrown after the token and preferences
                                    // were saved still ends up here. Writes that already happened
                                    // are not undone.
                                    requestCallback.onErrorResponse(
                                            context.getString(R.string.alert_response_error_title),
                                            context.getString(R.string.alert_response_error_message)
                                    );
                                }
                            }
                        }, new Response.ErrorListener() {
                    // Receives timeouts, connection failures, non-2xx statuses and bodies that are
                    // not JSON objects. Authenticate sends no token, so a 401 here is reported the
                    // same way as every other failure.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestCallback.onErrorResponse(
                                context.getString(R.string.alert_server_error_title),
                                context.getString(R.string.alert_server_error_message)
                        );
                    }
                });
                // The request is queued from inside the Firebase completion, so it is sent only
                // after the token lookup ends, and authenticate itself returns before any reply
                // arrives.
                queue.add(request);
            }
        });
    }

    /**
     * Sends a request to register a user with the server
     *
     * @param user              User object that we will use to register
     * @param bitmap            User photo object that we will use with user
     * @param requestCallback   Callback to send response
     */
    public void register(User user, Bitmap bitmap, final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Add photo to request if there is one
        Map<String, String> properties = user.getProperties();
        // A null bitmap leaves the photo out of the body entirely. Otherwise
        // ImageHelper.convertToString supplies the string stored under the "photo" key.
        if (bitmap != null) {
            properties.put("photo", ImageHelper.convertToString(bitmap));
        }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        String url = API_BASE + "register";
        // JSONObject built from a Map<String,String> turns every property into a JSON string
        // value. The server therefore receives numbers and flags from getProperties as text.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(properties),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // From here the reply is checked exactly as in authenticate: envelope
                        // first, then the success flag, then the server's failure text.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            // A success flag of false is a failure reported by the server. Its own
                            // title and message are shown, with the resource strings used only
                            // where a key is absent.
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Success doesn't have to have title and message, so always populate with some default values
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);
                            // Registration stores no token, preference or database row. The caller
                            // only receives the title and message to show, so a registered user
                            // still has to authenticate.
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Register sends no token, so every failure, including a 401, is reported with the
                // generic server-error strings.
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        });
        queue.add(request);
    }

    /**
     * Sends a request to reset the password for a user
     *
     * @param user              User object
     * @param requestCallback   Callback to send response
     */
    public void forgotPassword(User user, final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // Same body as authenticate. The server decides which fields from getAuthProperties it
        // needs to start the reset.
        String url = API_BASE + "forgot";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, user.getAuthProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The checks match register: a malformed envelope or a missing flag gives
                        // response-error strings, and a false flag gives the server's text.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Success doesn't have to have title and message, so always populate with some default values
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);
                            // Nothing is stored locally on success; the callback only carries the
                            // text to display.
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with the other token-less calls, a 401 here is not sent to
                // onUnauthorizedResponse.
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        });
        queue.add(request);
    }

    /**
     * Sends a request to log a user out of our server
     *
     * @param onLogout              Runnable that we will run when done
     */
    public void logOut(final Runnable onLogout) {
        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // Unlike the other calls, logout skips the connectivity check and reads nothing from the
        // reply.
        String url = API_BASE + "logout";
        // A null body means Volley sends the POST with no JSON content.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply's content is ignored. Any 2xx JSON reply counts as done and
                        // runs the caller's local logout.
                        onLogout.run();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The caller's runnable also runs on every failure, including no network and 401,
                // so local logout goes ahead even when the server could not be reached.
                onLogout.run();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Carries the stored token so the server receives the same Authorization header as
                // the other authenticated calls.
                return getAuthHeaders();
            }
        };
        // onLogout runs on the main thread through Volley's delivery, once per request, from
        // whichever listener fires.
        queue.add(request);
    }

    /**
     * Sends a request to reset the password for a user
     *
     * @param user              User object
     * @param requestCallback   Callback to send response
     */
    public void resetPassword(User user, final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // Two path segments are appended to the base. Example: API_BASE + "password/reset" gives a
        // path ending in /api/v1/password/reset.
        String url = API_BASE + "password/reset";
        // The body again comes from getAuthProperties, so the User passed in must already carry
        // whatever fields the reset needs.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, user.getAuthProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Envelope validation matches the other calls; only the endpoint and the
                        // body differ.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Success doesn't have to have title and message, so always populate with some default values
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);
                            // On success the server's title and message are passed on, or the
                            // resource defaults where a key is missing.
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Token-less call, so there is no unauthorized branch here either.
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        });

        queue.add(request);
    }

    /**
     * Sends a request to update the profile of the user
     *
     * @param user                  Active/auth user
     * @param bitmap                New user photo, if any
     * @param requestCallback       Callback to send response
     */
    public void updateProfile(User user, Bitmap bitmap, final NetworkRequestCallback requestCallback) {
        // A null user is reported as unauthorized before the connectivity check, so no network
        // alert is shown in that case.
        if (user == null) {
            requestCallback.onUnauthorizedResponse();
            return;
        }

        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Add photo to request if it exists
        Map<String, String> properties = user.getProperties();
        // Same photo rule as register: the key is added only when a bitmap is given.
        if (bitmap != null) {
            properties.put("photo", ImageHelper.convertToString(bitmap));
        }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        String url = API_BASE + "profile";
        // This is the first authenticated call in the file. The token is attached by the
        // getHeaders override at the end of the request.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(properties),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Validation runs in order: envelope, success flag, failure text, and then
                        // the "user" payload.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // The title and message are read before the user check, but they are
                            // only used if the user object is present and valid.
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);

                            // A successful reply must still include the updated user. Without it
                            // the caller gets a response error, even though the server accepted
                            // the change.
                            if (!data.has("user")) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            JSONObject userProperties = data.getJSONObject("user");
                            // An invalid user object is rejected before anything is written, so
                            // the local row keeps its old values.
                            if (!User.validateJSONObject(userProperties)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            // This local variable shadows the parameter. The row saved is the
                            // server's version of the user, not the object the caller passed in.
                            User user = new User(userProperties);
                            // insertUser is used here to store the updated profile; the callback
                            // is only reached after the insert returns.
                            databaseHelper.insertUser(user);
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is routed to onUnauthorizedResponse and stops there, so the caller gets
                // either the unauthorized callback or the server-error alert, never both.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read from preferences when Volley sends the request, not when
                // updateProfile is called.
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Sends a request to check which contacts match existing users by phone or email
     *
     * @param users                 People that we will check for users matching them
     * @param requestCallback       What we will do after the request is finished
     */
    public void checkForUsers(final ArrayList<InviteUser> users, final CheckUsersRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Include phones and emails in our request
        final JSONObject properties = new JSONObject();
        // The request body holds two arrays, "phones" and "emails", collected from the people
        // passed in.
        try {
            ArrayList<String> phones = new ArrayList<>();
            ArrayList<String> emails = new ArrayList<>();

            // getPhone and getEmail must not return null, since isEmpty is called on both of them.
            for (int i = 0; i < users.size(); i++) {
                InviteUser inviteUser = users.get(i);
                User user = inviteUser.getUser();
                String phone = user.getPhone();
                String email = user.getEmail();
                if (!phone.isEmpty()) {
                    phones.add(phone);
                } else if (!email.isEmpty()) {
                    emails.add(email);
                }
            }

            // A JSONArray built from the lists keeps their order, so the arrays follow the order
            // of the users list.
            properties.put("phones", new JSONArray(phones));
            properties.put("emails", new JSONArray(emails));
        } catch (JSONException e) {
            requestCallback.onErrorResponse(
                    context.getString(R.string.alert_request_error_title),
                    context.getString(R.string.alert_request_error_message)
            );
        }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // Two path segments under the base; the body carries the phones and emails collected
        // above.
        String url = API_BASE + "users/check";
        // The properties object is declared final because the anonymous listener captures it along
        // with users and requestCallback.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, properties,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Every person starts out as a non-user. If "data" has no "existing"
                            // key, or its value is not an object, the whole input list comes back
                            // as non-users and the existing list stays empty.
                            ArrayList<InviteUser> nonUsers = new ArrayList<>(users);
                            ArrayList<InviteUser> existingUsers = new ArrayList<>();
                            if (data.has("existing")) {

                                // optJSONObject returns null when "existing" is not a JSON object,
                                // for example when it is an array. That leaves the default split
                                // from above in place.
                                JSONObject existing = data.optJSONObject("existing");
                                if (existing != null) {
                                    // The list is emptied because the loop below puts each person
                                    // back into exactly one of the two lists.
                                    nonUsers.clear();
                                    // names() is null when the object is empty
                                    JSONArray names = existing.names();

                                    // This is a nested scan: each person is compared against every
                                    // entry in "existing". The cost grows with the number of
                                    // people times the number of entries.
                                    for (int i = 0; i < users.size(); i++) {
                                        boolean isNonUser = true;

                                        InviteUser inviteUser = users.get(i);
                                        User inviteUserUser = inviteUser.getUser();
                                        String email = inviteUserUser.getEmail();
                                        String phone = inviteUserUser.getPhone();

                                        // The null check on names covers an empty "existing"
                                        // object. In that case the inner loop does not run and
                                        // every person ends up a non-user.
                                        for (int j = 0; names != null && j < names.length(); j++) {

                                            // The entries are looked up by key, and the key's text
                                            // is not used. Each entry must hold a "user" object;
                                            // if one does not, the JSONException rejects the whole
                                            // reply.
                                            JSONObject item = existing.getJSONObject(names.getString(j));
                                            JSONObject userObject = item.getJSONObject("user");
                                            User user = new User(userObject);

                                            String existingEmail = user.getEmail();
                                            String existingPhone = user.getPhone();

                                            // Emails and phones are compared without regard to
                                            // case. An empty value on the server side never
                                            // matches, so a person with no email is not matched to
                                            // a server user who also has no email. Example: local
                                            // phone "5551234" and server phone "5551234" match
                                            // even if both emails are empty.
                                            boolean matchesUser = (!existingEmail.isEmpty() && email.equalsIgnoreCase(existingEmail)) ||
                                                    (!existingPhone.isEmpty() && phone.equalsIgnoreCase(existingPhone));
                                            if (matchesUser) {
                                                // The person's local User is replaced by the one
                                                // built from the server's object, so the returned
                                                // entry carries the server's data.
                                                inviteUser.setUser(user);
                                                inviteUser.setIsUser(true);
                                                // optBoolean reads a missing or non-boolean flag as
                                                // false, so an entry without the invite keys reads
                                                // as no invite either way.
                                                inviteUser.setInviteSent(item.optBoolean("invite_sent"));
                                                inviteUser.setInviteReceived(item.optBoolean("invite_received"));
                                                isNonUser = false;
                                                // The first matching entry wins; later entries that
                                                // would also match this person are not looked at.
                                                break;
                                            }
                                        }

                                        // Every person lands in exactly one list, so the two list
                                        // sizes always add up to users.size().
                                        if (isNonUser) {
                                            nonUsers.add(inviteUser);
                                        } else {
                                            existingUsers.add(inviteUser);
                                        }
                                    }
                                }
                            }

                            // Sort our lists
                            Collections.sort(existingUsers, new Comparator<InviteUser>() {
                                @Override
                                public int compare(InviteUser o1, InviteUser o2) {
                                    return o1.getUser().getName().compareToIgnoreCase(o2.getUser().getName());
                                }
                            });

                            Collections.sort(nonUsers, new Comparator<InviteUser>() {
                                @Override
                                public int compare(InviteUser o1, InviteUser o2) {
                                    return o1.getUser().getName().compareToIgnoreCase(o2.getUser().getName());
                                }
                            });

                            // Unlike the NetworkRequestCallback calls, this callback receives
                            // lists rather than a title and message. Nothing is written to the
                            // database.
                            requestCallback.onResponse(existingUsers, nonUsers);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 takes the unauthorized path; any other failure gets the server-error
                // strings.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
        // The timeout is 15000 ms with one retry and a multiplier of 1.0. Volley grows the timeout
        // by timeout × multiplier on each retry, so the retry waits 30000 ms, and a failing
        // request can take about 45 seconds to reach the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Sends a request to invite someone to be a contact
     *
     * @param user               User object
     * @param requestCallback    Callback to send response
     */
    public void inviteContact(User user, final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // Invitations go to a single endpoint. The invited person is identified by the body, not
        // by the URL.
        String url = API_BASE + "invite";
        // The body is whatever getProfileProperties returns for the person being invited.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, user.getProfileProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The envelope and the success flag are checked exactly as in the other
                        // calls before the invite counts as sent.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);
                            // The caller first gets the invite's own title and message.
                            requestCallback.onResponse(title, message);

                            // A contacts refresh then starts with the same callback. A successful
                            // refresh calls onResponse again with two empty strings, and a failed
                            // one calls onErrorResponse or onUnauthorizedResponse, so callers must
                            // expect a second call.
                            getContacts(requestCallback);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 on the invite itself stops here, and no refresh is attempted.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
        // Same timeout and single retry as checkForUsers: 15 s for the first try and 30 s for the
        // retry.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Sends a request to block someone
     *
     * @param user               User object
     * @param requestCallback    Callback to send response
     */
    public void blockContact(User user, final NetworkRequestCallback requestCallback) {
        // The URL is built before the connectivity check, from the user's id. Example: id 42 gives
        // API_BASE + "contacts/42/block".
        String url = API_BASE + "contacts/" + user.getId() + "/block";

        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // POST with the profile body, although the blocked person is already identified by the id
        // in the path.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, user.getProfileProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The standard envelope checks decide whether the block counts as
                        // accepted.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);

                            // Success!
                            requestCallback.onResponse(title, message);
                            // As with inviteContact, the same callback then receives the result of
                            // a contacts refresh, so on success onResponse runs twice.
                            getContacts(requestCallback);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 goes to the unauthorized callback and skips the refresh.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read when Volley sends the request.
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Sends a request to update a contact/user
     *
     * @param contact               Contact object to be updated
     * @param requestCallback       Callback to send response
     */
    public void updateContact(Contact contact, final NetworkRequestCallback requestCallback) {
        // Build url with user id
        String url = API_BASE + "contacts/" + contact.getId() + "/update";

        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // PUT to a URL built from contact.getId(), carrying contact.getJSONProperties() as the
        // body. Unlike block and delete, no contacts refresh follows, so local rows change only
        // when the caller changes them.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, contact.getJSONProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply goes through the same envelope checks before the update is
                        // reported as done.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Only the title and message are taken from a successful reply; any
                            // payload in "data" is ignored.
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);

                            // Success!
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is routed to the unauthorized callback.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Sends a request to delete a user
     *
     * @param user               User object
     * @param requestCallback    Callback to send response
     */
    public void deleteContact(User user, final NetworkRequestCallback requestCallback) {
        // Built from the user's id before the network check. Example: id 7 gives API_BASE +
        // "contacts/7/delete".
        String url = API_BASE + "contacts/" + user.getId() + "/delete";

        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // A DELETE request that is also given the profile properties as its body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, user.getProfileProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The envelope checks match block and invite.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);

                            // Success!
                            requestCallback.onResponse(title, message);
                            // After the caller gets the delete's message, a contacts refresh
                            // reuses the same callback, which replaces the local contact rows and
                            // calls onResponse a second time with empty strings.
                            getContacts(requestCallback);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a 401 takes the unauthorized path; other failures get the generic alert and
                // no refresh.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Send a request to update our location
     *
     * @param user               User
     * @param requestCallback    Network callback
     */
    public void updateLocation(User user, final NetworkRequestCallback requestCallback) {
        // As in updateProfile, a null user counts as signed out and is reported before any network
        // check.
        if (user == null) {
            requestCallback.onUnauthorizedResponse();
            return;
        }

        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // PUT to the location endpoint with the body from getProfileProperties.
        String url = API_BASE + "location";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, user.getProfileProperties(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The envelope and the success flag are checked as in the other calls.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Success only hands back the text. This call changes no local state.
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);
                            // Success!
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is routed to onUnauthorizedResponse.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Sends a request to delete the account of an authenticated user
     *
     * @param user                  Active/auth user
     * @param requestCallback       Network callback
     */
    public void deleteAccount(User user, final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // The account is identified by the Authorization header alone; the path carries no id.
        String url = API_BASE + "profile/delete";
        // The request is sent with a null body, so the user argument does not reach the request.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The envelope is checked as in the other calls.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Success only passes back text. Clearing local preferences and
                            // database rows is not done by this method.
                            String title = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_request_success_title);
                            String message = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_request_success_message);

                            // Success!
                            requestCallback.onResponse(title, message);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 takes the unauthorized path, so the caller can react to an expired token
                // rather than to a failed delete.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Sends a request to retrieve all contacts for a user
     *  Will modify the database to fit this new info
     *
     * @param requestCallback       Callback to send response
     */
    public void getContacts(final NetworkRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // A plain GET with no body. The server works out whose contacts to return from the token.
        String url = API_BASE + "contacts";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The envelope checks come first, and then the two arrays below must both
                        // be present.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // Both arrays must be present even when empty; a reply missing either
                            // one is rejected before any local row is removed.
                            if (!data.has("contacts") || !data.has("pending")) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            // Delete all contacts associated with auth user, since this is a new list
                            User authUser = databaseHelper.getAuthUser();
                            // All of the signed-in user's contact rows are deleted before the new
                            // lists are parsed. Only rows that parse and validate below are
                            // written back, so the local list ends up matching the reply.
                            databaseHelper.deleteContactsForUser(authUser);

                            // Now add contacts
                            JSONArray contactObjects = data.getJSONArray("contacts");
                            // getJSONArray throws when either value is not an array, and that
                            // exception ends in the response-error callback.
                            JSONArray pendingObjects = data.getJSONArray("pending");
                            ArrayList<User> users = new ArrayList<>();
                            ArrayList<Contact> contacts = new ArrayList<>();
                            ArrayList<Contact> pendingContacts = new ArrayList<>();

                            // From server
                            for (int i = 0; i < contactObjects.length(); i++) {
                                // Entries lacking a user or a connection are skipped one by one
                                // without failing the whole reply.
                                JSONObject item = contactObjects.getJSONObject(i);
                                if (!item.has("user") || !item.has("connection")) {
                                    continue;
                                }

                                JSONObject userProperties = item.getJSONObject("user");
                                JSONObject contactProperties = item.getJSONObject("connection");
                                // Both objects must pass their own validation. Example: a valid
                                // user with an invalid connection drops the whole entry, and
                                // neither its user nor its contact is saved.
                                if (!User.validateJSONObject(userProperties) || !Contact.validateJSONObject(contactProperties)) {
                                    continue;
                                }

                                User user = new User(userProperties);
                                // The second argument marks accepted contacts with false; the
                                // pending loop below passes true.
                                Contact contact = new Contact(contactProperties, false);
                                // Users from both arrays go into one list, while accepted and
                                // pending contacts are kept in separate lists.
                                users.add(user);
                                contacts.add(contact);
                            }

                            // From server
                            for (int i = 0; i < pendingObjects.length(); i++) {
                                JSONObject item = pendingObjects.getJSONObject(i);
                                if (!item.has("user") || !item.has("connection")) {
                                    continue;
                                }

                                JSONObject userProperties = item.getJSONObject("user");
                                JSONObject contactProperties = item.getJSONObject("connection");
                                if (!User.validateJSONObject(userProperties) || !Contact.validateJSONObject(contactProperties)) {
                                    continue;
                                }

                                User user = new User(userProperties);
                                // Pending entries go through the same checks, and only the flag
                                // passed to Contact differs.
                                Contact contact = new Contact(contactProperties, true);
                                users.add(user);
                                pendingContacts.add(contact);
                            }

                            // Add users and contacts
                            databaseHelper.insertUsers(users);
                            databaseHelper.insertContacts(contacts);
                            // Users are inserted before contacts, and the contacts-updated local
                            // broadcast is sent only after both contact inserts. A receiver
                            // reloading on that intent therefore sees the full new list, and a
                            // JSONException earlier means no broadcast is sent.
                            databaseHelper.insertContacts(pendingContacts);

                            // Send out a notification that our contacts were updated
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent(context.getString(R.string.intent_contacts_updated))
                            );

                            // Success!
                            requestCallback.onResponse("", "");
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 goes to the unauthorized callback and the local contacts are left
                // unchanged.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Sends a request to retrieve all nearby contacts and users for a user
     *  Will modify the database to fit this new info
     *
     * @param requestCallback       Callback to send response
     */
    public void getNearbyUsers(final NearbyRequestCallback requestCallback) {
        // Check network
        if (!checkConnection(requestCallback)) { return; }

        // Build request and add to queue
        RequestQueue queue = getRequestQueue(context);
        // A GET whose results depend on the account behind the token; no location is sent with it.
        String url = API_BASE + "users/nearby";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The envelope checks match the other calls; after them both nearby arrays
                        // are required.
                        if (!response.has(JSON_META) || !response.has(JSON_DATA)) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                            return;
                        }

                        try {
                            JSONObject data = response.getJSONObject(JSON_DATA);
                            JSONObject meta = response.getJSONObject(JSON_META);

                            if (!meta.has(JSON_SUCCESS)) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            boolean success = meta.getBoolean(JSON_SUCCESS);
                            if (!success) {
                                String errorTitle = data.has(JSON_TITLE) ? data.getString(JSON_TITLE) : context.getString(R.string.alert_server_error_title);
                                String errorMessage = data.has(JSON_MESSAGE) ? data.getString(JSON_MESSAGE) : context.getString(R.string.alert_server_error_message);
                                requestCallback.onErrorResponse(errorTitle, errorMessage);
                                return;
                            }

                            // "contacts" lists nearby people who are already connections, and
                            // "users" lists nearby people who are not.
                            if (!data.has("contacts") || !data.has("users")) {
                                requestCallback.onErrorResponse(
                                        context.getString(R.string.alert_response_error_title),
                                        context.getString(R.string.alert_response_error_message)
                                );
                                return;
                            }

                            // Now add contacts
                            JSONArray contactObjects = data.getJSONArray("contacts");
                            // getJSONArray throws if either value is not an array, and that is
                            // reported as a response error.
                            JSONArray nearbyUserObjects = data.getJSONArray("users");

                            ArrayList<NearbyContact> nearbyContacts = new ArrayList<>();
                            ArrayList<NearbyUser> nearbyUsers = new ArrayList<>();
                            ArrayList<User> users = new ArrayList<>();
                            ArrayList<Contact> contacts = new ArrayList<>();

                            // From server
                            for (int i = 0; i < contactObjects.length(); i++) {
                                JSONObject item = contactObjects.getJSONObject(i);
                                // "distance" has to be present, but optInt falls back to -1 when
                                // it is not numeric. Example: "distance":"12" gives 12, while
                                // "distance":"near" gives -1.
                                if (!item.has("user") || !item.has("connection") || !item.has("distance")) {
                                    continue;
                                }

                                JSONObject userProperties = item.getJSONObject("user");
                                JSONObject contactProperties = item.getJSONObject("connection");
                                int distance = item.optInt("distance", -1);
                                if (!User.validateJSONObject(userProperties) || !Contact.validateJSONObject(contactProperties)) {
                                    continue;
                                }

                                User user = new User(userProperties);
                                // Nearby connections are built as accepted contacts, with false
                                // for the pending flag.
                                Contact contact = new Contact(contactProperties, false);

                                users.add(user);
                                contacts.add(contact);
                                // The list handed to the callback pairs each user with its
                                // connection and distance, in the server's order.
                                nearbyContacts.add(new NearbyContact(user, contact, distance));
                            }

                            // From server
                            for (int i = 0; i < nearbyUserObjects.length(); i++) {
                                JSONObject item = nearbyUserObjects.getJSONObject(i);
                                // Nearby non-contacts need all four keys; any entry missing one is
                                // skipped.
                                if (!item.has("user") || !item.has("invite_sent") || !item.has("invite_received") || !item.has("distance")) {
                                    continue;
                                }

                                JSONObject userProperties = item.getJSONObject("user");
                                // Both invite flags default to false if their values are not
                                // booleans, even though the keys have to exist.
                                boolean isInviteSent = item.optBoolean("invite_sent", false);
                                boolean isInviteReceived = item.optBoolean("invite_received", false);
                                int distance = item.optInt("distance", -1);
                                if (!User.validateJSONObject(userProperties)) {
                                    continue;
                                }

                                // These users are saved, but no contact row is made for them.
                                User user = new User(userProperties);
                                users.add(user);
                                nearbyUsers.add(new NearbyUser(user, isInviteSent, isInviteReceived, distance));
                            }

                            // Add users and contacts
                            databaseHelper.insertUsers(users);
                            // Only the connections from "contacts" are inserted; nearby
                            // non-contacts get user rows and no contact rows.
                            databaseHelper.insertContacts(contacts);

                            // Success!
                            requestCallback.onResponse(nearbyContacts, nearbyUsers);
                        } catch (JSONException e) {
                            requestCallback.onErrorResponse(
                                    context.getString(R.string.alert_response_error_title),
                                    context.getString(R.string.alert_response_error_message)
                            );
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is routed to the unauthorized callback, and any other failure to the
                // generic server alert.
                if (!checkAuthorized(error, requestCallback)) {
                    return;
                }
                requestCallback.onErrorResponse(
                        context.getString(R.string.alert_server_error_title),
                        context.getString(R.string.alert_server_error_message)
                );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };
        queue.add(request);
    }
}
