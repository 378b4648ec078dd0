/*
 * Uploads every trip stored on the device and deletes each one the server accepts. When the device
 * is connected, doInBackground loads all trips and calls uploadTrip for each. It deletes a trip
 * and its events when the upload succeeds or when the trip has no user id, and it publishes
 * progress before each deletion. uploadTrip builds a multipart POST that holds identity fields and
 * the trip data, serialized and gzipped, and AES-encrypted when the config calls for it. An upload
 * counts as a success only for a 200 reply whose body is the quoted word "complete". totalTrips is
 * written on the background thread and read in onPostExecute.
 */
package com.valdavik.engage.webapi.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.bw.classes.SimpleCrypto;
import com.valdavik.engage.Constants;
import com.valdavik.engage.TripData.DaoSession;
import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.TripData.TripDetailsExtensions;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.test.R;
import com.valdavik.engage.util.NetworkUtil;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiPublicKeyResults;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UbiUploadTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = "UbiUploadTask";
	
	protected Context mContext;
	protected boolean mSendBroadcasts;
	/**
	 * Stays 0 when the device is offline, because it is only set after the connectivity check.
	 */
	private int totalTrips;
	
	public UbiUploadTask(Context context) {
		mContext = context;
	}
	
	public UbiUploadTask(Context context, boolean sendBroadcasts) {
		this(context);
		mSendBroadcasts = sendBroadcasts;
	}
	
	@Override
	protected synchronized Integer doInBackground(Void... params) {
		Integer totalUploaded = 0;
		
		if(NetworkUtil.isConnectedToInternet(20000)) {
			DaoSession session = UbiApplication.getDaoSession();
			
			List<TripDetails> trips = session.getTripDetailsDao().loadAll();
			
			totalTrips = trips.size();
			
			if(totalTrips > 0) {
				totalUploaded = 0;
				for(TripDetails trip :  trips) {
					// A trip whose upload fails is kept for a later run, while a trip with no user
					// id is deleted without an upload attempt.
					if((trip.getUserId() != null && uploadTrip(trip)) || (trip.getUserId() == null)) { //Delete trips with a null UserID or if successfully uploaded.
						// The index is the count before this deletion. With three trips all
						// accepted, the broadcasts are (0,3), (1,3) and (2,3), and the final
						// result is 3.
						publishProgress(totalUploaded, totalTrips);
						
						 // The trip's events are deleted before the trip itself.
						 session. getTripEventDao().deleteInTx(trip.getTripEvents());
						 session.getTripDetailsDao().delete(trip);
						 
						totalUploaded++;
					}
				}
			}
		}
		
		return totalUploaded;		
	}
	
	@Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if(mSendBroadcasts) {
        	mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_TRIP_UPLOAD_COMPLETE).putExtra(Constants.EXTRA_INDEX, values[0]).putExtra(Constants.EXTRA_TOTAL, values[1]));
        }
    }
	
	@Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        
        Log.i(TAG, String.format("Uploaded - %d of %d", result, totalTrips));
        
        if(mSendBroadcasts) {
        	// Sending both the count and the total lets receivers spot a partial upload, such as 2
        	// of 3.
        	mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_UPLOAD_COMPLETE).putExtra(Constants.EXTRA_RESULT, result).putExtra(Constants.EXTRA_TOTAL, totalTrips));
        }
    }
	
	
	/**
	 * Use in order to execute the task in parallel using a ThreadPoolExecutor
	 * The default executor in Android is single threaded
	 * ONLY USE IF YOU DON'T CARE IF THINGS COMPLETE IN ORDER
	 */
	@SuppressLint("NewApi")
	public final AsyncTask<Void, Integer, Integer> parallelExecute(Void... params) {
		// Before Honeycomb this falls back to plain execute.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			return execute(params);
		}
	}
	
	protected boolean uploadTrip(TripDetails trip) {
		try {
			String url = mContext.getString(R.string.urlUpload);
	    	
			System.setProperty("http.keepAlive", "false");
	    	
			Pair<String, String> dataType = NetworkUtil.getConnectionType(mContext);
		       
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpPost httpPost = new HttpPost(url);
			
			httpPost.setHeader("Accept", "text/html, application/xhtml+xml");
			
			//Add Parameters
			MultipartEntity builder = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			Charset utf8 = Charset.forName("UTF-8");
			builder.addPart("userid", new StringBody(trip.getUserId(), "text/plain", utf8));
			builder.addPart("phoneid", new StringBody(trip.getPhoneId(), "text/plain", utf8));
			builder.addPart("appbuild", new StringBody(Integer.toString(trip.getAppBuild()), "text/plain", utf8));
			builder.addPart("recordid", new StringBody(trip.getRecordId(), "text/plain", utf8));
	        
			// The connection type pair is sent as "first : second".
			builder.addPart("network", new StringBody(String.format("%s : %s", dataType.first, dataType.second)));
       
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CipherOutputStream cipher = null;
			
			// Encryption needs both the config flag and stored public keys; if the flag is set but
			// no keys are stored, the trip is uploaded gzipped only.
			if(UbiSettings.Config.getEncryptUpload()) {
				UbiPublicKeyResults puKeys = UbiSettings.Config.getPublicKeys();
				if(puKeys != null) {
					try {
						// A new salt, AES key and IV are made for each trip. The key and IV are
						// RSA-encrypted with the stored public key and sent hex-encoded as the enc
						// and iv parts.
						byte[] salt = SimpleCrypto.generateSalt(20);
						byte[] aesKey = SimpleCrypto.getRawKey(256, salt);
						byte[] iv = SimpleCrypto.generateIv(16);
						String encKey = SimpleCrypto.toHex(SimpleCrypto.RSAEncryptData(aesKey, puKeys.getExponent(), puKeys.getModulus()));
				        String ivHex = SimpleCrypto.toHex(SimpleCrypto.RSAEncryptData(iv, puKeys.getExponent(), puKeys.getModulus()));
				        builder.addPart("enc", new StringBody(encKey, "text/plain", utf8));
						builder.addPart("iv",  new StringBody(ivHex, "text/plain", utf8));
						
						SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");						
						IvParameterSpec ivParams = new IvParameterSpec(iv);
						Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
						encrypt.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

				        cipher = new CipherOutputStream(out, encrypt);
					} catch (Exception e) {
						Log.e(TAG, "uploadTrip", e);
						
						// Any crypto setup failure abandons this trip, and it stays stored.
						return false;
					}
				}
			}
			
			OutputStream gzipOutputStream = null;
			
			try {
				// Bytes flow from the writer through gzip, then through the cipher when it is
				// present, into the in-memory buffer.
				gzipOutputStream = new GZIPOutputStream((cipher != null ? cipher : out)) {
					{
					    // The instance initializer sets the compression level on the inherited
					    // Deflater before any data is written; it defaults to 9 when no level is
					    // configured.
					    def.setLevel(UbiSettings.Config.getPreferences().getInt(UbiSettings.Config.UPLOAD_COMPRESSION_LEVEL, 9));
					}
				};
				
				PrintWriter fw = null;
				try {
					fw = new PrintWriter(gzipOutputStream);
					
					TripDetailsExtensions.compileTripToWriter(fw, trip);
				} finally {
					if(fw != null) {
						fw.close();
						fw = null;
					}
				}
			} finally {
				// gzip is closed first so its trailer passes through the cipher, and closing the
				// cipher then flushes the final padded block. Both closes happen before out.size()
				// is read.
				if(gzipOutputStream != null) {
					gzipOutputStream.close();
					gzipOutputStream = null;
				}
				
				if(cipher != null) {
					cipher.close();
					cipher = null;
				}
			}
			
			// The size is the byte count of the final payload, which is compressed and, if
			// enabled, encrypted.
			builder.addPart("size", new StringBody(Integer.toString(out.size()), "text/plain", utf8));
			// The record id is used as the file name of the uploaded part.
			builder.addPart("uploadedfile", new ByteArrayBody(out.toByteArray(), "application/octet-stream", trip.getRecordId()));
			
			try {
				out.close();
				
				out = null;
			} finally {
				if(out != null) {
					out.close();
				}
			}
			
			httpPost.setEntity(builder);
	    	
			HttpResponse response = httpClient.execute(httpPost);
			
			int result = response.getStatusLine().getStatusCode();
			
			if(result == 200) {
				// After trimming and lowercasing, the body must exactly equal the quoted string
				// "complete", with its quotes. Any other 200 body returns false and keeps the
				// trip.
				String responseText = EntityUtils.toString(response.getEntity()).trim().toLowerCase(Locale.US);
				
				return responseText.equalsIgnoreCase("\"complete\"");
			} else {
				Log.e(TAG, "uploadTrip - Response: " + Integer.toString(result));
	    		return false;
			}
		} catch (Exception e) {
			// Any exception, including a network or serialization failure, returns false, so the
			// trip is retried on a later run.
			Log.e(TAG, "uploadTrip", e);
			
			return false;
		}
	}
}
