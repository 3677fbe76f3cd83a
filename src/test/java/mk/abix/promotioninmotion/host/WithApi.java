package mk.abix.promotioninmotion.host;

import android.content.Context;

import java.io.File;

import apistub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A test against the web API stand-in, serving the tests' data, with the device at its place. */
public abstract class WithApi {

	protected final Context context = RuntimeEnvironment.getApplication();
	protected ApiServer server;

	@Before
	public void startApi() throws Exception {
		Host.reset();
		Host.placeDevice();
		server = ApiServer.start(new File(Host.DATA));
	}

	@After
	public void stopApi() {
		if (server != null) server.stop();
	}
}
