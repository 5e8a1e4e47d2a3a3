/*
 * Static, process-wide bitmap cache keyed by image address. preDownloadImages loads the saved
 * cache on a background thread, then BatchImageDownloader fetches each uncached address and saves
 * the cache again; downloadImage(address, view) serves a cached bitmap at once or fetches it with
 * ImageDownloader. Downloaded or loaded bitmaps wider than MAX_IMAGE_SIZE are scaled to fit a
 * square of that size.
 */
package se.dalnetro.mymmxtc.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.dalnetro.mymmxtc.R;

public class ImageList {
	
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * Edge in pixels of the square that bitmaps are scaled into; only width is compared against
	 * it.
	 */
	private static int MAX_IMAGE_SIZE = 128;
	
	public static void save() {
		
		AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				ArrayList<ImageItem> items = new ArrayList<ImageItem>();
				ArraySerializer<ImageItem> serializer = new ArraySerializer<ImageItem>();
				// Each cached bitmap becomes one ImageItem, so the whole cache is rewritten under
				// one key.
				Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
				while (it.hasNext()) {
					ImageItem item = new ImageItem();
					Map.Entry<String, Bitmap> entry = it.next();
					item.setName(entry.getKey());
					item.setImage(entry.getValue());
					items.add(item);
				}
				
				serializer.save("myMMXtcImageList", items);

				return true;
			}
		};
		
		saveTask.execute();
	}
	
	private static void load() {
		ArraySerializer<ImageItem> serializer = new ArraySerializer<ImageItem>();
		List<ImageItem> items = serializer.load("myMMXtcImageList");
		
		for (ImageItem item : items) {
			Bitmap bitmap = item.getImage();
			if (bitmap != null) {
				// Loaded entries are scaled like downloads and overwrite any cached entry with the
				// same name.
				if (bitmap.getWidth() > MAX_IMAGE_SIZE) {
					bitmap = rescale(bitmap);
				}
				
				cache.put(item.getName(), bitmap);
			}
		}
		
	}
	
	public static void preDownloadImages(List<String> addresses) {
		Log.d("myMMXtc", "Start pre downloading "+addresses.size()+" images");
		
		final List<String> addressList = addresses;
		
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				load();
				
				// Created after load() returns, so addresses already saved are not downloaded
				// again.
				new BatchImageDownloader(addressList).execute();
				
				return true;
			}
		}.execute();
		
		
	}
	
	public static Bitmap getImage(String imageName) {
		if (imageName == null) return null;
		// Cache lookup only; nothing is downloaded here.
		return cache.get(imageName);
	}
	
	public static void downloadImage(String imageAddress, ImageView imageView) {
		
		if (cache.containsKey(imageAddress)) {
			if (imageView != null) imageView.setImageBitmap(cache.get(imageAddress));
		} else {
			// The view is updated later in onPostExecute; a null view just fills the cache.
			new ImageDownloader(imageAddress, imageView).execute();
		}
	}
	
	static class BatchImageDownloader extends AsyncTask<String, String, Boolean> {

		private List<String> addressList;
		
		public BatchImageDownloader(List<String> addresses) {
			addressList = addresses;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean save = false;
			
			for (String address : addressList) {
				if (!cache.containsKey(address)) {
					try {
						downloadImage(address);
					} catch (Exception ex) {
						Log.w("myMMXtc", "Failed to download image with address'"+address+"' "+ex.getMessage());
					}
					// Set even when the download failed, so any missing address triggers a save;
					// failed addresses stay uncached and are tried again in the next batch.
					save = true;
				}
			}
			
			if (save) save();
			
			return true;
		}
		
	}
	
	public static class ImageDownloader extends AsyncTask<String, String, Bitmap> {
				
		private ImageView view;
		private String address;
		
		public ImageDownloader(String address, ImageView view) {
			this.address = address;
			this.view = view;			
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			try {
				return downloadImage(address);
			} catch (Exception ex) {
				Log.d("myMMXtc", "Error downloading image: "+address+": "+ex.getMessage());
			}
			
			return null;
			
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a failed download shows the default contact image.
			if (result != null) {
				if (view != null) view.setImageBitmap(result);
			} else {
				if (view != null) view.setImageResource(R.drawable.contact_default);
			}
		}
		
	}

	private static Bitmap rescale(Bitmap bitmap) {
		
		Matrix matrix = new Matrix();
		RectF dest = new RectF(0, 0, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
		RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// CENTER keeps the aspect ratio: a 256 by 128 bitmap scales by min(128/256, 128/128) = 0.5
		// to 128 by 64.
		matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
		
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		return bitmap;
	}
	
	public static Bitmap downloadImage(String address) throws Exception {
		
		URL url = new URL(address);
		
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setDoInput(true);
		con.connect();
				
		Bitmap bitmap = BitmapFactory.decodeStream(con.getInputStream());

		if (bitmap.getWidth() > MAX_IMAGE_SIZE) {
			bitmap = rescale(bitmap);
		}
		
		con.disconnect();
		
		// An address already cached keeps its old bitmap, though the fresh one is still returned.
		if (!cache.containsKey(address)) {
			cache.put(address, bitmap);
		}
		
		return bitmap;
	}
	
}
