/*
 * Wraps one Apache HttpClient per instance for form POSTs and GETs, keeping the outcome text in
 * strResult for getResult to read. Callers set the timeout and charset, call CreateHttp to build
 * the client, run a request, read the result, then call CloseHttp; a request made before
 * CreateHttp has no client to run on. Several request methods first check connectivity with
 * getNetInfo and, on mobile data, route through the system proxy. The boolean requests return true
 * only for status 200; strResult then holds the body, and otherwise the reason phrase, exception
 * text or a no-network notice.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import cn.com.telnetor.activity.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpHandler {
    private HttpClient httpClient = null;
    /**
     * Held in milliseconds and 30 s by default; CreateHttp uses it for the connect timeout and
     * five times it for the socket timeout.
     */
    private int timeOut = 1000 * 30;
    /**
     * Holds the outcome text of the latest request: body, reason phrase, exception message or
     * no-network notice.
     */
    private String strResult = "";
    /**
     * Kept so that CloseHttp can abort a request still in flight.
     */
    private HttpPost httpPost = null;
    private HttpGet httpGet = null;
    /**
     * Used both to encode form bodies and to decode response text.
     */
    private String charSet = "UTF-8";//页面编码格式,"GB2312","GBK",UTF-8
    private String proxyHost;
    private int proxyPort;
    private String url;

    public HttpHandler() {
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * time out,单位秒
     *
     * @param time
     */
    public void setTimeOut(int time) {
        // Takes seconds and stores milliseconds, and it only takes effect at the next CreateHttp;
        // for example, setTimeOut(10) gives a 10 s connect timeout and a 50 s socket timeout.
        this.timeOut = time * 1000;
    }

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * 得到HTTP的返回值
     *
     * @return
     */
    public String getResult() {
        return strResult;
    }

    /**
     * 进行HTTP POST操作 有关联的参数与返回值
     *
     * @param urlparam post的地址
     * @param params   其中的参数（String)
     * @return 执行相关已的返回值 true或false
     */
    public boolean Post(String urlparam, String params) {
        // Skips the connectivity check and proxy setup that the other Post overloads do; params
        // such as "a=1&b=2" are form-encoded with charSet.
        boolean bResult = true;
        strResult = "";
        try {
            this.url = urlparam;
            httpPost = new HttpPost(url);
            List<NameValuePair> fparams = getList(params);
            HttpEntity myEntity = new UrlEncodedFormEntity(fparams, charSet);
            httpPost.setEntity(myEntity);

            // If CreateHttp has not run, httpClient is null and the call throws inside the try,
            // which gives a false result.
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != 200) {
                strResult = response.getStatusLine().getReasonPhrase();
                bResult = false;
            } else {
                HttpEntity entity = response.getEntity();
                strResult = EntityUtils.toString(entity, charSet);
            }
        } catch (Exception e) {
            // If getMessage returns null, String.valueOf(Object) yields the text "null" instead of
            // throwing.
            strResult = String.valueOf(e.getMessage());
            bResult = false;
        }
        return bResult;
    }

    /**
     * 以 url 中 "?" 后的部分作为表单内容进行POST
     */
    public boolean Post(String urlparam) {
        // Only -1 stops the request; 0 (Wi-Fi) goes straight on, and 1 (mobile) may add the proxy
        // first.
        int type = getNetInfo();
        if (type == -1) {
            strResult = "无网络存在,请检查网络是否开启!";
            return false;
        }

        if (type == 1) {//判断wifi或网络
            // The proxy set on the client's params stays in place for later requests through this
            // same client.
            if (Proxy.getDefaultHost() != null) {
                HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
                        Proxy.getDefaultPort());
                httpClient.getParams().setParameter(
                        org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        }
        this.url = urlparam;
        boolean bResult = true;
        strResult = "";
        try {
            int pos = urlparam.indexOf("?");
            // pos > 0 rejects both a URL with no '?' and one that starts with it; that path
            // returns false with strResult left empty.
            if (pos > 0) {
                String strUrl = urlparam.substring(0, pos);
                String strParam = urlparam.substring(pos + 1);
                ByteArrayEntity myEntity = new ByteArrayEntity(strParam.getBytes(charSet));
                myEntity.setContentType("application/x-www-form-urlencoded");

                httpPost = new HttpPost(strUrl);
                httpPost.setEntity(myEntity);
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() != 200) {
                    strResult = response.getStatusLine().getReasonPhrase();
                    bResult = false;
                } else {
                    HttpEntity entity = response.getEntity();
                    strResult = EntityUtils.toString(entity, charSet);
                }
            } else {
                bResult = false;
            }
        } catch (Exception e) {
            strResult = String.valueOf(e.getMessage());
            bResult = false;
        }
        return bResult;

    }

    /**
     * Same as Post(String) but uses the url field, so setUrl must come first; this method does not
     * change url.
     */
    public boolean Post() {
        int type = getNetInfo();
        if (type == -1) {
            strResult = "无网络存在,请检查网络是否开启!";
            return false;
        }

        if (type == 1) {
            if (Proxy.getDefaultHost() != null) {
                HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
                        Proxy.getDefaultPort());
                httpClient.getParams().setParameter(
                        org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        }
        boolean bResult = true;
        strResult = "";
        try {
            int pos = url.indexOf("?");
            if (pos > 0) {
                String strUrl = url.substring(0, pos);
                String strParam = url.substring(pos + 1);
                ByteArrayEntity myEntity = new ByteArrayEntity(strParam.getBytes(charSet));
                myEntity.setContentType("application/x-www-form-urlencoded");

                httpPost = new HttpPost(strUrl);
                httpPost.setEntity(myEntity);
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() != 200) {
                    strResult = response.getStatusLine().getReasonPhrase();
                    bResult = false;
                } else {
                    HttpEntity entity = response.getEntity();
                    strResult = EntityUtils.toString(entity, charSet);
                }
            } else {
                bResult = false;
            }
        } catch (Exception e) {
            strResult = String.valueOf(e.getMessage());
            bResult = false;
        }
        return bResult;
    }

    /**
     * Unlike the Post overloads, this does not clear strResult at the start, but every path below
     * overwrites it.
     */
    public boolean Get(String urlparam) {
        int type = getNetInfo();
        if (type == -1) {
            strResult = "无网络存在,请检查网络是否开启!";
            return false;
        }

        if (type == 1) {//判断wifi或网络
            if (Proxy.getDefaultHost() != null) {
                HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
                        Proxy.getDefaultPort());
                httpClient.getParams().setParameter(
                        org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        }
        boolean bResult = true;
        try {
            this.url = urlparam;
            httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                strResult = response.getStatusLine().getReasonPhrase();
                bResult = false;
            } else {
                HttpEntity entity = response.getEntity();
                strResult = EntityUtils.toString(entity, charSet);
            }
        } catch (Exception e) {
            strResult = String.valueOf(e.getMessage());
            bResult = false;
        }
        return bResult;
    }

    /**
     * Uses the url field and, through doGet, skips the connectivity check and the proxy setup.
     */
    public boolean Get() {
        return doGet(url);
    }

    private boolean doGet(String urlparam) {
        boolean bResult = true;
        try {
            httpGet = new HttpGet(urlparam);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                strResult = response.getStatusLine().getReasonPhrase();
                bResult = false;
            } else {
                HttpEntity entity = response.getEntity();
                strResult = EntityUtils.toString(entity, charSet);
            }
        } catch (Exception e) {
            strResult = String.valueOf(e.getMessage());
            bResult = false;
        }
        return bResult;
    }

    /**
     * 取得http回应的数据
     *
     * @param strUrl
     * @return
     */
    public HttpEntity GetEntity(String strUrl) {
        // Returns the entity unread so the caller can stream it. It returns null on no network, on
        // a non-200 status (with the reason in strResult) or on an exception, which is only
        // printed and leaves strResult as it was.
        HttpEntity entity = null;
        try {
            if (!setProxy()) {
                return null;
            }
            httpGet = new HttpGet(strUrl);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                strResult = response.getStatusLine().getReasonPhrase();
            } else {
                entity = response.getEntity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }


    /**
     * 创建http连接
     */
    public void CreateHttp() {
        // Builds a new client from the current timeOut with redirects followed, so it must run
        // after setTimeOut for that value to apply.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut * 5);
        HttpClientParams.setRedirecting(httpParams, true);
        httpClient = new DefaultHttpClient(httpParams);
    }

    /**
     * 关闭http连接
     */
    public void CloseHttp() {
        // Aborts any request objects still held, then shuts down the connection manager; nulling
        // the client makes a second call do nothing, and CreateHttp is needed before reuse.
        if (null != httpClient) {
            if (httpPost != null) {
                httpPost.abort();
                httpPost = null;
            }
            if (httpGet != null) {
                httpGet.abort();
                httpGet = null;
            }
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    /**
     * 将 param(xx=12&yy=14&zz=16) 转换为List<NameValuePair>
     *
     * @param param
     * @return List<NameValuePair>
     */
    private List<NameValuePair> getList(String param) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Empty segments, such as those from "a=1&&b=2" or a trailing '&', are skipped below.
        param = param.trim();
        String[] temp = param.split("&");
        for (int i = 0; i < temp.length; i++) {
            String ss = temp[i];
            if (ss.isEmpty())
                continue;// 继续下一次循环
            // Only the text between the first and second '=' becomes the value, so "a=b=c" gives
            // a→b. A segment with no '=', or with an empty value like "a=", has no keys[1], and
            // the exception reaches the catch in Post.
            String[] keys = ss.split("=");
            BasicNameValuePair nvp = new BasicNameValuePair(keys[0], keys[1]);
            params.add(nvp);
        }
        return params;
    }

    /**
     * Returns 0 for an active Wi-Fi network, 1 for active mobile data when any listed network
     * reports CONNECTED, and -1 otherwise, including for other active types such as Ethernet.
     */
    protected int getNetInfo() {
        ConnectivityManager conn = (ConnectivityManager) MyApplication.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return -1;
        }
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null) {
            return -1;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI)
            return 0;
        if (type == ConnectivityManager.TYPE_MOBILE) {
            // Scans every network, not only the mobile one, for a connected one.
            NetworkInfo[] netInfos = conn.getAllNetworkInfo();
            for (int i = 0; i < netInfos.length; i++) {
                if (netInfos[i].getState() == NetworkInfo.State.CONNECTED)
                    return 1;
            }
        }
        return -1;
    }

    /**
     * Runs the same connectivity check and proxy step as the request methods and reports success
     * instead of sending; GetEntity calls it before its request.
     */
    protected boolean setProxy() {
        int type = getNetInfo();
        if (type == -1) {
            strResult = "无网络存在,请检查网络是否开启!";
            return false;
        }

        if (type == 1) {//判断wifi或网络
            if (Proxy.getDefaultHost() != null) {
                HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
                        Proxy.getDefaultPort());
                httpClient.getParams().setParameter(
                        org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        }
        return true;
    }

}
