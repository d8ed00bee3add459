/*
 * Displays one drop on a single scrolling screen: a content fragment, a row of attachment
 * thumbnails, a map with the drop's marker and radius, and a comment list fragment. onCreate
 * reloads the drop from the local database using the id passed in the intent, sizes the three
 * areas from the screen height, then fills the attachment row and the map and sets the read flag.
 * Attachments wait for the first global layout because thumbnails and the audio icon are scaled to
 * the row's measured height. The action bar offers edit only for the user's own drop and delete
 * for any drop; delete asks for confirmation and hands the work to DropUploadService.
 */
package de.tordevo.dropya.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.CommentListFragment;
import de.tordevo.dropya.fragments.DropContentFragment;
import de.tordevo.dropya.fragments.DropYaPlayerDialog;
import de.tordevo.dropya.views.CustomScrollView;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.services.DropUploadService;
import de.tordevo.dropyalib.utils.ErrorCode;
import de.tordevo.dropyalib.utils.LocationTools;

import java.util.List;

/**
 * 
 *         DropActivity shows a Drops complete content: The Drop Data, the
 *         Attachments, the Comments. The upper part of the Drop is scrollable
 *         seperatly from the Comments below.
 * 
 * 
 */

public class DropActivity extends SherlockFragmentActivity {

	/**
	 * This activity shows the Drop
	 */

	private Drop drop;
	/**
	 * The player dialog is built once the audio URLs are known, and it is shown from the audio
	 * icon's click listener using fm.
	 */
	private DropYaPlayerDialog mediaDialog;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private LinearLayout ll_img_container;
	private HorizontalScrollView hsv_img_container;
	private FragmentManager fm;
	private String api_key;
	/**
	 * True when the local app user sent this drop. It decides the marker icon, whether edit is
	 * visible and which delete action is sent.
	 */
	private boolean myDrop;
	/**
	 * Receives the comment list view in onCreate and the map view in initMap.
	 */
	private CustomScrollView sv_parent;
	private FrameLayout text_container;
	private LinearLayout map_container;
	private View myList;
	private View myMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.drop_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle(R.string.read_the_drop);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));

		api_key = DropYaConfig.getApiKey(this);

		DropDAO dropDAO = new DropDAO(this);
		// Only the id of the parcelled drop is used. The drop is then reloaded from the local
		// database, so changes stored since the intent was built are shown. If the drop is no
		// longer in the database, the activity ends.
		drop = (Drop) getIntent().getExtras().getParcelable("extra_drop");
		drop = dropDAO.findDrop(drop.iD);

		if (drop == null) {

			finish();

		} else {

			// On recreation the fragment manager restores both fragments itself, so adding them
			// again would stack duplicates in the containers.
			if (savedInstanceState == null) {
				CommentListFragment clf = CommentListFragment.newInstance(drop.iD);
				DropContentFragment dcf = DropContentFragment.newInstance(drop);
			
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.content_container, dcf, "content");
				fragmentTransaction.add(R.id.list_container, clf, "comments");
				fragmentTransaction.commit();
				
			}
			
			FriendDAO fDAO = new FriendDAO(this);
			myDrop = fDAO.getAppUserId() == drop.sender_id;

			sv_parent = (CustomScrollView) findViewById(R.id.sv_parent);
			text_container = (FrameLayout) findViewById(R.id.content_container);
			map_container = (LinearLayout) findViewById(R.id.map_container);
			myList = findViewById(R.id.list_container);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Usable height is the display height minus the status bar and the action bar.
			// Example: 1920 px minus 75 and 168 gives 1677. 1677/10 is 167, so the minimum heights
			// become 334, 835 and 501, and the 7 px remainder of integer division goes unused.
			int screenHeight = dm.heightPixels-(getStatusBarHeightInPx()+getActionBarHeightInPx());
			
			// Split the free height 2:5:3 between text, map and comments
			int container1Height= (screenHeight/10)*2;
			int container2Height= (screenHeight/10)*5;
			int container3Height= (screenHeight/10)*3;
	
			text_container.setMinimumHeight(container1Height);
			map_container.setMinimumHeight(container2Height);
			myList.setMinimumHeight(container3Height);
			
			// initMediaContainer and initMap read drop and sv_parent, so they must run after both
			// are set above.
			initMediaContainer();
			initMap();
			markDropAsRead();
			sv_parent.setList(myList);
		}

	}

	/**
	 * Looks up the platform's status bar dimension by name and returns 0 when that resource is not
	 * found.
	 */
	public int getStatusBarHeightInPx(){
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
		    result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Resolves the theme's action bar size attribute to pixels and returns 0 if the theme does not
	 * define it.
	 */
	public int getActionBarHeightInPx(){
		int actionBarHeight=0;
		    TypedValue tv = new TypedValue();
		    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		    return actionBarHeight;
	}

	/**
	 * Runs the database write on a separate thread. Because drop.read is checked first, an already
	 * read drop causes no write.
	 */
	private void markDropAsRead() {

		new Thread() {
			@Override
			public void run() {
				// Mark that drop as read if not already flagged as read
				if (!drop.read) {
					drop.read = true;
					new DropDAO(DropActivity.this).updateDrop(drop);
				}

			};

		}.start();
	}

	private void initMediaContainer() {

		ll_img_container = (LinearLayout) this
				.findViewById(R.id.ll_img_attachments);
		// Attachment loading waits for the first global layout, because thumbnails and the audio
		// icon are scaled to ll_img_container's height, which is 0 before layout. The listener
		// removes itself first, so it fires only once.
		ll_img_container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {

						// removeOnGlobalLayoutListener exists from API 16 on; older releases need
						// the deprecated removeGlobalOnLayoutListener name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							ll_img_container.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							ll_img_container.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}

						if (drop.numberImageFiles > 0) {
							loadImagesIntoContainer(drop);
						}

						if (drop.numberAudioFiles > 0) {
							loadRecordings();
						}
					}
				});
		// The horizontal row keeps its layout-defined visibility unless the drop has at least one
		// image or audio attachment.
		hsv_img_container = (HorizontalScrollView) findViewById(R.id.hsv_img_attachments);
		if (drop.numberAudioFiles > 0 || drop.numberImageFiles > 0)
			hsv_img_container.setVisibility(View.VISIBLE);

	}

	private void loadRecordings() {

		DropRequest dr = new DropRequest(api_key);

		// This runs synchronously inside the layout callback. The returned URLs become the player
		// dialog's sources, and a single icon stands for all recordings.
		List<String> files = dr.requestAudioAttachmentURLs(drop);

		fm = getSupportFragmentManager();
		mediaDialog = new DropYaPlayerDialog();
		mediaDialog.setDataSources(files);

		loadAudioIconIntoContainer();
	}

	private void loadAudioIconIntoContainer() {

		Bitmap audioIcon = createBmpWithBadge(drop.numberAudioFiles);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_params.setMargins(1, 0, 1, 0);

		ImageView audioImg = new ImageView(this);
		audioImg.setLayoutParams(ll_params);
		audioImg.setImageBitmap(audioIcon);
		audioImg.setTag("audioTag");
		audioImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mediaDialog.show(fm, "mediaDialog");
			}
		});

		ll_img_container.addView(audioImg);
	}

	/**
	 * Scales the audio icon to a size x size square matching the row height, then draws an orange
	 * badge with a white ring and the count. Example: size 120 gives circles centred at (60, 40)
	 * with radii 15 and 13, and the digits start at (56, 44). The 12 px text size is fixed and
	 * does not grow with size.
	 */
	private Bitmap createBmpWithBadge(int number) {
		Bitmap audioIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.audio_icon_p);
		// This needs a laid-out container, because createScaledBitmap rejects a size of 0. That is
		// why it is only reached from the layout callback.
		final int size = ll_img_container.getHeight();
		audioIcon = Bitmap.createScaledBitmap(audioIcon, size, size, true);

		Canvas canvas = new Canvas(audioIcon);

		Paint pBadge = new Paint();
		pBadge.setAntiAlias(true);
		pBadge.setStrokeWidth(1f);
		pBadge.setStyle(Paint.Style.FILL_AND_STROKE);
		pBadge.setColor(Color.parseColor("#FF9900"));

		Paint pBadge2 = new Paint();
		pBadge2.setStrokeWidth(2f);
		pBadge2.setStyle(Paint.Style.STROKE);
		pBadge2.setColor(Color.WHITE);

		Paint pNumber = new Paint();
		pNumber.setTextSize(12f);
		pNumber.setTypeface(Typeface.DEFAULT_BOLD);
		pNumber.setStyle(Paint.Style.FILL);
		pNumber.setColor(Color.WHITE);

		canvas.drawBitmap(audioIcon, 0f, 0f, pBadge);
		canvas.drawCircle(size / 2, size / 3, size / 8, pBadge2);
		canvas.drawCircle(size / 2, size / 3, (size / 8 - 2), pBadge);
		canvas.drawText(String.valueOf(number), size / 2 - 4, size / 3 + 4,
				pNumber);

		return audioIcon;
	}

	private void initMap() {

		mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.md_map));
		// getMap can return null. In that case no marker, circle or camera move is set, but the
		// map view is still handed to the scroll view.
		map = mapFragment.getMap();
		myMap = mapFragment.getView();
		
		sv_parent.setMap(myMap);

		if (map != null) {

			LatLng position = LocationTools
					.locationToLatLng(drop.location);
			map.addMarker(new MarkerOptions().position(position)
					.icon(getMarkerBitmap()).draggable(false));
			drawCircle();
			// The camera centres on the drop at zoom 14, facing north with a 25 degree tilt.
			CameraPosition SPACE_NEEDLE = new CameraPosition.Builder()
					.target(position).zoom(14).bearing(0).tilt(25).build();
			map.moveCamera(CameraUpdateFactory.newCameraPosition(SPACE_NEEDLE));
		}
	}

	/**
	 * The checks run in order, so a drop with a package id is blue even when it is the user's own.
	 * A map-only drop with seen equal to -1 gets the locked icon only when neither earlier case
	 * applies.
	 */
	private BitmapDescriptor getMarkerBitmap() {
		if (drop.packageid > 0)
			return BitmapDescriptorFactory.fromResource(R.drawable.drop_blau);
		else if (myDrop)
			return BitmapDescriptorFactory.fromResource(R.drawable.drop_grau);
		else if (drop.visibility == Drop.VISIBILITY_MAP_ONLY && drop.seen == -1)
			return BitmapDescriptorFactory.fromResource(R.drawable.drop_gesperrt);
		else
			return BitmapDescriptorFactory.fromResource(R.drawable.drop_orange);
	}

	/**
	 * The radius is passed straight to CircleOptions, which takes metres. The stroke is opaque
	 * blue and the fill is a mostly transparent blue (alpha 50 of 255).
	 */
	private void drawCircle() {

		LatLng latLng = new LatLng(drop.latitude, drop.longitude);

		CircleOptions options = new CircleOptions()
				.center(latLng)
				.radius(drop.radius)
				.strokeWidth(3f)
				.strokeColor(Color.argb(255, 0, 51, 204))
				.fillColor(Color.argb(50, 0, 102, 204));
		map.addCircle(options);
	}

	/**
	 * Shows the image-attachments'
	 */

	public void showImages(View view) {

		// The tag is the thumbnail's index, set in onPostExecute. ImageDetailActivity receives it
		// together with the drop and opens that image.
		int pos = (Integer) view.getTag();

		Intent imgIntent = new Intent(this, ImageDetailActivity.class);
		imgIntent.putExtra("extra_drop", drop);
		imgIntent.putExtra("extra_image", pos);

		startActivity(imgIntent);
	}

	
	private void loadImagesIntoContainer(Drop drop) {

		// Without a network connection no images are requested, and the row keeps only the audio
		// icon, if there is one.
		if(!ErrorCode.isOnline(this))return;
		if (drop.numberImageFiles == 0)
			return;

		Toast.makeText(this, R.string.loading_images, Toast.LENGTH_SHORT)
				.show();

		new AsyncTask<Drop, Void, Bitmap[]>() {

			@Override
			protected Bitmap[] doInBackground(Drop... drop) {

				DropRequest drqst = new DropRequest(api_key);
				List<Bitmap> mImages = drqst.requestAttachmentImages(drop[0],
						"small");

				int imageCount = mImages.size();
				Bitmap[] bmps = new Bitmap[imageCount];
				// The height is read off the UI thread. It is already measured, because this task
				// only starts after the first layout.
				int height = ll_img_container.getHeight();

				for (int i = 0; i < imageCount; i++) {

					Bitmap bmp = mImages.get(i);
					if (bmp != null) {

						// Scale bitmap to the container height keeping the
						// aspect ratio; fall back to a square if the width
						// results in 0.

						int width = (int) (bmp.getWidth()
								* ((float) height / bmp.getHeight()));
						// Example: a 300x200 bitmap at height 100 becomes 150x100. A 1x300 bitmap
						// gives 0.33, which truncates to 0, so it becomes 100x100.
						if (width == 0)
							width = height;

						bmp = Bitmap
								.createScaledBitmap(bmp, width, height, true);

						// A null download leaves bmps[i] null, and an empty view is still added
						// later, so the tags stay equal to the attachment indices.
						bmps[i] = bmp;
					}
				}
				mImages.clear();
				return bmps;
			}

			protected void onPostExecute(Bitmap[] result) {
				if (result == null)
					return;

				LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll_params.setMargins(1, 0, 1, 0);

				// Create new image views and add to layout

				for (int i = 0; i < result.length; i++) {

					ImageView iv = new ImageView(DropActivity.this);
					iv.setLayoutParams(ll_params);
					iv.setImageBitmap(result[i]);
					// This index is the value that showImages reads back when the thumbnail is
					// tapped.
					iv.setTag(i);
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showImages(v);
						}
					});

					ll_img_container.addView(iv);
				}
			};

		}.execute(drop);
	}

	/**
	 * The edit item is hidden when the drop belongs to someone else; delete stays visible for
	 * every drop.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.my_drop_edit, menu);

		if (myDrop) {

			return true;
		} else {
			if (!myDrop)
			{
				MenuItem item = menu.findItem(R.id.menu_edit);
				item.setVisible(false);
			}
		}
		return true;
	}

	/**
	 * Up finishes with a slide-right animation, and edit opens PlaceDropFActivity with the drop
	 * and closes this screen. Delete returns false after showing its dialog, as do unknown items,
	 * and the superclass is never called.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemID = item.getItemId();
		boolean erg = true;

		if (itemID == android.R.id.home) {

			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

		} else if (itemID == R.id.menu_edit) {

			Intent editIntent = new Intent(this, PlaceDropFActivity.class);
			editIntent.putExtra("extra_drop", drop);
			startActivity(editIntent);
			finish();

		} else if (itemID == R.id.menu_delete) {

			deleteDrop(myDrop);
			erg = false;
		}
		else {

			erg = false;
		}

		return erg;
	}

	/**
	 * Own drops send ACTION_DELETE_DROP and others send ACTION_REMOVE_DROP. The choice is held in
	 * the final s so the dialog listener can use it.
	 */
	private void deleteDrop(boolean sentByMe) {

		final String s;

		if (sentByMe)
			s = DropUploadService.ACTION_DELETE_DROP;
		else
			s = DropUploadService.ACTION_REMOVE_DROP;

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_drop_delete)
				.setTitle(R.string.delete_drop_title)
				.setMessage(
						sentByMe ? R.string.delete_my_drop : R.string.delete_drop)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The service is started by action name with the drop attached.
								// The activity closes right away without waiting for the service.
								Intent delete = new Intent(s);
								delete.putExtra("extra_drop", drop);
								startService(delete);

								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}
}
