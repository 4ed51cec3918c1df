/*
 * Runs a camera screen that shows a live preview, focuses on tap and captures document photos, or
 * imports one from the gallery, passing each image to ImageStore. The surface callbacks own the
 * camera: surfaceCreated opens it, surfaceChanged applies flash and sizes and then starts the
 * preview, and surfaceDestroyed releases it. A capture tap sets a pending flag and asks for
 * autofocus. The focus callback then calls takePicture, and the JPEG callback rotates and scales
 * the frame before SaveImageTask stores it. While that task runs, the buttons and tap listeners
 * are detached; when it finishes, it restarts the preview and reattaches them.
 */
package com.prilaria.scanner.smsc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AndroidCamera extends BaseActivity implements Callback {
	private SurfaceHolder mySurfaceHolder;

	public static int landscapeCount = 0;

	/**
	 * True only after startPreview has succeeded and before anything stops it; the capture button
	 * does nothing unless it is set.
	 */
	boolean previewing = false;
	/**
	 * Set once configurePreview has chosen the preview and picture sizes, and startCameraPreview
	 * will not start until then. It is cleared before opening the gallery or ImagePreview, so the
	 * next surfaceChanged picks sizes again.
	 */
	private boolean sizesConfigured = false;
	Camera camera;

	private SurfaceView cameraPreview;

	private ImageView focusRectangle;

	private View.OnClickListener captureClickListener = null;

	// 1 and 2: focusing, 3: focused, 4: focus failed
	private int focusState = 0;

	private PointF focusPoint = new PointF();
	Size previewSize = null;
	Size pictureSize = null;

	Camera.PictureCallback rawPictureCallback = null;
	Camera.PictureCallback jpegPictureCallback = null;
	Camera.ShutterCallback shutterCallback = null;
	View.OnClickListener previewClickListener = null;

	/**
	 * Shown in count_of_images; raised after each save and lowered when ImagePreview returns
	 * RESULT_OK.
	 */
	int imageCount = 0;

	LinearLayout effectsDialog = null;

	/**
	 * Gates the thumbnail tap that opens ImagePreview; set by the JPEG callback and cleared when
	 * that screen returns RESULT_OK.
	 */
	boolean hasCapturedImage = false;

	AutoFocusListener autoFocusListener = new AutoFocusListener();

	/**
	 * True from SaveImageTask's onPreExecute until its onPostExecute, so the thumbnail cannot open
	 * ImagePreview while a save runs.
	 */
	boolean processing = false;


	/**
	 * Shared focus callback. When pendingCapture is set, it takes the picture once focus ends,
	 * whether or not focus succeeded. It then clears the flag, so a later tap-to-focus does not
	 * capture.
	 */
	class AutoFocusListener implements Camera.AutoFocusCallback {
		public void onAutoFocus(boolean success, Camera camera) {
			boolean capture = false;
			if (pendingCapture && AndroidCamera.this.camera != null) {
				capture = true;
			}

			if (capture) {
				if (AndroidCamera.this.camera != null) {
					AndroidCamera.this.camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
					pendingCapture = false;
				}
			}

			focusState = success ? 3 : 4;
			updateFocusIndicator();
		}

		boolean pendingCapture = false;
	}


	private void resetFocusState() {
		focusState = 0;
		updateFocusIndicator();
	}

	private void configurePreview(int width, int height) {
		if (camera != null && mySurfaceHolder.getSurface() != null) {
			try {
				// If the display cannot be attached, the camera is released and nulled, so
				// startCameraPreview and the click handlers then see no camera.
				camera.setPreviewDisplay(mySurfaceHolder);
			} catch (Throwable ex) {
				Log.e("llback", "Exception in setPreviewDisplay()", ex);
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
				camera.release();
				camera = null;
				return;
			}

			Camera.Parameters parameters = camera.getParameters();

			String flashMode = null;
			if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0) {
				SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
				// Defaults to off, and "on" is applied as torch mode so the light stays lit during
				// preview. Any other stored value leaves flashMode null, which the contains check
				// rejects, so no mode is set.
				String value = prefs.getString("flash", "off");

				ImageView im = findViewById(R.id.flash_option);

				if (value.equals("auto")) {
					im.setImageResource(R.drawable.flash_auto);
					flashMode = Camera.Parameters.FLASH_MODE_AUTO;
				} else if (value.equals("on")) {
					im.setImageResource(R.drawable.flash_on);
					flashMode = Camera.Parameters.FLASH_MODE_TORCH;
				} else if (value.equals("off")) {
					im.setImageResource(R.drawable.flash_off);
					flashMode = Camera.Parameters.FLASH_MODE_OFF;
				}
				if (parameters.getSupportedFlashModes().contains(flashMode)) {
					parameters.setFlashMode(flashMode);
					setCameraParameters(parameters);
				}

			} else {
				// The toptabs view is hidden when the camera reports no flash modes.
				View view = findViewById(R.id.toptabs);
				view.setVisibility(View.GONE);
			}




			// Sizes are chosen only once per configuration and only on API 8 and later; until this
			// runs, startCameraPreview will not start the preview.
			if (!sizesConfigured && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				previewSize = chooseSize(parameters.getSupportedPreviewSizes());
				pictureSize = chooseSize(parameters.getSupportedPictureSizes());

				if (previewSize != null) {
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				}

				if (pictureSize != null) {
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
				}

				setCameraParameters(parameters);
				sizesConfigured = true;
			}
		}
	}

	/**
	 * Scales so the shorter side becomes 1920 px and keeps the aspect ratio. For example, a
	 * 1080x1440 portrait image becomes 1920x2560 and a 4000x3000 landscape one becomes 2560x1920.
	 * Smaller images are enlarged.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		if (bitmap.getWidth() < bitmap.getHeight()) {
			return Bitmap.createScaledBitmap(bitmap, 1920, (int) (((double) 1920 / (double) bitmap.getWidth()) * (double) bitmap.getHeight()), true);
		} else {
			return Bitmap.createScaledBitmap(bitmap, (int) (((double) 1920 / (double) bitmap.getHeight()) * (double) bitmap.getWidth()), 1920, true);
		}
	}

	/**
	 * A rejected parameter set is logged and swallowed, so callers carry on with whatever settings
	 * the camera kept.
	 */
	private void setCameraParameters(Camera.Parameters parameters) {
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A RuntimeException from startPreview closes the screen with a toast; other exceptions are
	 * only logged.
	 */
	private void startCameraPreview() {
		try {
			if (sizesConfigured && camera != null) {
				camera.startPreview();
				previewing = true;
			}
		} catch (RuntimeException e) {
			Toast
					.makeText(
							getApplicationContext(),
							"Document scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..",
							Toast.LENGTH_SHORT).show();
			finish();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 0 falls to the final branch and shows the same focusing image as states 1 and 2.
	 */
	private void updateFocusIndicator() {
		if (focusRectangle == null) {
			return;
		}

		if (focusState == 1 || focusState == 2) {
			focusRectangle.setImageResource(R.drawable.focus_focusing);
		} else if (focusState == 3) {
			focusRectangle.setImageResource(R.drawable.focus_focused);
		} else if (focusState == 4) {
			focusRectangle.setImageResource(R.drawable.focus_focus_failed);
		} else {
			focusRectangle.setImageResource(R.drawable.focus_focusing);
		}
	}

	/**
	 * The first pass keeps only sizes whose width/height ratio is within 0.2 of the display's and
	 * picks the one whose height is nearest the display height. If none qualifies, a second pass
	 * ignores the ratio. For a 1920x1080 display, the ratio is 1.78: a 640x480 size (1.33) is
	 * skipped, and 1280x720 wins at distance 360. Ties keep the earlier size because the
	 * comparison is strict, and an empty list gives null.
	 */
	public Size chooseSize(List<Size> sizes) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;

		double ratio = ((double) displayWidth) / ((double) displayHeight);

		Size bestSize = null;
		double bestDistance = Double.MAX_VALUE;
		for (Size size : sizes) {
			double sizeRatio = ((double) size.width) / ((double) size.height);
			if (Math.abs(sizeRatio - ratio) > 0.2) {
				continue;
			}
			if (Math.abs(size.height - displayHeight) < bestDistance) {
				bestDistance = Math.abs(size.height - displayHeight);
				bestSize = size;
			}
		}

		if (bestSize != null) {
			return bestSize;
		}

		bestDistance = Double.MAX_VALUE;
		for (Size size : sizes) {
			if (Math.abs(size.height - displayHeight) < bestDistance) {
				bestDistance = Math.abs(size.height - displayHeight);
				bestSize = size;
			}
		}

		return bestSize;
	}

	/**
	 * Runs on SaveImageTask's background thread and calls savePage under Original and then Edited.
	 */
	public void saveImages() {
		ImageStore.instance.savePage("Original");
		ImageStore.instance.savePage("Edited");
	}

	/**
	 * Shows the focusing state, then autofocuses if FOCUS_MODE_AUTO is supported. Without that
	 * mode no callback will arrive, so a pending capture is taken at once. That branch casts the
	 * callback to AutoFocusListener and relies on it being that type.
	 */
	public void requestFocus(AutoFocusCallback autoFocusCallback) {
		if (camera == null) {
			return;
		}

		focusState = 1;
		updateFocusIndicator();

		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (Exception e) {
				e.printStackTrace();
				// Focus ends here as failed, so a pending capture is still taken.
				autoFocusCallback.onAutoFocus(false, camera);
			}
		} else {
			AutoFocusListener listener = ((AutoFocusListener) autoFocusCallback);
			if (listener.pendingCapture) {
				camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
				listener.pendingCapture = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 6 is the gallery pick started from ic_galary, and request 8 is ImagePreview.
		// Results other than RESULT_OK go straight to super.
		if (resultCode == RESULT_OK) {
			Bitmap bm = null;
			File imageFile;
			if (requestCode == 6) {
				if (data == null) {
					return;
				}
				Uri image = data.getData();
				try {
					InputStream in = getContentResolver().openInputStream(image);
					bm = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bm != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// The picked image is written to temp.png through ImageStore and decoded again
					// from that file before it is scaled.
					imageFile = ImageStore.instance.saveBitmap(bm, "temp.png");
					String imagePath = imageFile.getAbsolutePath();
					try {
						bm = BitmapFactory.decodeFile(imagePath);
						bm = scaleBitmap(bm);
						ImageStore.getInstance(getApplicationContext()).setBitmap(bm);
						ImageView imageView = findViewById(R.id.img_sh);
						imageView.setImageBitmap(bm);
						Toast.makeText(this, "Image added from gallary", Toast.LENGTH_SHORT).show();
						// Uses the same save path as a camera capture, so the counter rises and
						// the buttons stay locked until the save finishes.
						new SaveImageTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, "failed to read file.", Toast.LENGTH_LONG).show();
				}

			} else if (requestCode == 8 && resultCode == RESULT_OK) {
				// Reverses the increment made by SaveImageTask and clears the thumbnail; resetting
				// hasCapturedImage stops ImagePreview from reopening.
				imageCount--;
				ImageView imageView = findViewById(R.id.img_sh);
				imageView.setImageBitmap(null);
				TextView textView = findViewById(R.id.count_of_images);
				textView.setText(imageCount + "");
				hasCapturedImage = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the cancel button, so the camera is released and RESULT_OK is set the
		// same way.
		findViewById(R.id.cancel_camera).performClick();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cameraview);

		ImageView btnFlashToggle = findViewById(R.id.flash_option);
		// Cycles the saved flash choice: off and auto go to on, and on goes to off. On is applied
		// as torch, and the new value is committed at once so configurePreview restores it on the
		// next surfaceChanged.
		btnFlashToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (camera != null) {
					Camera.Parameters parameters = camera.getParameters();

					SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
					String value = prefs.getString("flash", "off");
					SharedPreferences.Editor editor = prefs.edit();

					if (value.equals("auto")) {
						((ImageView) view).setImageResource(R.drawable.flash_on);
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						setCameraParameters(parameters);
						editor.putString("flash", "on");
						editor.commit();
					} else if (value.equals("on")) {
						((ImageView) view).setImageResource(R.drawable.flash_off);
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						setCameraParameters(parameters);
						editor.putString("flash", "off");
						editor.commit();
					} else if (value.equals("off")) {
						((ImageView) view).setImageResource(R.drawable.flash_on);
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						setCameraParameters(parameters);
						editor.putString("flash", "on");
						editor.commit();
					}
				}
			}
		});

		effectsDialog = findViewById(R.id.effectsdialog);

		findViewById(R.id.cancel_camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				previewing = false;
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.img_sh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (hasCapturedImage && !processing) {
					Intent imagePreview = new Intent(AndroidCamera.this, ImagePreview.class);
					// Cleared so configurePreview picks sizes again on the next surfaceChanged.
					sizesConfigured = false;
					startActivityForResult(imagePreview, 8);
				}
			}
		});

		focusRectangle = findViewById(R.id.focus_rectangle);

		updateFocusIndicator();


		Configuration config = getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeCount++;
		}
		cameraPreview = (SurfaceView) findViewById(R.id.camerapreview);

		previewClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				requestFocus(autoFocusListener);
			}
		};

		cameraPreview.setOnClickListener(previewClickListener);

		mySurfaceHolder = cameraPreview.getHolder();
		mySurfaceHolder.addCallback(this);
		// Devices at API 10 or lower need push buffers for a camera preview surface.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		ImageView capture = findViewById(R.id.capture);
		capture.setAlpha(160);

		// The shutter and raw callbacks do nothing; only the JPEG callback handles the image.
		shutterCallback = new Camera.ShutterCallback() {
			public void onShutter() {
			}
		};

		rawPictureCallback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {

			}
		};


		// Called after takePicture. Landscape frames are rotated to portrait, scaled, handed to
		// ImageStore and then saved in the background.
		jpegPictureCallback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				try {

					// The capture tap switched an "on" setting to FLASH_MODE_ON for the shot, so
					// torch mode is set back here for the live preview.
					SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
					String value = prefs.getString("flash", "off");
					if (value.equals("on")) {
						Camera.Parameters parameters = AndroidCamera.this.camera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

						setCameraParameters(parameters);
					}




					Bitmap loadedImage = BitmapFactory.decodeByteArray(data, 0, data.length);

					ImageView iv = findViewById(R.id.img_sh);
					iv.setImageBitmap(loadedImage);

					Matrix rotateMatrix = new Matrix();
					rotateMatrix.postRotate(90);

					Bitmap rotatedBitmap = loadedImage;

					// Frames wider than they are tall are rotated 90 degrees clockwise to
					// portrait; portrait frames pass through unchanged.
					if (loadedImage.getWidth() > loadedImage.getHeight()) {
						rotatedBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(),
								rotateMatrix, true);
					}

					rotatedBitmap = scaleBitmap(rotatedBitmap);

					ImageStore.getInstance(getApplicationContext()).setBitmap(rotatedBitmap);

					hasCapturedImage = true;

					new SaveImageTask().execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		captureClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignored unless the preview is running. Both tap listeners are removed first, so
				// no second focus or capture can start before SaveImageTask restores them.
				if (previewing) {
					if (cameraPreview != null) {
						cameraPreview.setOnClickListener(null);
					}

					SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
					String value = prefs.getString("flash", "off");
					if (value.equals("on")) {
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

						setCameraParameters(parameters);
					}
					

					findViewById(R.id.capture).setOnClickListener(null);
					// The flag must be set before requestFocus, which either takes the picture
					// itself or leaves it to AutoFocusListener.
					autoFocusListener.pendingCapture = true;
					requestFocus(autoFocusListener);
				}
			}
		};

		findViewById(R.id.capture).setOnClickListener(captureClickListener);


		findViewById(R.id.ic_galary).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				sizesConfigured = false;
				startActivityForResult(intent, 6);
			}
		});
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the preview as stopped, then reapplies settings and restarts it. Both steps do nothing
	 * when surfaceCreated failed to open a camera.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		previewing = false;
		configurePreview(width, height);
		startCameraPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {

			// Opens the first back-facing camera; a RuntimeException, such as when the camera is
			// busy, closes the screen with a toast.
			camera = Camera.open();

		} catch (RuntimeException e) {
			Toast
					.makeText(
							getApplicationContext(),
							"Documenet scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..",
							Toast.LENGTH_SHORT).show();
			finish();
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The guard skips the release when the cancel button has already released and nulled the
		// camera.
		if (camera != null) {
			camera.stopPreview();
			resetFocusState();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	/**
	 * Runs saveImages off the UI thread. Its pre and post steps run on the UI thread around it,
	 * locking and then unlocking the capture controls.
	 */
	public class SaveImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			saveImages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// takePicture leaves the preview stopped, so it is restarted here before capture is
			// allowed again.
			if(camera != null){
				previewing = false;
				camera.stopPreview();
				camera.startPreview();
				previewing = true;
			}
			
			effectsDialog.setVisibility(View.GONE);
			focusRectangle.setVisibility(View.VISIBLE);
			imageCount += 1;
			((TextView) findViewById(R.id.count_of_images)).setText(imageCount + "");
			
			findViewById(R.id.capture).setEnabled(true);
			findViewById(R.id.ic_galary).setEnabled(true);
			findViewById(R.id.cancel_camera).setEnabled(true);

			if(cameraPreview != null) {
				cameraPreview.setOnClickListener(previewClickListener);
			}
			findViewById(R.id.capture).setOnClickListener(captureClickListener);
			processing = false;

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			processing = true;

			effectsDialog.setVisibility(View.VISIBLE);
			focusRectangle.setVisibility(View.GONE);

			findViewById(R.id.capture).setEnabled(false);
			findViewById(R.id.cancel_camera).setEnabled(false);
			findViewById(R.id.ic_galary).setEnabled(false);

			if (cameraPreview != null) {
				cameraPreview.setOnClickListener(null);
			}
			super.onPreExecute();
		}

	}

}
