/*
 * Keeps the user id and a list of installed app bundles, both read from the "userData"
 * configuration section. Both are reloaded whenever a configuration fetch completes. Reads and
 * reloads synchronize on the instance, and the list is swapped as a whole, so isLocalApp and
 * getUserId see either the old state or the new one.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataImpl implements UserData, ConfigurationFetcherDelegate{

    protected String                    userId;
    protected ArrayList<String>         installedApplications = new ArrayList<String>();
    /**
     * The helper starts with an empty JSON object as its defaults.
     */
    protected final ConfigurationFetcherHelper mConfig = new ConfigurationFetcherHelper(new JSONObject(), "userData", this);


    /**
     * State is loaded once at construction and then refreshed by onConfigurationFetched.
     */
    public UserDataImpl() {
        configure();
    }

    @Override
    public boolean isLocalApp(String bundle) {
        synchronized (this){
            // Matching is exact and case-sensitive against the configured bundle strings.
            boolean retCode = installedApplications.contains(bundle);
            Log.v("isLocalApp", "isLocalApp, bundle is:"+bundle + " is local: " + (retCode?"yes":"no"));
            return retCode;
        }
    }
    @Override
    public String getUserId(){
        synchronized (this){
            return userId;
        }
    }

    /**
     * Builds a fresh list instead of clearing the old one. A missing installedApps array leaves it
     * empty, and entries that cannot be read as strings are skipped.
     */
    private void configure(){
        synchronized (this){
            JSONArray json = mConfig.getJSONArray("installedApps");
            if ( json != null) {
                Log.v("isLocalApp", "configure, json is:" + json.toString());
            } else {
                Log.v("isLocalApp", "configure, json is: null");
            }
            installedApplications = new ArrayList<String>();
            if ( null != json) {
                for (int i = 0; i < json.length(); i++) {
                    try {
                        String app = json.getString(i);
                        installedApplications.add(app);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            userId = mConfig.getString("userId");
        }
    }


    @Override
    public void onConfigurationFetched(boolean success){
        configure();
    }

    @Override
    public void onConnectivityChanged(){
    }


}
