/*
 * Static HTTP helpers. getHTTPRequest and postHTTPRequest each use a new Apache DefaultHttpClient
 * and return the body and status in a RequestResponse. When no response arrives, they return an
 * empty body with HTTP_STATUS_ERROR. httpGETString uses Spring's RestTemplate instead and returns
 * only the body.
 */
package mk.abix.promotioninmotion.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mk.abix.promotioninmotion.datamodel.RequestResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RESTClient {

	public static final int HTTP_STATUS_ERROR = -1;

	
	public static String httpGETString(String url) {
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		
		// Nothing is caught here, so network failures, and the error-status exceptions of
		// RestTemplate's default handler, reach the caller.
		String result = restTemplate.getForObject(url, String.class);
		return result;
	}
	
	public static RequestResponse getHTTPRequest(String url) {
		InputStream inputStream = null;
		HttpResponse httpResponse = null;
		try {

			// create HttpClient
			HttpClient httpclient = new DefaultHttpClient();

			// make GET request to the given URL
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json");
			// receive response as inputStream
			httpResponse = httpclient.execute(httpGet);
			// Any failure before this line leaves inputStream null, which is mapped below to ""
			// and -1. A non-2xx response still has a body, so its real status is kept.
			inputStream = httpResponse.getEntity().getContent();

		} catch (Exception e) {
			e.printStackTrace();
		}

		String result;
		int status;
		if (inputStream == null){
			result = "";
			status = HTTP_STATUS_ERROR;
		} else {
			// convert inputstream to string
			result = getStringFromInputStream(inputStream);
			status = httpResponse.getStatusLine().getStatusCode();
		}
		RequestResponse response = new RequestResponse(result, status);
		return response;
	}

	// convert inputstream to String
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			// readLine removes line breaks, so a body of "a\nb" comes back as "ab".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	public static RequestResponse postHTTPRequest(String url, String json)
			throws RuntimeException, IOException {

		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Content-Type", "application/json");
		// The body is sent as UTF-8. Failures from execute and from reading the body give "" and
		// HTTP_STATUS_ERROR, while runtime exceptions still propagate.
		StringEntity stringEntity = new StringEntity(json, HTTP.UTF_8);
		httppost.setEntity(stringEntity);
		RequestResponse response;
		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			String result = EntityUtils.toString(httpResponse.getEntity());
			int status = httpResponse.getStatusLine().getStatusCode();
			response = new RequestResponse(result, status);
		} catch (ClientProtocolException e) {
			response = new RequestResponse("", HTTP_STATUS_ERROR);
		} catch (IOException e) {
			response = new RequestResponse("", HTTP_STATUS_ERROR);
		}
		return response;

	}

}
