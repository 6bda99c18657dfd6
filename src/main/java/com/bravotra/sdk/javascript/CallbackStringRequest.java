package com.bravotra.sdk.javascript;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CallbackStringRequest extends StringRequest {

    interface ResponseHandler {
        void handle(String response,Map<String, String> headers);
    }

    ResponseHandler responseHandler;
    private Map<String, String> headers;

    public CallbackStringRequest(int method, String url, ResponseHandler handler, Response.ErrorListener errorListener) {
        super(method, url, null, errorListener);
        this.responseHandler=handler;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            headers=response.headers;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        responseHandler.handle(response,headers);
    }

}
