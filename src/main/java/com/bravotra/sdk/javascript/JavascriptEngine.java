package com.bravotra.sdk.javascript;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.bravotra.sdk.utils.DelayedTask;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptEngine {

    private String bridgeScript="if(typeof(bravotraCBMap)===\"undefined\") bravotraCBMap = {};\n" +
            "\n" +
            "getCallbackId = function(callback){\n" +
            "  var key = \"\";\n" +
            "  var possible = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\";\n" +
            "\n" +
            "  for (var i = 0; i < 16; i++)\n" +
            "    key += possible.charAt(Math.floor(Math.random() * possible.length));\n" +
            "\n" +
            "  bravotraCBMap[key] = callback;\n" +
            "  return key;\n" +
            "};\n" +
            "\n" +
            "require = function(str){eval(Android.require(str))};\n" +
            "requestJSON = function(url, params, method,callback){\n" +
            "    Android.requestJSON(url,JSON.stringify(params),method,getCallbackId(callback));\n" +
            "};\n" +
            "request = function(url, params, method, callback){\n" +
            "    Android.request(url,JSON.stringify(params),method,getCallbackId(callback));\n" +
            "};\n" +
            "MFTimeout = function(callback,timeout){\n" +
            "    Android.MFTimeout(getCallbackId(callback),timeout);\n" +
            "};";

    private static RequestQueue  requestQueue;
    protected final Handler handler;
    private Context context;
    private WebView webView;
    boolean ready;
    RetryPolicy retryPolicy;
    private Map<String,String> responseCache = Collections.synchronizedMap(new HashMap<String,String>());

    ReadyListener readyListener;
    public JavascriptEngine(Context context, ReadyListener readyListener) {
        this.context = context;
        this.readyListener=readyListener;
        ready=false;

        handler=new Handler(context.getMainLooper());

        this.webView = new WebView(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(this, "Android");
        JavascriptEngine engine = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if(!engine.ready)
                {
                    engine.ready=true;
                    readyListener.onReady(engine);
                }
            }
        });

        // Fallback in case the page never reports being finished
        handler.postDelayed(new DelayedTask(context) {
            @Override
            public void execute() {
                if(!engine.ready)
                {
                    engine.ready=true;
                    readyListener.onReady(engine);
                }
            }
        }, 200L);

        retryPolicy=new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        webView.loadData("<html><body></body></html","text/html","UTF-8");
    }

    protected static String randomKey()
    {
        Random r=new Random();
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<16;++i)
        {
            sb.append((char)('a'+ r.nextInt(27)));
        }
        return sb.toString();
    }

    protected  synchronized RequestQueue getRequestQueue()
    {
        if(requestQueue==null) {
            requestQueue= Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    protected void invokeCallback(String key)
    {
        if(key!=null)
        {
            final String script=String.format("bravotraCBMap[\"%s\"]()",key);
            if(Thread.currentThread() == handler.getLooper().getThread())
            {
                webView.evaluateJavascript(script, null);
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    protected void invokeCallback(String key, String... values)
    {
        if(key!=null)
        {
            final String script=String.format("bravotraCBMap[\"%s\"](%s)",key, TextUtils.join(",",values));
            if(Thread.currentThread() == handler.getLooper().getThread())
            {
                webView.evaluateJavascript(script, null);
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    protected String responseExpression(String key, String attribute)
    {
        if(attribute==null)
        {
            return  String.format("JSON.parse(Android.getResponse(\"%s\"))",key);
        }
        else
        {
            return String.format("JSON.parse(Android.getResponse(\"%s\")).%s",key,attribute);
        }
    }

    protected String responseExpression(String key)
    {
        return  responseExpression(key, null);
    }

    protected String quote(String arg)
    {
        if(arg!=null && arg.length()>0)
        {
            arg=arg.replace("\\","\\\\");
            arg=arg.replace("\n","\\n");
            arg=arg.replace("\r","\\r");
            arg=arg.replace("\u2028","\\u2028");
            arg=arg.replace("\u2029","\\u2029");
            arg=arg.replace("\"","\\\"");
        }
        return String.format("\"%s\"",arg);
    }

    @JavascriptInterface
    public String require(String url) {
        RequestQueue queue = getRequestQueue();
        RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest request = new StringRequest(StringRequest.Method.GET, url, future, future);
        request.setRetryPolicy(retryPolicy);

        queue.add(request);

        String result = "";
        try {
            result = future.get();
        }catch (Throwable tr){
            Log.e("BravoTra.JavascriptEngine","failed",tr);
        }

        return result;
    }

    private class CachingRequest extends Request<NetworkResponse> {

        private final Response.Listener<NetworkResponse> listener;
        private final Response.ErrorListener errorListener;

        @Override
        protected void deliverResponse(NetworkResponse response) {
            this.notifyListener(response);
        }

        public CachingRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                             Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

            if (entry == null) {
                entry = new Cache.Entry();
            }

            // Parse 'max-age' from the response headers.
            long ageValue = 60 * 60 * 1000;
            List<Header> headers = response.allHeaders;
            for (int i = 0, j = headers.size(); i < j; i++) {
                Header header = headers.get(i);
                if (header.getName()
                        .equalsIgnoreCase("Cache-Control")) {
                    String value = header.getValue();
                    int index = value.indexOf("max-age");
                    if (index != -1) {
                        String age = value.substring(index);
                        int equal = age.indexOf("=");
                        if (equal > 0) {
                            int end = age.indexOf(",");
                            ageValue = Long.parseLong(age.substring(equal + 1, end == -1 ? age.length() : end).trim()) * 1000;
                        }
                    }
                }
            }

            Log.d("BravoTraAnalytics", "dbg: ### age is " + ageValue);

            final long now = System.currentTimeMillis();
            entry.softTtl = now + ageValue;
            entry.ttl = ageValue + now;
            entry.data = response.data;

            final String date = response.headers.get("Date");
            if (date != null) {
                entry.serverDate = HttpHeaderParser.parseDateAsEpoch(date);
            }
            final String lastModified = response.headers.get("Last-Modified");
            if (lastModified != null) {
                entry.lastModified = HttpHeaderParser.parseDateAsEpoch(lastModified);
            }
            entry.responseHeaders = response.headers;

            return Response.success(response, entry);
        }

        protected void notifyListener(NetworkResponse networkResponse) {
            listener.onResponse(networkResponse);
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            return super.parseNetworkError(volleyError);
        }

        @Override
        public void deliverError(VolleyError error) {
            errorListener.onErrorResponse(error);
        }
    }

    @JavascriptInterface
    public String getResponse(String key) {
        return responseCache.get(key);
    }

    @JavascriptInterface
    public void log(String str) {
        Log.d("BravoTra.JavascriptEngine",str);
    }

    public boolean isReady() {
        return ready;
    }

    String buildUrl(String url, String params)
    {
        String result=null;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        try {
            JSONObject obj=new JSONObject(params);
            Iterator<String> i=obj.keys();
            while (i.hasNext())
            {
                String key=i.next();
                String value="";
                try {
                    value=obj.getString(key);
                }catch (JSONException ignored){}
                builder.appendQueryParameter(key, value);
            }
            result=builder.build().toString();
        } catch (JSONException e) {
            result=null;
        }
        return result;
    }

    @JavascriptInterface
    public void request(String url, String params, String method, String callbackId)
    {
        RequestQueue queue = getRequestQueue();

        String getUrl=buildUrl(url,params);

        if(getUrl==null)
        {
            invokeCallback(callbackId,quote(String.format("unable to build URL %s,%s",url,params)));
        }
        else {

            CallbackStringRequest request = new CallbackStringRequest(Request.Method.GET, getUrl, new CallbackStringRequest.ResponseHandler() {
                @Override
                public void handle(String result, Map<String, String> headers) {
                    JSONObject obj = new JSONObject(headers);
                    String key = randomKey();
                    responseCache.put(key, obj.toString());
                    invokeCallback(callbackId, "null", quote(result), responseExpression(key));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    invokeCallback(callbackId, quote(volleyError.toString()));
                }
            });

            request.setRetryPolicy(retryPolicy);

            queue.add(request);
        }
    }

    @JavascriptInterface
    public void requestJSON(String url, String params, String method, String callbackId)
    {
        RequestQueue queue = getRequestQueue();
        String getUrl=buildUrl(url,params);
        if(getUrl==null)
        {
            invokeCallback(callbackId,quote(String.format("Error: Unable to build URL %s,%s",url,params)));
        }
        else {
            HeaderJsonRequest request = new HeaderJsonRequest(Request.Method.GET, getUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }

                public void handleResponse(String result) {
                    String key = randomKey();
                    responseCache.put(key, result);

                    invokeCallback(callbackId, "null", responseExpression(key), responseExpression(key, "headers"));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if(volleyError!=null) {
                        invokeCallback(callbackId, quote(volleyError.toString()));
                    }
                }
            });

            request.setRetryPolicy(retryPolicy);

            queue.add(request);
        }
    }

    @JavascriptInterface
    public void MFTimeout(String callbackId, int delay)
    {
        handler.postDelayed(new DelayedTask(context) {
            @Override
            public void execute() {
                invokeCallback(callbackId);
            }
        },delay);
    }



    public void fetch(String url, ResultCallback callback)
    {
        RequestQueue queue=this.getRequestQueue();
        CachingRequest request = new CachingRequest(Request.Method.GET, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                handleResponse(response);
            }

            public void handleResponse(NetworkResponse response) {

                try {
                    String json=new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    evaluate(json, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            handleResult(value);
                        }

                        public void handleResult(String value)
                        {
                            if(callback!=null)
                            {
                                callback.onResult(null,value);
                            }
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(callback!=null)
                    {
                        callback.onResult(e,null);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(callback!=null)
                {
                    callback.onResult(volleyError,null);
                }
            }
        });

        request.setRetryPolicy(retryPolicy);

        queue.add(request);
    }

    public void evaluate(String script)
    {
        evaluate(script,null);
    }

    public void evaluate(String script, ValueCallback<String> callback)
    {
        webView.evaluateJavascript(bridgeScript+script,callback);
    }

    public interface ReadyListener {
        void onReady(JavascriptEngine engine);
    }
}
