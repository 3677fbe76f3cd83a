/*
 * Runs the server sync by posting an empty JSON object to the sync endpoint. On HTTP 200 it maps
 * Data.result of the reply into SyncModelPiM and writes it to the local database through saveToDB.
 * The RequestResponse then goes to the optional OnServerSync listener on the UI thread. Its
 * parsing-error flag is set when the body could not be read or stored.
 */
package mk.abix.promotioninmotion.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.IOException;

import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.datamodel.api.SyncModelPiM;
import mk.abix.promotioninmotion.utilities.RESTClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSyncTask extends AsyncTask<String, Void, RequestResponse> {

	public interface OnServerSync {
		public void onServerSync(RequestResponse response);
	}
	
	private OnServerSync mListener;
	private Context context;
	private SyncModelPiM syncPiM;
	
	public ServerSyncTask(Context context) {
		this.context = context;
	}
	
	public ServerSyncTask(Context context, OnServerSync onServerSync) {
		this.context = context;
		this.mListener = onServerSync;
	}

	@Override
	protected RequestResponse doInBackground(String... params) {
		// the sync request is posted with an empty JSON body
		JSONObject json = new JSONObject();
		
		// Starts as BAD_RESPONSE, so an IOException still returns a non-success response instead
		// of null.
		RequestResponse response = new RequestResponse("", RequestResponse.BAD_RESPONSE);
		try {
			response = RESTClient.postHTTPRequest("http://api.promotions.example/api/Sync", json.toString());
			if (response.isSuccess()) {
				boolean parseSuccess = parseAndCacheResult(response);
				if (!parseSuccess) { response.setParsingError(true); }
			}
		} catch (RuntimeException e) { 
			// a body that can't be mapped or saved is a parsing error, not a success
			response.setParsingError(true);
		} catch (IOException e) {
		}		
		
		return response;
	}
	
	/**
	 * Returns false when the body is not a JSON object or lacks Data.result. A Gson or database
	 * RuntimeException is not caught here. It propagates to doInBackground, which flags it as a
	 * parsing error.
	 */
	private boolean parseAndCacheResult(RequestResponse response) {		
        JSONObject json = null;
		try {
			json = new JSONObject(response.getBody());
		} catch (JSONException e1) {}

		// extract the data from the JSON object
		JSONObject results = null;
		if (json != null) {
			try {
				results = json.getJSONObject("Data").getJSONObject("result");
			} catch (JSONException e) {}
		} else { 
			return false; 
		}

		boolean parsed = false;
		if (results != null) {
			Gson gson = new Gson();
			// The mapped model stays in syncPiM after it has been written.
			syncPiM = gson.fromJson(results.toString(), SyncModelPiM.class);
			syncPiM.saveToDB(context);
			parsed = true;
		}
		return parsed;
	}

	@Override
	protected void onPostExecute(RequestResponse result) {
		// With the one-argument constructor there is no listener, so the result is dropped.
		if (mListener != null) {
			mListener.onServerSync(result);
        }
	}
}
