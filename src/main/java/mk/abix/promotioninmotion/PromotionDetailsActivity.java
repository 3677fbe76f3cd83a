/*
 * Shows one promotion read from the local database by the id in the launching intent: its title,
 * description, date, image, and a map with markers for the device position and the promotion's
 * place. onCreate starts DownloadTask to fetch Google Directions JSON, and on success hands the
 * body to GoogleDirectionsAsyncParserTask, which draws on the same googleMap. setUpMap runs once,
 * on the map's first camera change, to add markers and position the camera. The Details and
 * Directions buttons swap the sliding details panel against the bare map. Share opens a dialog
 * whose Twitter entry builds a send intent carrying the cached promo image and post text.
 */
package mk.abix.promotioninmotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.adapter.CustomShareAdapter;
import mk.abix.promotioninmotion.asynctask.GoogleDirectionsAsyncParserTask;
import mk.abix.promotioninmotion.asynctask.PromoImageAsyncTask;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.utilities.DirectionsUtilities;
import mk.abix.promotioninmotion.utilities.FileUtilities;
import mk.abix.promotioninmotion.utilities.LocationUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.utilities.RESTClient;
import mk.abix.promotioninmotion.utilities.ShareUtills;

/**
 * Fields are filled in onCreate and later read by listeners, tasks and map callbacks, so all of
 * those assume onCreate has finished.
 */
public class PromotionDetailsActivity extends Activity {

	
	private Button button_back;
	private Button button_details;
	private Button button_directions;
	private Button button_webpage;
	private Button button_share;

	

	/**
	 * origin is the device position and destination the promotion place; both feed the Directions
	 * URL and the two markers placed by setUpMap.
	 */
	private LatLng origin;
	private LatLng destination;

	private TextView promotion_date;
    private TextView promotion_description;
    private TextView promotion_title;
    private ImageView promotion_image;
    private LinearLayout layout_promotion_details;
	
	/**
	 * The same map instance is passed to GoogleDirectionsAsyncParserTask, so the route and the
	 * markers end up on one map.
	 */
	private GoogleMap googleMap;
	/**
	 * Created lazily by showProgressDialog and reused on later calls.
	 */
	private ProgressDialog progressDialog;
    DataBaseHelperSingleton db;
    /**
     * Loaded once in onCreate; it is the source for the texts, marker labels, share content and
     * image cache path.
     */
    Promotion promotion;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion_details);




        promotion_image=(ImageView) findViewById(R.id.imageView_promotion_promo_image);
		button_webpage = (Button) findViewById(R.id.button_promotion_details_webpage);
        button_share=(Button)findViewById(R.id.button_promotion_details_share);
		promotion_title = (TextView) findViewById(R.id.textView_promotion_name);
		promotion_description = (TextView) findViewById(R.id.textView_promotion_details);
		promotion_date=(TextView) findViewById(R.id.textView_promotion_date);

        button_webpage.setOnClickListener(new WebpageButtonClickListener());
        button_share.setOnClickListener(new ShareButtonClickListener());

        db=DataBaseHelperSingleton.getInstance(this);

        // getExtras() must be non-null, and getInt returns 0 when "promotionId" is absent; the
        // promotion returned is used at once, so it must not be null.
        int promotionId=getIntent().getExtras().getInt("promotionId");
        promotion=db.getPromotion(promotionId);
        promotion.setContext(this);
		promotion_title.setText(promotion.getTitle());
		promotion_description.setText(promotion.getDescription());
		promotion_date.setText(promotion.getHumanReadableDate());

        // Hiding the button when the link is null or empty means WebpageButtonClickListener only
        // runs for a promotion that has a link.
        if (promotion.getLink() == null || promotion.getLink().equalsIgnoreCase("")) {
            button_webpage.setVisibility(View.GONE);
        }

        // Without a location a fixed fallback coordinate is used, so the Directions request and
        // the destination marker still have a point.
        if(promotion.getLocation()!=null) {
            destination = new LatLng(promotion.getLocation().getLatitude(), promotion.getLocation().getLongitude());
        }
        else destination=new LatLng(42.0,21.333);
        origin=LocationUtilities.getMyLocation(this);



        // Zoom controls and the built-in my-location layer are turned off; the device position is
        // shown by a custom marker in setUpMap instead.
        googleMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.setMyLocationEnabled(false);

        button_details = (Button) findViewById(R.id.button_promotionDetails_details);
		button_directions = (Button) findViewById(R.id.button_promotionDetails_directions);
		button_back = (Button) findViewById(R.id.button_back_promotion_details);

		button_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		
		// Listener for details button click
		button_details.setOnClickListener(new DetailsButtonClickListener());

		// Listener for Directions button click
		button_directions.setOnClickListener(new DirectionsButtonClickListener());
		layout_promotion_details = (LinearLayout) findViewById(R.id.layout_promotion_details);

		// The panel starts a full screen height below its place and slides up over 700 ms; with
		// setFillAfter(false) it ends at its laid-out position, where it already sits.
		TranslateAnimation toTop = new TranslateAnimation(0, 0,
				getScreenHeight(), 0);
		toTop.setDuration(700);
		toTop.setFillAfter(false);
		layout_promotion_details.startAnimation(toTop);

		// Getting URL to the Google Directions API
		String url = DirectionsUtilities.getDirectionsUrl(origin, destination);

		// The HTTP request runs off the UI thread, and the outcome is handled in onPostExecute.
		DownloadTask downloadTask = new DownloadTask();

		// Start downloading json data from Google Directions API
		downloadTask.execute(url);

		// setUpMap waits for the first camera change event; the listener then removes itself, so
		// markers are not added again and the camera is not re-centred each time the user pans.
		googleMap
				.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						setUpMap();

						// Remove listener to prevent position reset on camera
						// move.
						PromotionDetailsActivity.this.googleMap
								.setOnCameraChangeListener(null);
					}
				});
        // A cached large image is loaded from disk with Picasso; otherwise PromoImageAsyncTask
        // fetches it using the device id and the promotion id and fills the same ImageView.
        if(FileUtilities.isFileExist(promotion.getLargePromoCachePath())){
            Picasso.with(getApplicationContext()).load(new File(promotion.getLargePromoCachePath()))
                    .placeholder(R.drawable.icon_promo_placeholder)
                    .error(R.drawable.icon_promo_placeholder)
                    .into(promotion_image);
        } else{
            new PromoImageAsyncTask(promotion_image).execute(PiMUtilities.getDeviceId(getApplicationContext()),
                    String.valueOf(promotion.getId()));
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.promotion_details, menu);
		return true;
	}
	/**
	 * Fetches the Directions response in the background and, on the UI thread, either starts
	 * parsing or shows a toast.
	 */
	private class DownloadTask extends AsyncTask<String, Void, RequestResponse> {

		// Downloading data in non-ui thread
		@Override
		protected RequestResponse doInBackground(String... url) {
			// Starting from a BAD_RESPONSE value means a thrown exception still returns a non-null
			// result, which onPostExecute reports as a failure.
			RequestResponse response=new RequestResponse("", RequestResponse.BAD_RESPONSE);
			try {
				response=RESTClient.getHTTPRequest(url[0]);

			} catch (Exception e) {
			}
			return response;
		}

		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(RequestResponse result) {
			super.onPostExecute(result);
			// Only a successful response reaches the parser; any other status ends in the
			// connectivity toast.
			if(result.isSuccess()) {
				GoogleDirectionsAsyncParserTask parserTask = new GoogleDirectionsAsyncParserTask(PromotionDetailsActivity.this,
						googleMap);

				// Invokes the thread for parsing the JSON data
				parserTask.execute(result.getBody());
			}else{
				Toast.makeText(PromotionDetailsActivity.this, "Could not get directions. Make sure you are connected on the Internet",
							   Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows the panel when the slide-up starts, then swaps the buttons so Directions replaces the
	 * Details button that was tapped.
	 */
	private class DetailsButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			TranslateAnimation toTop = new TranslateAnimation(0, 0,
					getScreenHeight(), 0);
			toTop.setDuration(700);
			toTop.setFillAfter(false);
			toTop.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					layout_promotion_details.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});

			layout_promotion_details.startAnimation(toTop);

			v.setVisibility(View.GONE);
			button_directions.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Hides the panel and swaps the buttons so Details replaces Directions, then runs a slide-down
	 * over the screen height.
	 */
	private class DirectionsButtonClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(final View v) {
			layout_promotion_details.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			button_details.setVisibility(View.VISIBLE);

			TranslateAnimation toBottom = new TranslateAnimation(0, 0, 0,
					getScreenHeight());
			toBottom.setDuration(700);
			toBottom.setFillAfter(false);
			toBottom.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel is set to GONE again once the slide-down finishes.
					layout_promotion_details.setVisibility(View.GONE);
				}
			});

			layout_promotion_details.startAnimation(toBottom);
		}
	}

	/**
	 * Returns the display height in pixels, for example 1920 on a 1080 x 1920 portrait screen, so
	 * the slides start or end fully off-screen.
	 */
	private int getScreenHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);

		return size.y;
	}

	private void setUpMap() {
		List<Marker> markers = new ArrayList<Marker>();

		Marker markerDest = googleMap.addMarker(new MarkerOptions()
        .position(destination)
        .title(promotion.getLocation() != null ? promotion.getLocation().getName() : null)
        .snippet(promotion.getTitle())
        .icon(BitmapDescriptorFactory
                .fromResource(R.drawable.icon_map_pin)));
		markers.add(markerDest);

		Marker markerOrigin = googleMap.addMarker(new MarkerOptions()
        .position(origin)
        .title("Your location")
        .anchor(0.5f, 0.5f)
        .icon(BitmapDescriptorFactory
                .fromResource(R.drawable.icon_my_location)));
		markers.add(markerOrigin);

		googleMap.setMyLocationEnabled(false);
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		builder.include(destination);

		// First jump straight to the destination at zoom 12, so the visible region read below
		// belongs to that view.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(destination).zoom(12).build();
		googleMap.moveCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));

		// The 100 ms delay lets the moveCamera take effect before the projection is read.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Move the camera south of the destination by a third of the visible width
				VisibleRegion vr = googleMap.getProjection().getVisibleRegion();

				// Example: visible longitudes from 21.2 to 21.5 give a width of 0.3 and an offset
				// of 0.1, so the camera targets the destination latitude minus 0.1 and the
				// destination appears above the centre.
				double topOffset = (vr.latLngBounds.northeast.longitude - vr.latLngBounds.southwest.longitude) / 3;
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(destination.latitude
								- topOffset, destination.longitude), 12));

			}
		}, 100);
	}

    private class ShareButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showCustomShareDialog();
        }
    }

    /**
     * The Twitter share only runs when ShareUtills finds the app; otherwise a short toast is
     * shown.
     */
    void onShareWithTwitterClicked() {
        if (ShareUtills.isTwitterAppInstalled(this)) {
            openNativeTwitterShare();
        } else {
            Toast.makeText(this, "Twitter app was not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists every activity that handles a plain-text ACTION_SEND, keeps those whose package name
     * contains the Twitter package, and builds an explicit image share for each one.
     */
    void openNativeTwitterShare() {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                if (packageName.contains("com.twitter.android")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    // The image comes from the large promo cache path; Uri.fromFile gives a file
                    // scheme URI for it.
                    File promoImageFile=new File(promotion.getLargePromoCachePath());
                    Uri uri = Uri.fromFile(promoImageFile);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    // The same post text is sent as both text and subject, so the target can use
                    // either one.
                    intent.putExtra(Intent.EXTRA_TEXT, promotion.getTwitterPostText());
                    intent.putExtra(Intent.EXTRA_SUBJECT, promotion.getTwitterPostText());
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                }
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The first match becomes the chooser's main intent and any others become initial
                // intents; with one match the extra array is empty.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                System.out.println("Do not Have Intent");
            }
        }
    }

    /**
     * Builds a dialog listing share providers, currently only Twitter; a tap dispatches by the
     * item's name, and the dialog closes after any tap.
     */
    void showCustomShareDialog() {
        final Dialog dlg = new Dialog(this);
        dlg.setTitle("Share via");

        ListView listView = new ListView(this);
        final List<String> providersList = new ArrayList<>();
        providersList.add("Twitter");

        CustomShareAdapter adapter = new CustomShareAdapter(this, R.layout.row_share_item, providersList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                if (providersList.get(index).equalsIgnoreCase("Twitter")) {
                    onShareWithTwitterClicked();
                }

                dlg.dismiss();
            }
        });

        dlg.setContentView(listView);
        dlg.show();
    }

    private class WebpageButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Open the promotion link in a browser
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+promotion.getLink()));
            startActivity(intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reuses one dialog and only updates its message on each call.
     */
    void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * progressDialog is dereferenced directly, so showProgressDialog must have run first.
     */
    void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
