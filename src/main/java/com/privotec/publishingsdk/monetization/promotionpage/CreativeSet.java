/*
 * Models one creative set of a promotion page: a zip link, priority-to-percentage weights, a list
 * of resources, a media type and whether the files are on disk. fromJson must run first and fills
 * every field, rejecting the set if the zip link, the priorities or the resources are missing.
 * startDownload fetches and unzips the zip into a per-ad-unit cache directory, appends the link's
 * MD5 to md5.txt there and marks the set as on disk. verifyOnDisk checks that each resource file
 * is in that same directory. toJson writes the selected and on-disk flags back into the very JSON
 * object that was parsed.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSet {

    public static final String CREATIVE_SET_AB_TESTING              = "abTestingPercentage";
    public static final String CREATIVE_SET_COMPRESSED_RESOURCES    = "compressedResources";
    public static final String CREATIVE_SET_PRIORITIES              = "priorities";
    public static final String CREATIVE_SET_MEDIA_TYPE              = "mediaType";
    public static final String CREATIVE_SET_RESOURCES               = "resources";
    public static final String CREATIVE_SET_SELECTED                = "selected";
    public static final String CREATIVE_SET_EXISTS_ON_DISK          = "existsOnDisk";
    public static final String CREATIVE_SET_VIDEO_PROMOTION         = "videoType";

    protected static final String TAG = CreativeSet.class.getSimpleName();

    /**
     * The object passed to fromJson; toJson adds fields to it and returns it.
     */
    protected JSONObject mJson;
    protected PublishingSDKAppInfo mAppInfo;
    protected String mCompressedZipLink;
    protected String mMediaType;
    protected boolean mExistsOnDisk;
    protected boolean mSelected;
    protected List<String> mResources;
    /**
     * Maps a priority number to a percentage, consumed through getPercentage.
     */
    protected Map<Integer, Integer> mPriorities;
    protected PublishingSDKFileUtils mFileUtils;

    public CreativeSet(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        mResources = new ArrayList<String>();
        mFileUtils = new PublishingSDKFileUtils();
        mSelected = false;
        mPriorities = new HashMap<Integer, Integer>();
    }

    @SuppressWarnings("unused")
    protected CreativeSet() {}

    /**
     * Returns false on any missing or malformed part. When verifiedCreativeSets contains the MD5
     * of the zip link as a substring, the set is marked as on disk regardless of the JSON flag.
     */
    public boolean fromJson(JSONObject creativeSetJson, String verifiedCreativeSets) {
        try {
            // Cleared first so that parsing again does not keep entries from an earlier call.
            // After a failure these collections may be only partly filled.
            mResources.clear();
            mPriorities.clear();
            mJson = creativeSetJson;

            ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null, null);

            mCompressedZipLink = jsonHelper.getString(CREATIVE_SET_COMPRESSED_RESOURCES);

            if (mCompressedZipLink == null) {
                Log.e(TAG, "creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }

            JSONObject priorities = jsonHelper.getJSONObject(CREATIVE_SET_PRIORITIES);
            if (priorities == null) {
                Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set.");
                return false;
            }

            // Every key must be a numeric string. For example, {"1":70,"2":30} becomes {1→70,
            // 2→30}, while a key such as "a" throws NumberFormatException and rejects the whole
            // set.
            Iterator<?> keys = priorities.keys();

            while( keys.hasNext() ){
                try {
                    String key = (String) keys.next();
                    Integer val = priorities.getInt(key);
                    mPriorities.put(Integer.valueOf(key), val);
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                    return false;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                    return false;
                }
            }

            mExistsOnDisk = jsonHelper.getBool(CREATIVE_SET_EXISTS_ON_DISK, false);
            // resources are read straight from the raw json object
            JSONObject jsonResources = mJson.getJSONObject(CREATIVE_SET_RESOURCES);
            // Only the values of the resources object are kept, ordered as names() lists them; the
            // keys are dropped. An empty object gives null or an empty array, and both are
            // rejected below. A missing "resources" key throws JSONException, which is handled by
            // the outer catch.
            JSONArray jResources = jsonResources.toJSONArray(jsonResources.names());
            mMediaType = jsonHelper.getString(CREATIVE_SET_MEDIA_TYPE);
            if( (jResources == null) || (jResources.length() == 0) ){
                Log.e(TAG, "creative set does not contain any resources. will not download.");
                return false;
            }

            for (int i = 0; i < jResources.length(); i++) {
                String resource = jResources.getString(i);
                mResources.add(resource);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "failed to read CreativeSet from json object, exception: " + ex.getMessage());
            return false;
        }

        // Runs only after a successful parse, so it can only upgrade the on-disk flag.
        if (verifiedCreativeSets != null && verifiedCreativeSets.contains(Utils.md5(mCompressedZipLink))){
            mExistsOnDisk = true;
        }
        return true;
    }

    /**
     * Returns the same mutable object, not a copy, so callers share it with this set. Returns null
     * if a put fails.
     */
    public JSONObject toJson() {
        JSONObject json = null;

        try {
            mJson.put(CREATIVE_SET_SELECTED, mSelected);
            mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
            json = mJson;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
            json = null;
        }

        return json;
    }

    public PSDKEnums.DownloadStatus startDownload(String adUnitId) {
        PSDKEnums.DownloadStatus status;

        if (mExistsOnDisk) {
            status = PSDKEnums.DownloadStatus.ALREADY_EXISTS;
        } else {
            // The same per-ad-unit path is used by verifyOnDisk, so the two must stay in step.
            String destDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitId;
            mFileUtils.makeDir(destDir);

            HttpConnector httpConnector = createHttpConnector();
            if (mCompressedZipLink != null) {
                String url = mCompressedZipLink;
                // The query string is cut only to find the local file name; the download itself
                // uses the full link.
                if (url.contains("?")) {
                    url = url.substring(0, mCompressedZipLink.indexOf('?'));
                }

                if (!httpConnector.startDownload(mCompressedZipLink, destDir)) {
                    Log.e(TAG, "failed to download zip file for adUnit - " + adUnitId);
                    status = PSDKEnums.DownloadStatus.FAILED;
                } else {
                    // For example, ".../sets/set1.zip?v=2" gives destDir + "/set1.zip".
                    String zipPath = destDir + "/" + url.substring(url.lastIndexOf('/') + 1);
                    ZipDecompress zipDecompress = createZipDecompress(zipPath, destDir);
                    if(!zipDecompress.unzip()){
                        Log.e(TAG, "failed to create resources for adUnit - " + adUnitId + " - from zip file.");
                        // The zip is removed on both the failure and the success branches, so only
                        // the extracted files remain.
                        mFileUtils.removeFile(zipPath);
                        status = PSDKEnums.DownloadStatus.FAILED;
                    }else{
                        mFileUtils.removeFile(zipPath);

                        String md5Path = destDir + "/" + "md5.txt";
                        String md5text =  null;
                        // md5.txt holds comma-joined MD5s of downloaded links. For example, an
                        // existing "abc" becomes "abc,<md5 of link>", and a missing or empty file
                        // simply gets the single MD5.
                        if(mFileUtils.isFileExist(md5Path))
                        {
                            md5text = mFileUtils.getStringFromFile(md5Path);
                        }
                        if(md5text != null && !md5text.isEmpty()) {
                            String newMD5Text = md5text + "," + Utils.md5(mCompressedZipLink);
                            mFileUtils.saveStringToFile(md5Path,newMD5Text);
                        }else{
                            mFileUtils.saveStringToFile(md5Path,Utils.md5(mCompressedZipLink));

                        }
                        // Later calls return ALREADY_EXISTS without touching the network.
                        mExistsOnDisk = true;
                        status = PSDKEnums.DownloadStatus.SUCCEEDED;
                    }
                }
            } else {
                Log.e(TAG, "internal error - got to download process although there is no link to resources zip. adUnitId - " + adUnitId);
                status = PSDKEnums.DownloadStatus.FAILED;
            }
        }

        return status;
    }

    public boolean existsOnDisk() {
        return mExistsOnDisk;
    }

    public boolean verifyOnDisk(String adUnitId){
        if (mResources.isEmpty()) {
            mExistsOnDisk = false;
            return false;
        }

        String destDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitId;

        for (String resource: mResources) {
            String filePath = resource.substring(resource.lastIndexOf('/') + 1);
            if(!mFileUtils.isFileExist(destDir + "/" + filePath)){
                mExistsOnDisk = false;
                return false;
            }
        }

        return true;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Returns 0 for a priority that is not in the map, so an unknown priority gives this set no
     * share.
     */
    public int getPercentage(int priority) {
        if(mPriorities.keySet().contains(Integer.valueOf(priority))){
            return mPriorities.get(Integer.valueOf(priority));
        }

        //priority not found in priorities
        return 0;
    }

    /***
     * Checks if the CreativeSet is video
     */
    public Boolean isVideo() {
        // True only when mediaType is exactly "videoType"; a null media type gives false.
        return (mMediaType != null && mMediaType.equals(CREATIVE_SET_VIDEO_PROMOTION));
    }

    /**
     * Overridable factory, letting a subclass replace network access.
     */
    protected HttpConnector createHttpConnector(){
        return new HttpConnector();
    }

    /**
     * Overridable factory for extraction.
     */
    protected ZipDecompress createZipDecompress(String zipPath, String destPath){
        return new ZipDecompress(zipPath, destPath);
    }
}
