/*
 * Lets the user choose a new avatar from the camera or the gallery, shows it as a 320 by 320
 * square preview, offers a crop step and returns the preview file's path to the caller. Camera,
 * gallery and crop results come back through onActivityResult, which routes them by request code.
 * The camera and gallery handlers decode a downsampled bitmap rotated to match its EXIF tag, cut
 * it to a centred square and write it as JPEG to one fixed preview file. Cropping first copies the
 * full source image back over that file, then shows and saves whatever the crop screen returns.
 * The steps share the source path, the preview path, the rotation angle and the newAvatar flag,
 * and only the source path is kept when the activity is recreated.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.basic.FileUtils;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelectImageSourceActivity extends VeldevexSlidingActivity
{
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Request codes that tell the three results apart in onActivityResult, so each must be
	 * distinct.
	 */
	private static final int REQUEST_CODE_USE_CAMERA		= 0;
	private static final int REQUEST_CODE_USE_GALLERY		= 1;
	private static final int REQUEST_CODE_CROP_IMAGE		= 2;

	private Button cameraButton;
	private Button galleryButton;
	private Button cropButton;
	private ImageButton doneButton;
	private ImageView avatarPreviewImageView;
	/**
	 * Full-size image behind the preview: either the camera's output file or the path of the
	 * gallery image.
	 */
	private String mSourceImagePath;
	/**
	 * Fixed file that holds the current preview and whose path is handed back on done.
	 */
	private String mPreviewImagePath;
	/**
	 * Rotation in degrees (0, 90, 180 or 270) taken from the EXIF tag of the last decoded file;
	 * the crop step receives it.
	 */
	private Integer mSourceAngle = 0;
	/**
	 * Set once a preview has been produced; it gates the done result and keeps onResume from
	 * showing the stored avatar again.
	 */
	private Boolean newAvatar = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_select_image_source);

		// The system may recreate this screen while the camera app is in front; the camera's
		// file path is needed when its result comes back.
		if(savedInstanceState != null)
		{
			mSourceImagePath = savedInstanceState.getString("mSourceImagePath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved here so that onCreate can restore it.
		outState.putString("mSourceImagePath", mSourceImagePath);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so views are looked up and listeners attached again each time;
		// setupUI must come first because the binding uses the fields it fills.
		this.setupUI();
		this.setupViewBinding();

		this.setHeading(R.string.title_activity_select_image_source);
		
		if(	!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
			!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			// Hide the camera select button if no camera is present.
			cameraButton.setVisibility(View.GONE);
		}
		
		// The name is fixed, so each new preview overwrites the last one.
		mPreviewImagePath = VeldevexApplication.getContext().getFileRoot() + "AvatarPreview.jpg";
		
		/* Until a new avatar has been picked, show the current one. */
		if(!newAvatar)
		{
			VeldevexApplication context = VeldevexApplication.getContext();

			// The avatar file name comes from the logged-in user's id; if no file can be decoded,
			// the result is null and the image view keeps its layout image.
			Bitmap avatarBitmap = BitmapFactory.decodeFile(context.getFileRoot() + context.getAvatarFilename(SessionManager.getInstance().getUserId()));
			
			if(avatarBitmap != null)
			{
				avatarPreviewImageView.setImageBitmap(avatarBitmap);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, so cancelling the camera, the gallery or the crop leaves the
		// preview as it was.
		if(requestCode == REQUEST_CODE_USE_CAMERA && resultCode == RESULT_OK)
		{
			this.displayCameraPreview();
		}

		if(requestCode == REQUEST_CODE_USE_GALLERY && resultCode == RESULT_OK)
		{
			this.displayGalleryPreview(data);
		}

		if(requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == RESULT_OK)
		{
			this.displayCroppedImage(data);
		}
	}

	private void setupUI()
	{
		cameraButton = (Button)findViewById(R.id.select_camera_button);
		galleryButton = (Button)findViewById(R.id.select_gallery_button);
		cropButton = (Button)findViewById(R.id.crop_image_button);
		doneButton = (ImageButton)findViewById(R.id.done_button);

		avatarPreviewImageView = (ImageView)findViewById(R.id.avatar_preview_imageview);
	}

	private void setupViewBinding()
	{
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SelectImageSourceActivity.this.handleCameraButtonClicked();
			}
		});

		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SelectImageSourceActivity.this.handleGalleryButtonClicked();
			}
		});
		
		cropButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SelectImageSourceActivity.this.handleCropButtonClicked();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SelectImageSourceActivity.this.handleDoneButtonClicked();
			}
		});

		this.configureHeaderLeftButtonBack();
		this.configureHeaderRightButton(null);
	}

	private void handleCameraButtonClicked()
	{
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// resolveActivity returns null when no app can take a picture, and then nothing happens.
		if (cameraIntent.resolveActivity(getPackageManager()) != null)
		{
			File photoFile = null;

			try
			{
				photoFile = createCameraFile();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Could not create the camera file", e);
			}

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // EXTRA_OUTPUT makes the camera write the full image into this file; its path is
                // already in mSourceImagePath, so the result handler reads it from there.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

		        startActivityForResult(cameraIntent, REQUEST_CODE_USE_CAMERA);
            }
		}
	}

	private void handleGalleryButtonClicked()
	{
		// The gallery answers with a content URI, which displayGalleryPreview resolves to a file
		// path.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		this.startActivityForResult(galleryIntent, REQUEST_CODE_USE_GALLERY);
	}

	private File createCameraFile() throws IOException
    {
		// Create an image file name
		Boolean	staticFilename = false;
		File		image;
		
		if(staticFilename)
		{
			String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/CameraTemp.jpg";
			
			image = new File(filename);
			
			mSourceImagePath = image.getAbsolutePath();
		}
		else
		{		
			// createTempFile adds a unique number after this prefix and creates the empty file in
			// the public Pictures folder, so repeated shots do not collide.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "Veldevex_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
			
			mSourceImagePath = image.getAbsolutePath();
		}

		return image;
    }
	
	/**
	 * Crops from the full source rather than the 320 square: the source is first copied over the
	 * preview file, and the crop screen then gets that path, a 1:1 aspect, a 320 by 320 output and
	 * the EXIF angle, because the file's pixels are stored unrotated.
	 */
	private void handleCropButtonClicked()
	{
		/*
		 *  RESET this file first, cause the path
		 *  will be used in onActivityResult to
		 *  show the cropped images at this path.
		 */
		this.revertCurrentFile();
		
		Intent cropIntent = new Intent(this, CropImage.class);

		String filePath = mPreviewImagePath;
		
		cropIntent.putExtra(CropImage.IMAGE_PATH, filePath);
		cropIntent.putExtra(CropImage.SCALE, true);

		cropIntent.putExtra(CropImage.ASPECT_X, 1);
		cropIntent.putExtra(CropImage.ASPECT_Y, 1);

		cropIntent.putExtra(CropImage.OUTPUT_X, 320);
		cropIntent.putExtra(CropImage.OUTPUT_Y, 320);
		
		cropIntent.putExtra("orientation_in_degrees", mSourceAngle);
		cropIntent.putExtra("return-data", true);
		
		startActivityForResult(cropIntent, REQUEST_CODE_CROP_IMAGE);
	}

	private void displayGalleryPreview(Intent pickImageIntent)
	{
		/*
		 * Resolve the file path of the image picked
		 * from the gallery and show it as preview.
		 */
		
		if(pickImageIntent != null)
		{
			Uri selectedImage = pickImageIntent.getData();
			
			if(selectedImage != null)
			{
				// The DATA column holds the file system path of a media store entry.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
		
				// Get the cursor
				Cursor cursor = this.getContentResolver().query(
						selectedImage,				filePathColumn,
						null,								null,
						null);
		
				if(cursor != null)
				{
					// Move to first row
					cursor.moveToFirst();
		
					int	columnIndex	= cursor.getColumnIndex(filePathColumn[0]);
					// The value is read before the cursor is closed; once closed, the cursor's
					// data can no longer be read.
					String	imgDecodableString = cursor.getString(columnIndex);
					
					cursor.close();
					
					if(imgDecodableString != null)
					{
						/*
						 * Overwrite our source image path with
						 * the path to the image selected from gallery.
						 */
						
						mSourceImagePath = imgDecodableString;
						
						// The gallery file also becomes the source that a later crop copies back
						// over the preview.
						this.createPreview(new File(mSourceImagePath));
					}
				}
			}
		}
	}

	private void displayCameraPreview()
	{
		// The camera wrote to mSourceImagePath through EXTRA_OUTPUT, so the intent's data is not
		// needed.
		this.createPreview(new File(mSourceImagePath));
	}

	private void displayCroppedImage(Intent croppedIntent)
	{
		// The crop result carries either a file path, which is decoded and shown, or a bitmap in
		// the "data" extra, which is also saved to the preview file so that done returns it.
		String filePath = croppedIntent.getStringExtra(CropImage.IMAGE_PATH);
		
		if(filePath == null)
		{
			Bitmap croppedImage = (Bitmap)croppedIntent.getExtras().get("data");
			
			if(croppedImage != null)
			{
				this.saveBitmap(croppedImage);
				avatarPreviewImageView.setImageBitmap(croppedImage);
			}
		}
		else
		{
			Bitmap croppedImage = BitmapFactory.decodeFile(filePath);
			
			avatarPreviewImageView.setImageBitmap(croppedImage);
		}
	}

	private void createPreview(File sourceFile)
	{
		/*
		 * Decode the image file into a Bitmap
		 */

		Bitmap bitmap = decodeFile(sourceFile);
		
		// extractThumbnail scales the shorter side to 320 and crops the centre: a 640 by 960
		// bitmap becomes 320 by 480 and then 320 by 320. The recycle option frees the decoded
		// input.
		if(bitmap != null)
		{
			/*
			 * Restrict the selected image to the
			 * absolute minimum size of the avatar file.
			 * Ensure a quadratic image here.
			 */
			
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 320, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	
			avatarPreviewImageView.setImageBitmap(bitmap);
	
			cropButton.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
	
			newAvatar = true;
	
			// The saved file, not the image view, is what the done button returns.
			this.saveBitmap(bitmap);
		}
	}
	
	private void saveBitmap(Bitmap bitmap)
	{
		FileOutputStream out = null;
		
		try
		{
	     out = new FileOutputStream(mPreviewImagePath);
	     // The file at the preview path is overwritten with JPEG at quality 90.
	     bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		finally 
		{
	       try
	       {
	           out.close();
	       } 
	       catch(Throwable ignore) {}
	    }		
	}
	
	/**
	 * Copies the file to the preview path, then scales it to 640 pixels wide with the same aspect
	 * ratio: 1280 by 960 gives a ratio of 1.333 and a height of 480.
	 */
	private void displayAvatar(File sourceFile)
	{
		if(sourceFile.exists())
		{
			// Copy this file to preview target path:
			File targetFile = new File(mPreviewImagePath);
			
			try
			{
				FileUtils.copyFile(sourceFile, targetFile);
			}
			catch(Exception e) { return; }
			
			Bitmap bitmap = decodeFile(targetFile);
			
			if(bitmap != null)
			{
				/*
				 * Scale the bitmap to a width of 640 pixels, keeping its aspect ratio.
				 */
				Float aspectRatio = bitmap.getWidth() / (float)bitmap.getHeight();
				
				int newWidth = 640;
				int newHeight = (int)(640f / aspectRatio);
				
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				
				avatarPreviewImageView.setImageBitmap(bitmap);
		
				cropButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.VISIBLE);
		
				newAvatar = true;
			}
		}
	}
	
	//decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f)
	{
	    try
	    {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // With this flag set, decoding only fills outWidth and outHeight and allocates no
	        // pixels.
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(f.getPath(),o);
	        
	        //The new size we want to scale to
	        final int REQUIRED_SIZE = 640;
	        
	        //Find the scale value.
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        int scale = 1;
	        
	        // Halves the size while both halves stay at least 640. For 3264 by 2448 the first
	        // halving gives 1632 by 1224 and scale 2; the next would give 612 in height, which is
	        // below 640, so the loop stops at scale 2. For a file that is not an image the bounds
	        // are -1, so the loop stops at once with scale 1.
	        while(true) 
	        {
	            if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)
	            {
	            	break;
	            }
	            
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }
	        
	        // Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        
	        Bitmap resultBitmap = BitmapFactory.decodeFile(f.getPath(), o2);
	        
	        // A file that is not an image decodes to null.
	        if(resultBitmap == null)
	        {
	        	return null;
	        }
	        
	        // Rotate this bitmap
	        ExifInterface exif = new ExifInterface(f.getPath());
	        
	        // If there is no orientation tag, the default ORIENTATION_NORMAL applies, which leaves
	        // the angle at 0.
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        
	        // The field is set as a side effect, so the crop step later uses the angle of the last
	        // decoded file.
	        if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
	        {
	        	mSourceAngle = 90;
	        }
	        else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
	        {
	        	mSourceAngle = 180;
	        }
	        else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
	        {
	        	mSourceAngle = 270;
	        }
	        else
	        {
	        	mSourceAngle = 0;
	        }
	        
            Log.i(TAG, "Orientation: "+String.valueOf(orientation));
            
            Matrix mat = new Matrix();
            
            mat.postRotate(mSourceAngle);
            
            // The matrix rotates the pixels upright; an angle of 0 leaves them unchanged.
            return Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), mat, true);
	    }
	    catch(FileNotFoundException e) { }
	    catch(IOException e) { }
	    
	    return null;
	}
	
	private void revertCurrentFile()
	{
		// Copy failures are ignored, so the preview then keeps its current contents.
		File source = new File(mSourceImagePath);
		File target = new File(mPreviewImagePath);
		
		try
		{
			FileUtils.copyFile(source, target);
		}
		catch(Exception e) { }
	}

	private void handleDoneButtonClicked()
	{
		/*
		 * The current image is now only available on
		 * its given preview-uri. Send this back to
		 * the calling activity, so that it can handle
		 * it accordingly:
		 */
		if(newAvatar)
		{
			Intent intent = new Intent();
		
			// Only the preview file's path goes back to the caller, under this key; the caller
			// reads the image from that file.
			intent.putExtra("INTENT_PARAM_AVATAR_FILE", mPreviewImagePath);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
