/*
 * Builds query strings and the signed parameter map for loader API requests. signRequestParams
 * merges the caller's params with device, app and time values under api[...] keys in a key-sorted
 * TreeMap. It serializes that map without encoding, wraps the result with the private key and the
 * path, hashes it, and adds the hash as api[sig]. The scheme and authority helpers split the host
 * base URL from ServerUtil.
 */
package com.calletro.loader;

import android.content.Context;
import android.net.Uri;

import com.calletro.identityservice.UUIDUtil;
import com.calletro.util.AppContext;
import com.calletro.util.AppData;
import com.calletro.util.OSUtil;
import com.calletro.util.server.ServerUtil;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import hashing.HashingKt;

public class APLoaderRequestsHelper {

    public static String prepareUrlParams(Map<String, String> params) {

        // appendQueryParameter percent-encodes each value, so for {a: "1 2"} the built string is
        // "?a=1%202" and the method returns "&a=1%202".
        Uri.Builder builder = new Uri.Builder();
        if (params != null) {
            for (String param : params.keySet()) {
                builder.appendQueryParameter(param, params.get(param));
            }
        }

        // the leading '?' becomes '&' so the result can be appended to an existing query
        return builder.build().toString().replace("?", "&");

    }

    /**
     * Joins pairs in the map's iteration order without encoding, so {a: "1", b: "x y"} gives
     * "a=1&b=x y". A null map gives an empty string, and a null value is written as "null".
     */
    public static String prepareUrlParamsWithoutEncoding(Map<String, String> params){

        StringBuffer paramsBuffer = new StringBuffer();
        if (params != null ){
            int i = 0;
            for(String param:params.keySet()){
                if  (i > 0){paramsBuffer.append("&");}
                String value = params.get(param);
                paramsBuffer.append(param);
                paramsBuffer.append("=");
                paramsBuffer.append(value);
                i++;
            }
        }

        return paramsBuffer.toString();
    }

    public static String getStoreValue() {

        return AppData.getApplicationStore().name();
    }

    public static String getUriScheme() {

        String urlString = ServerUtil.getHostBaseUrl();

        if (urlString.startsWith("https://")) {
            return "https";
        }

        return "http";
    }

    public static String getUriAuthority() {

        String urlString = ServerUtil.getHostBaseUrl();

        // Strips either scheme prefix and every '/' character from the base URL.
        return urlString.replace("http://", "").replace("https://", "").replace("/", "");
    }

    private static String manipulateVersionName(String versionName) {
        // Removes a "_debug" marker and surrounding spaces, so "1.0_debug" becomes "1.0"; null
        // passes through unchanged.
        return versionName != null ? versionName.replace("_debug", "").trim() : versionName;
    }

    /**
     * Adds the common API params to the given params and signs them.
     *
     * @param path The path of the query.
     * @param loginParams Params to sign.
     * @return the signed params, sorted by key
     */
    public static Map<String,String> signRequestParams(String path, Map<String,String> loginParams, Object queryParams) {

        String secretApiKey = AppData.getProperty("apiPrivateKey");
        SortedMap<String, String> signedMap = new TreeMap<>();

        if (loginParams != null) {
            // Caller params go in first, so any caller key equal to one of the api[...] keys below
            // is overwritten.
            signedMap.putAll(loginParams);
        }

        Context context = AppContext.get();

        // Unix time in whole seconds, narrowed to int.
        int timestamp = (int)(new Date().getTime()/1000);
        signedMap.put(prepareAPIKey("timestamp"), String.valueOf(timestamp) );
        signedMap.put(prepareAPIKey("ver"), "1.2");

        String deviceId = OSUtil.getDeviceIdentifier(context);
        signedMap.put(prepareAPIKey("udid"), deviceId);

        String uuid = UUIDUtil.getUUID(context);
        signedMap.put(prepareAPIKey("uuid"), uuid);
        signedMap.put(prepareAPIKey("bundle"), OSUtil.getBundleId());
        signedMap.put(prepareAPIKey("bver"), manipulateVersionName(OSUtil.getAppVersion(context)));
        signedMap.put(prepareAPIKey("os_type"), "android");
        signedMap.put(prepareAPIKey("os_version"), OSUtil.getAPIVersion() + "");
        signedMap.put(prepareAPIKey("device_model"), OSUtil.getDeviceModel());
        signedMap.put(prepareAPIKey("store"), getStoreValue());

        // Signs the sorted map before api[sig] is added, so the signature never covers itself. The
        // TreeMap's string order of keys fixes the order of pairs in the signed text.
        String signatureString = new StringBuilder(secretApiKey).append(path)
                .append(prepareUrlParamsWithoutEncoding(signedMap)).append(secretApiKey).toString();

        String signature = HashingKt.md5(signatureString);
        signedMap.put(prepareAPIKey("sig"), signature);
        return signedMap;
    }

    /**
     * For "timestamp" returns "api[timestamp]".
     */
    public static String prepareAPIKey(String key){
        return "api[" + key + "]";
    }
}
