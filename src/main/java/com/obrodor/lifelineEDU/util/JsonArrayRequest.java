/*
 * Volley request that serialises a JSON object as its body and parses the reply as a JSON array.
 * Volley calls parseNetworkResponse with the raw reply bytes, which are decoded with the charset
 * named in the response headers. Any decoding or JSON failure is returned as a ParseError for the
 * error listener instead of being thrown.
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

/**
 * Sends a JSON object as the request body but expects a JSON array back.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null object sends no body at all.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed from the same response, so Volley can cache and reuse the
            // parsed array under the usual HTTP caching rules.
            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A reply that is valid JSON but not an array, such as an object or empty text, also
            // ends here.
            return Response.error(new ParseError(je));
        }
    }
}
