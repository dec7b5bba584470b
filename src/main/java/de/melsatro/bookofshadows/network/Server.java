/*
 * Sends user records to, and fetches them from, one web endpoint with Volley POST requests, and
 * keeps the local SQLite user table in step. Each operation has a static flag that is cleared when
 * its request is queued and set again in both its success and error listener. A second call made
 * while a request is in flight therefore returns at once and is dropped. A successful add triggers
 * a fetch. A failed fetch schedules checkDatabaseLoaded eight seconds later, which fetches again
 * and keeps a shared progress dialog up while the local table has no users, so failed fetches
 * repeat every eight seconds while it stays empty.
 */
package de.melsatro.bookofshadows.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.app.AppConfig;
import de.melsatro.bookofshadows.app.AppController;
import de.melsatro.bookofshadows.helper.SQLiteHandler;
import de.melsatro.bookofshadows.model.user.User;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    private static final String TAG = Server.class.getSimpleName();

    public static final String OP_ADD_USERS = "add_users";
    public static final String OP_GET_USERS = "get_users";
    public static final String OP_UPDATE_USERS = "update_users";

    private static final String PARAM_OP = "op";
    private static final String PARAM_GID = "gid";
    private static final String PARAM_TIME = "time";
    private static final String PARAM_DATA = "data";

    /**
     * Status bodies the server may send instead of data; only RESPONSE_OK and RESPONSE_EMPTY are
     * tested below.
     */
    private static final String RESPONSE_OK = "0";
    private static final String RESPONSE_FAILED = "1";
    private static final String RESPONSE_EMPTY = "2";

    /**
     * True when no request of that kind is pending; a false flag makes the matching method return
     * without queuing anything.
     */
    private static boolean userAddResponse = true;
    private static boolean userGetResponse = true;
    private static boolean userUpdateResponse = true;

    /**
     * One dialog shared by showDialog and hideDialog; it keeps the Context it was created with.
     */
    private static ProgressDialog progressDialog;

    /**
     * Skips the call when an add is already pending or the user's gid is empty. On success it runs
     * getUsers so the local table picks up the stored row; errors are only logged.
     */
    private static void addUser(final Context context, final User user) {
        /**
         * Add user to web db
         */

        if (!userAddResponse || user.getGid().equals("")) {
            return;
        }
        // Taken when the method is called, not when Volley actually sends the request, and posted
        // as the record time.
        final long time = Calendar.getInstance().getTimeInMillis();
        userAddResponse = false;

        StringRequest addUserRequest = new StringRequest(Request.Method.POST, AppConfig.URL_USERS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                userAddResponse = true;
                getUsers(context);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                userAddResponse = true;
                Log.e(TAG, "Sending Error: " + error.getMessage());
            }
        }) {
            // Volley calls this while building the POST body, so the User is serialized with
            // whatever field values it holds at send time.
            @Override
            protected Map<String, String> getParams() {
                Gson gson = new Gson();
                String user_json = gson.toJson(user);
                Map<String, String> params = new HashMap<String, String>();
                params.put(PARAM_OP, OP_ADD_USERS);
                params.put(PARAM_GID, user.getGid());
                params.put(PARAM_DATA, user_json);
                params.put(PARAM_TIME, String.valueOf(time));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(addUserRequest, OP_ADD_USERS);
    }

    public static void getUsers(final Context context) {
        /**
         * Gets users updated since the latest local update time from web db
         */
        if (!userGetResponse) {
            return;
        }

        // Opened here and closed in whichever listener runs, so it stays open for the whole life
        // of the request.
        final SQLiteHandler db = new SQLiteHandler(context);
        // Sent as the cut-off time, so the server can return only rows changed after the newest
        // local row.
        final long time = db.getLatestUsersUpdateTime();
        userGetResponse = false;

        StringRequest getUsersRequest = new StringRequest(Request.Method.POST, AppConfig.URL_USERS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                userGetResponse = true;
                // Any body other than RESPONSE_EMPTY is parsed as a JSON array of rows, each with
                // id, gid, data and updated_at.
                if (!response.equals(RESPONSE_EMPTY)) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        // Parsing json
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            int localId = obj.getInt("id");
                            String gid = obj.getString("gid");
                            String data = obj.getString("data");
                            long updatedAt = obj.getLong("updated_at");

                            // Upsert keyed on gid: an existing row is overwritten, otherwise a new
                            // row is inserted with the server's id.
                            if (db.doesUserExist(gid)) {
                                db.update_user(localId, gid, data, updatedAt);
                            } else {
                                db.new_user(localId, gid, data, updatedAt);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed body or a missing key stops the loop; rows already written
                        // stay in the table.
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "Received: " + response);
                db.close();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                userGetResponse = true;
                // Retry path: after 8000 ms, checkDatabaseLoaded fetches again only if the local
                // table is still empty.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        checkDatabaseLoaded(context);
                    }
                };

                // A Handler built without a Looper binds to the calling thread's Looper, here the
                // thread Volley delivers errors on, which is the main thread by default.
                Handler h = new Handler();
                h.postDelayed(runnable, 8000);
                db.close();
                Log.e(TAG, "Sending Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(PARAM_OP, OP_GET_USERS);
                params.put(PARAM_TIME, String.valueOf(time));
                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(getUsersRequest, OP_GET_USERS);
    }

    /**
     * Sends the changed user. The local row is updated only when the server answers RESPONSE_OK,
     * and it reuses the time that was sent, so local and server timestamps match. Any other body,
     * or an error, leaves the local row unchanged.
     */
    public static void updateUser(final Context context, final User user) {
        if (!userUpdateResponse) {
            return;
        }
        final long time = Calendar.getInstance().getTimeInMillis();
        userUpdateResponse = false;

        StringRequest updateUserRequest = new StringRequest(Request.Method.POST, AppConfig.URL_USERS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                userUpdateResponse = true;
                Log.d(TAG, "Add response: " + response);
                if (response.equals(RESPONSE_OK)) {
                    SQLiteHandler db = new SQLiteHandler(context);
                    db.update_user(user, time);
                    db.close();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                userUpdateResponse = true;
                Log.e(TAG, "Sending error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Gson gson = new Gson();
                String user_json = gson.toJson(user);
                Map<String, String> params = new HashMap<String, String>();
                params.put(PARAM_OP, OP_UPDATE_USERS);
                params.put(PARAM_GID, user.getGid());
                params.put(PARAM_DATA, user_json);
                params.put(PARAM_TIME, String.valueOf(time));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(updateUserRequest, OP_UPDATE_USERS);
    }

    /**
     * Returns true when the local user table has at least one row. When it is empty, this starts a
     * fetch and shows the loading dialog; when it is filled, this hides the dialog. getUsers is
     * queried twice, once for null and once for emptiness.
     */
    public static boolean checkDatabaseLoaded(Context context) {
        boolean hasUsers = false;
        SQLiteHandler db = new SQLiteHandler(context);
        if (db.getUsers() != null)
            hasUsers = !db.getUsers().isEmpty();

        if (!hasUsers) {
            Server.getUsers(context);
            Server.showDialog(context, context.getResources().getString(R.string.loading_data));
        } else
            Server.hideDialog();
        db.close();
        return hasUsers;
    }

    public static void showDialog(Context context, String loading_data) {
        // Reuse a dialog that is still showing so repeated calls don't stack dialogs
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the back key cannot close it; only hideDialog does.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(loading_data);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Does nothing if no dialog was ever created or the dialog is no longer showing.
     */
    public static void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
