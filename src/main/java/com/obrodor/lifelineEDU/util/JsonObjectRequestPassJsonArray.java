/*
 * Volley request that sends a JSON array as its body but expects a JSON object back, which goes to
 * the success listener or, on a parse failure, to the error listener.
 */
package com.obrodor.lifelineEDU.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequestPassJsonArray extends JsonRequest<JSONObject> {

    public JsonObjectRequestPassJsonArray(int method, String url, JSONArray jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null array sends no body; otherwise the array's string form is the body.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),listener, errorListener);
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> res;
        try {
            // Decodes the bytes with the charset named in the response headers, falling back to
            // Volley's default when the headers name none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            res = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JSONException je) {
            res = Response.error(new ParseError(je));
        }
        return res;
    }
}
