package com.bravotra.sdk.javascript;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class HeaderJsonRequest extends StringRequest {

    HeaderJsonRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject obj = new JSONObject(jsonString);
            obj.put("headers",new JSONObject(response.headers));
            return Response.success(obj.toString(), HttpHeaderParser.parseCacheHeaders(response));
        }catch (Exception e)
        {
            return Response.error(new ParseError(e));
        }
    }
}
