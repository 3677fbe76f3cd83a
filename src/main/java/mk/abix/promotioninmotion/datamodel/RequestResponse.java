/*
 * Holds one HTTP reply as its body text and status code. It also carries a flag that callers set
 * when the body could not be parsed. Only status 200 counts as success.
 */
package mk.abix.promotioninmotion.datamodel;

public class RequestResponse {
	/**
	 * Status for a request that never got a reply, so isSuccess is false for it.
	 */
	public static final int BAD_RESPONSE = -1;
	
	String body;
	int status;
	boolean parsingError;
	
	public RequestResponse(String body, int status) {
		this.body = body;
		this.status = status;
		this.parsingError = false;
	}

	/**
	 * Leaves body null and status 0 until the setters are called.
	 */
	public RequestResponse() {
		this.parsingError = false;
	}
	
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getStatusString() {
		return String.valueOf(status);
	}
	
	public boolean isSuccess() {
		if (status == 200) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isParsingError() {
		return parsingError;
	}

	public void setParsingError(boolean parsingError) {
		this.parsingError = parsingError;
	}

	@Override
	public String toString() {
		return super.toString();
	}



}
