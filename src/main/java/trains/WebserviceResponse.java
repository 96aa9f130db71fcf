/*
 * Performs one blocking HTTP call with OkHttp in its constructor and keeps both the raw body and a
 * parsed JSONObject. A non-null params map makes the call a form POST; otherwise it is a GET.
 * Failures do not throw: a network error yields a JSON object with err "NO_RESPONSE", and a body
 * that is not a JSON object yields err "INVALID_RESPONSE". Callers therefore check getError the
 * same way they would for a server-reported error. The getters read single top-level fields and
 * return false or null when a field is missing or has the wrong type.
 */
package trains;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceResponse {

    /**
     * null when the call failed with an IOException.
     */
    String responseBody;
    JSONObject json;

    public WebserviceResponse(OkHttpClient client, String url, HashMap<String, String> params) {
        Log.d("TRENIT", "WebserviceResponse url: "+url);

        try {
            Request.Builder requestBuilder=new Request.Builder().url(url);

            // Entries with a null key or value are skipped, and an empty map still sends a POST
            // with an empty form body.
            if (params != null) {
                FormBody.Builder bodyBuilder=new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key=entry.getKey();
                    String value=entry.getValue();
                    if (key!=null && value!=null)
                        bodyBuilder.add(entry.getKey(), entry.getValue());
                }
                requestBuilder.post(bodyBuilder.build());
            }

            Request request=requestBuilder.build();

            // execute blocks the calling thread, and Android forbids network calls on the main
            // thread, so this object should be created off it. The call goes through the Firebase
            // Performance OkHttp wrapper, which records its timing.
            responseBody=FirebasePerfOkHttpClient.execute(client.newCall(request)).body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("TRENIT", "WebserviceResponse mJSONstring: "+responseBody);

        // An IOException from the call or from reading the body leaves responseBody null.
        if (responseBody==null) {
            json=new JSONObject();
            try {
                json.put("err", "NO_RESPONSE");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // A body that is valid JSON but a top-level array or bare value also fails here,
                // because a top-level object is required.
                json=new JSONObject(responseBody);
            } catch (JSONException e) {
                json=new JSONObject();
                try {
                    json.put("err", "INVALID_RESPONSE");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        }

    }


    public boolean getBooleanValue(String name) {
        if (json!=null) {
            try {
                // org.json also accepts the strings "true" and "false" here; any other type throws
                // and the method returns false.
                if (json.has(name))
                    return json.getBoolean(name);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public JSONObject getData() {
        if (json!=null) {
            try {
                // Returns null when data is missing or is not an object.
                if (json.has("data"))
                    return json.getJSONObject("data");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The value may come from the server or from the NO_RESPONSE and INVALID_RESPONSE markers set
     * by the constructor.
     */
    public String getError() {
        if (json!=null) {
            try {
                if (json.has("err"))
                    return json.getString("err");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getErrorMessage() {
        if (json!=null) {
            try {
                if (json.has("errmsg"))
                    return json.getString("errmsg");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getErrorLink() {
        if (json!=null) {
            try {
                if (json.has("errlink"))
                    return json.getString("errlink");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns an Integer so a missing field gives null. getInt truncates a double, turning 3.7
     * into 3.
     */
    public Integer getIntValue(String name) {
        if (json!=null) {
            try {
                if (json.has(name))
                    return json.getInt(name);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public JSONObject getJsonObject(String name) {
        if (json!=null) {
            try {
                if (json.has(name))
                    return json.getJSONObject(name);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Never null after construction, since each path in the constructor assigns an object.
     */
    public JSONObject getJson() {
        return json;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * getString turns non-string values, such as numbers, into their text form.
     */
    public String getStringValue(String name) {
        if (json!=null) {
            try {
                if (json.has(name))
                    return json.getString(name);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


}
