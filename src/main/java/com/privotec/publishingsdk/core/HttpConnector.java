/*
 * Sends JSON POST requests and downloads resources over HTTP or HTTPS, either into a file or into
 * a string. Every entry point first passes the URL through getResourcePath so its scheme matches
 * the one chosen at construction. Before connecting, each can install a custom server trust check
 * through verifyCertificate. downloadToFile is the only method that updates mStatus. Both download
 * paths record the response code and publish the live connection in mConnection while reading,
 * which isDownloadingToFile, getHeader and cancel rely on. The cancel flag is read only by the
 * file download loop, so cancel has effect only between reads of a running downloadToFile call.
 */
package com.privotec.publishingsdk.core;

import android.os.StatFs;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides HTTP functionality to the application
 */
public class HttpConnector implements Connector {

    private static final String TAG = HttpConnector.class.getSimpleName();
    /**
     * Remains NotInitialized until the first downloadToFile call ends; no other method here
     * changes it.
     */
    private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;
    /**
     * Byte count from the Content-Length header of the last file download; -1 when the server
     * sends none, 0 before any download.
     */
    private int mContentLength;
    /**
     * Set to true on a disk-space shortfall, or set by the catch of downloadToFile to whether the
     * exception was an IOException; nothing else here assigns it.
     */
    private boolean mHadIOException = false;
    /**
     * Non-null only while a download is reading its body; each download clears it in its finally
     * block, so it marks an active transfer.
     */
    private volatile HttpURLConnection mConnection = null;
    /**
     * Written by cancel and read by the file download loop; volatile so that write is visible to
     * the thread running the download.
     */
    private volatile boolean mIsCancelled = false;
    private Map<String, List<String>> mResponseHeaders;
    /**
     * Bytes written so far by the file download, used by getDownloadPercentage.
     */
    private int mTotal;
    private final boolean mWorkWithHttps;
    private final String mUrlPrefix;
    /**
     * Holds 500 until a download reads a status code; the postData methods leave it unchanged.
     */
    private int mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
    
    /**
     * The scheme is fixed for the instance's lifetime from the global settings, so every URL later
     * built by getResourcePath uses it.
     */
    public HttpConnector(){
    	GlobalData globalData = (GlobalData) ServiceManager.instance().getGlobalData();
    	mWorkWithHttps = globalData.doesWorkWithHttps();
    	mUrlPrefix = mWorkWithHttps ? "https://" : "http://";
    }


    /**
     * Posts json and returns the status code with the body, its lines joined without line breaks.
     * Returns null on any failure, including statuses of 400 and above, because getInputStream
     * throws for those and the outer catch swallows it.
     */
    public Pair<Integer, String> postData(String serverUrl,
			String json, int timeout,boolean shouldVerifyCertificate) {
		try {
			String correctServerUrl = getResourcePath(serverUrl);
			URL url = new URL(correctServerUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			// The cast holds because getResourcePath gives the URL an https scheme whenever
			// mWorkWithHttps is set, so openConnection returns an HTTPS connection.
			if(shouldVerifyCertificate && mWorkWithHttps){
				verifyCertificate((HttpsURLConnection)connection);
			}
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("content-type", "application/json");
			// The body is sent as UTF-8, and the header gives its length in bytes.
			byte[] body = json.getBytes("UTF-8");
			connection.setRequestProperty("content-length", Integer.toString(body.length));
			// The same timeout in milliseconds bounds both connecting and each read.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			
			//Send request
			connection.connect();
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();
	
			//Get Response
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			try {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			System.out.println(response.toString());
			int responseCode = connection.getResponseCode();
			return new Pair<Integer, String>(responseCode, response.toString());
		} catch (MalformedURLException e) {
			Log.e(TAG, "postData MalformedURLException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "postData IOException: " + e.getMessage());
		}
	
		return null;
	}
    
    /**
     * Follows the same flow as the other postData, but sets no timeouts, adds caller headers and
     * returns only the body, or null on any failure.
     */
    public String postData(String serverUrl,
			String json,Map<String, String> headerProperties, boolean shouldVerifyCertificate) {
		try {
			String correctServerUrl = getResourcePath(serverUrl);
			URL url = new URL(correctServerUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if(shouldVerifyCertificate && mWorkWithHttps){
				verifyCertificate((HttpsURLConnection)connection);
			}
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("content-type", "application/json");
			byte[] body = json.getBytes("UTF-8");
			connection.setRequestProperty("content-length", Integer.toString(body.length));

			connection.setUseCaches(false);
			connection.setDoOutput(true);

            // Applied after content-type and content-length, so a caller entry with the same key
            // replaces them.
            if(headerProperties != null){
                for (Map.Entry<String,String> entry : headerProperties.entrySet()){
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
			
			//Send request
			connection.connect();

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();
	
			//Get Response
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			try {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			System.out.println(response.toString());
			return response.toString();
		} catch (MalformedURLException e) {
			Log.e(TAG, "postData MalformedURLException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "postData IOException: " + e.getMessage());
		}
	
		return null;
	}
    
    @Override
    public boolean startDownload(String url, String destinationDir, boolean shouldVerifyCertificate){
    	// Takes the text after the last slash and drops any query; for example, h/dir/f.zip?v=2 is
    	// saved as f.zip inside destinationDir.
    	String cleanFileName = url.substring(url.lastIndexOf('/') + 1);
    	if(cleanFileName.contains("?")){
    		cleanFileName = cleanFileName.substring(0,cleanFileName.indexOf("?"));
    	}
    	return downloadToFile(url, destinationDir + "/" + cleanFileName,null, shouldVerifyCertificate);
    }
 
    
    public boolean startDownload(String url, String destinationDir){
    	return startDownload(url,destinationDir,false);
    }

    public boolean startDownload(String url, String destinationDir,
            Map<String,String> headers,
            boolean shouldVerifyCertificate){
    	// Unlike the overload above, the query string stays in the file name, so h/f.zip?v=2 is
    	// saved as f.zip?v=2.
    	return downloadToFile(url, destinationDir + "/" + url.substring(url.lastIndexOf('/') + 1),headers, shouldVerifyCertificate);
    }

    public boolean downloadToFile(String url, String fullPathToFile){
    	return downloadToFile(url, fullPathToFile,null,false);
    }
    
    public boolean downloadToFile(String url, String fullPathToFile, boolean shouldVerifyCertificate){
    	return downloadToFile(url, fullPathToFile,null,shouldVerifyCertificate);
    }
    
    
    /**
     * Replaces the connection's socket factory with one whose server check first runs the platform
     * default trust manager. It then requires at least one certificate in the chain to have an
     * issuer name containing a fixed substring, compared in lower case.
     */
    private void verifyCertificate(final HttpsURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException{
    	TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	// A null key store makes the factory use the platform's default trusted roots.
    	trustManagerFactory.init((KeyStore) null);
    	X509TrustManager systemTrustManager = null;
    	for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
    		if (manager instanceof X509TrustManager) {
    			systemTrustManager = (X509TrustManager) manager;
    			break;
    		}
    	}
    	if (systemTrustManager == null) {
    		throw new KeyManagementException("No default X509TrustManager available");
    	}
    	final X509TrustManager defaultTrustManager = systemTrustManager;

    	TrustManager [] trustMgr = new TrustManager [] { new X509TrustManager() {
   	     	@Override
   	     	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
   	
   	     	@Override
   	     	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	     		// the chain must pass the platform trust check before its issuer is examined
	     		defaultTrustManager.checkServerTrusted(certs, authType);
	     		// Every matching certificate's issuer is appended to the log text; one match is
	     		// enough to pass.
	     		boolean isCertVerified = false;
	     		StringBuilder certificateStatus = new StringBuilder();
	     		certificateStatus.append("Certificate for connection with url:");
	     		certificateStatus.append(connection.getURL().toString());
	     		certificateStatus.append(" and CertNames:");
	     		for (X509Certificate cert : certs) {
	     			if(cert.getIssuerDN().getName().toLowerCase().contains("amazon")){
	     				certificateStatus.append(cert.getIssuerDN().getName());
	     				certificateStatus.append("...");
	     				isCertVerified = true;
	     			}
	     		}
	     		// Throwing here makes the TLS handshake fail, which surfaces as an exception from
	     		// connect and is caught by the calling method's catch block.
	     		if(!isCertVerified){
	     			certificateStatus.append(" ..FAILED!");
	     			throw new CertificateException(certificateStatus.toString());
	     		}
	     		certificateStatus.append(" ..SUCCESS!");
    	     	Log.v(TAG, certificateStatus.toString());
   	     	}

   	     	@Override
   	     	public X509Certificate[] getAcceptedIssuers() {
   	     		return null;
   	     	}
   	     }
   	  };

   	  SSLContext sc = SSLContext.getInstance("SSL");
   	  sc.init(null, trustMgr, new SecureRandom());
   	  // Must run before connect, since the socket factory is used when the connection opens.
   	  connection.setSSLSocketFactory(sc.getSocketFactory());
    }
    /**
     * Downloads to fullPathToFile and returns true on 200 with the body fully written, or on 304
     * without touching the file. Returns false on other statuses, too little free space,
     * cancellation or any exception.
     */
    public boolean downloadToFile(String url, String fullPathToFile, Map<String,String> headers,boolean shouldVerifyCertificate) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // Cleared at the start so a cancel left over from an earlier download does not stop this
        // one.
        mIsCancelled = false;

        try {
            String correctUrl = getResourcePath(url);
            URL target = new URL(correctUrl);
            connection = (HttpURLConnection) target.openConnection();
            
            if(mWorkWithHttps && shouldVerifyCertificate){
            	verifyCertificate((HttpsURLConnection)connection);
            }

            if(headers != null){
                for (Map.Entry<String,String> entry : headers.entrySet()){
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // expect HTTP 200 OK or 304 Not Modified
            connection.connect();

            int responseCode = connection.getResponseCode();
            mResponseCode = responseCode;
            // On 304 the file stays as is; mConnection is set here, but the finally block clears
            // it before the method returns.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED){ // don't need to download again
                Log.d(TAG,"resource wasn't modified, no need to download");
                mConnection = connection;
                mStatus = ConnectorStatus.Ready;
                return true;
            }
            else if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                mStatus = ConnectorStatus.Failed;
                return false;
            }

            mContentLength = connection.getContentLength();

            if (mContentLength > 0) {
                File file = new File(fullPathToFile);

                // The content length can be -1 for chunked responses.
                // If it isn't, check if there is enough size.
                String rootPath = file.getParent();
                StatFs stat = new StatFs(rootPath);
                // Both factors are widened to long first: 4096-byte blocks times 1,000,000 free
                // blocks is 4,096,000,000, past the int limit.
                long bytesAvailable = (long) stat.getBlockSize()
                        * (long) stat.getAvailableBlocks();
                if (bytesAvailable < mContentLength) {
                    mHadIOException = true;
                    mStatus = ConnectorStatus.Failed;
                    return false;
                }
            }

            // Published only after the status and space checks, so isDownloadingToFile and cancel
            // see a connection only once the body is about to be read.
            mConnection = connection;
            // download the file
            input = connection.getInputStream();

            output = new FileOutputStream(fullPathToFile);

            byte data[] = new byte[4096];
            int count;
            mTotal = 0;
            // The cancel flag is checked after each read of up to 4096 bytes, so a cancel stops
            // within one chunk and the partial file is then deleted.
            while ((count = input.read(data)) != -1) {

                if (mIsCancelled) {
                    output.close();
                    input.close();

                    File file = new File(fullPathToFile);

                    // A failed delete is only logged, and the method still reports false.
                    if (!file.delete()){
                        Log.v(TAG,"deletion of : " + fullPathToFile + " failed!");
                    }

                    return false;
                }

                mTotal += count;
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
            mStatus = ConnectorStatus.Failed;
            // mStatus becomes Failed, and mHadIOException separates I/O errors from others, such
            // as key management errors raised by verifyCertificate.
            mHadIOException = e instanceof IOException;
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            // Cleared on every exit path, including the early returns, so the connection never
            // stays published after the method ends.
            mConnection = null;

            if (connection != null)
                connection.disconnect();
        }
        mStatus = ConnectorStatus.Ready;
        return true;
    }
    
    /**
     * Last status read by either download method, or 500 if none has been read.
     */
    public int getResponseCode(){
    	return mResponseCode;
    }

    /**
     * Looks up a header on the connection of an active download and returns null otherwise, since
     * each download clears mConnection before returning.
     */
    public String getHeader(String key) {
        return mConnection == null ? null : mConnection.getHeaderField(key);
    }

    public String startDownload(String url, boolean shouldVerifyCertificate) {
    	return startDownload(url,(Map<String, String>) null,shouldVerifyCertificate);
    }
    
    public String startDownload(String remoteFile) {
    	return startDownload(remoteFile, (Map<String, String>) null, false);
    }

    public String startDownload(String remoteFile, Map<String, String> headers) {
        return startDownload(remoteFile, headers, false);
    }

    private String removeProtocolPrefix(String url){
    	int protocolIndex = url.indexOf("://");
    	if(protocolIndex != -1){
    		return url.substring(protocolIndex+"://".length());
    	}
    	
    	return url;
    }
    
    private String getResourcePath(String remoteFile){
    	String correctUrl = remoteFile;
    	if(!remoteFile.startsWith("http://") && !remoteFile.startsWith("https://")){
    		correctUrl = mUrlPrefix + remoteFile;
    	} else if(!remoteFile.startsWith(mUrlPrefix)){
    		correctUrl = mUrlPrefix + removeProtocolPrefix(remoteFile);
    	}
    	
    	return correctUrl;
    }
    
    /**
     * Returns the body as a string, or null on 304, non-200, or error. The whole body is decoded
     * as UTF-8 at the end, so a character split across reads stays whole.
     */
    public String startDownload(String remoteFile, Map<String, String> headers, boolean shouldVerifyCertificate) {
        InputStream input = null;
        HttpURLConnection connection = null;

        try {
        	
            String correctUrl = getResourcePath(remoteFile);
            URL url = new URL(correctUrl);
            
            connection = (HttpURLConnection) url.openConnection();
            
            if(mWorkWithHttps && shouldVerifyCertificate){
            	verifyCertificate((HttpsURLConnection)connection);
            }

            if(headers != null){
                for (Map.Entry<String,String> entry : headers.entrySet()){
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            
            // expect HTTP 200 OK
            connection.connect();
            mResponseCode = connection.getResponseCode();
            // Unlike downloadToFile, mStatus is not changed here; mConnection is cleared on return,
            // as there.
            if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED){ // don't need to download again
                Log.d(TAG,"resource wasn't modified, no need to download");
                mConnection = connection;
                return null;
            }
            else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                return null;
            }

            mConnection = connection;
            // download the file
            input = connection.getInputStream();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte data[] = new byte[4096];
            int count;
            // mTotal is zeroed but not advanced in this loop, so getDownloadPercentage does not
            // follow string downloads.
            mTotal = 0;
            while ((count = input.read(data)) != -1) {
                bytes.write(data, 0, count);
            }
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            mConnection = null;

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    public ConnectorStatus getStatus() {
        return mStatus;
    }

    @Override
    public int getDownloadPercentage(){
        // For example, 2048 of 4096 bytes gives 50, and with no download yet the length is 0,
        // giving -1. The product is computed in double, so 100 times a large byte count cannot
        // overflow int.
        return mContentLength == 0 ? -1 : (int) (100.0 * mTotal / mContentLength);
    }

    public boolean hadIOException(){
        return mHadIOException;
    }

    public boolean isDownloadingToFile() {
        // True from the point a download publishes its connection until its finally block, for
        // both file and string downloads.
        return mConnection != null;
    }
    
    public boolean cancel(){
    	// Returns true only for the first call during an active transfer; a string download
    	// ignores the flag, and the next downloadToFile clears it.
    	if(!mIsCancelled && isDownloadingToFile()){
    		mIsCancelled = true;
    		return true;
    	}
    	
    	return false;
    }
    
    public boolean isCancelled(){
    	return mIsCancelled;
    }
}
