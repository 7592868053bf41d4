/*
 * Loads images into ImageViews through Glide, writes a downscaled JPEG copy of an image file, and
 * turns content Uris into file paths. compressImage decodes through decodeSampledBitmap, whose
 * sample factor comes from calculateInSampleSize, and then writes the bitmap to the new path.
 * getPathFromUri picks a strategy from the Uri's text, authority and scheme. It uses getDataColumn
 * for every media-store lookup and returns "" or null when no path can be found.
 */
package com.quatetia.sdk.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.quatetia.sdk.core.ActivityHolder;

public class ImageUtil {

	/**
	 * load an image (path or url, resource id, Uri or File) into an ImageView via Glide
	 */
	public static void loadImage(Object image, ImageView view) {

		if (image instanceof String || image instanceof Integer || image instanceof Uri
				|| image instanceof File) {
			// Glide is bound to the holder's activity rather than to the view, so the load follows
			// that activity's lifecycle.
			Glide.with(ActivityHolder.getActivity()).load(image).into(view);
		} else {
			throw new IllegalArgumentException("The type of image is not supported yet: "
					+ image.getClass().getSimpleName());
		}
	}

	/**
	 * compress image as JPEG (quality from 0-100) and return the new image path
	 */
	public static String compressImage(String imagePath, String newImagePath, int quality) {
		Bitmap bitmap = decodeSampledBitmap(imagePath);
		OutputStream stream = null;
		String compressedImagePath = null;
		try {
			compressedImagePath = newImagePath;
			File file = new File(compressedImagePath);
			// A missing target gets its parent directories created; an existing file is deleted
			// first so the stream writes a fresh file.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
			} else {
				file.delete();
			}
			stream = new FileOutputStream(compressedImagePath);

			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (stream != null) stream.close();
			} catch (Exception ignored) {
			}
		}
		// The target path is returned even when decoding or writing failed, so the return value
		// alone doesn't show whether a file was written.
		return new File(compressedImagePath).getPath();
	}

	private static Bitmap decodeSampledBitmap(String pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = calculateInSampleSize(options);
		options.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(pathName, options);

		return bmp;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		int reqHeight = 400;
		int reqWidth = 240;

		// Example: height 1000 and width 480 give heightRatio round(2.5)=3 and widthRatio 2, so
		// every second pixel is kept. A ratio can round to 0, as with width 100 (round(0.42)), and
		// BitmapFactory treats values of 1 or less as 1.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to the required 400 and 240 pixels
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);

			// Use the smaller ratio as inSampleSize value
			inSampleSize = Math.min(heightRatio, widthRatio);
		}

		return inSampleSize;
	}

	public static String getPathFromUri(Context c, Uri contentUri) {
		ContentResolver resolver = c.getContentResolver();
		Cursor cursor = resolver.query(contentUri, null, null, null, null);
		// Only whether the query answers matters; the branches below make their own queries.
		if (cursor != null) cursor.close();
		// A null cursor means the resolver can't answer for this Uri, so its raw path is returned
		// unchanged.
		if (cursor == null) {
			return contentUri.getPath();
		} else if (contentUri.toString()
				.contains("content://com.android.providers.media.documents/document/image")) {
			// The id is whatever follows the last colon of the decoded Uri;
			// "…/document/image%3A42" decodes to "…image:42" and gives "42".
			String decodedUri = Uri.decode(contentUri.toString());
			String imageId = decodedUri.substring(decodedUri.lastIndexOf(":") + 1);
			// No such row gives a null path, and the cursor is closed either way.
			String imagePath = getDataColumn(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					" _id = ?", new String[] { imageId });
			return imagePath;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(c, contentUri)) {

			String documentId = DocumentsContract.getDocumentId(contentUri);
			if ("com.android.providers.media.documents".equals(contentUri.getAuthority())) {
				// Media document ids have the form "type:id", and the part after the colon is the
				// row id in the external images table.
				String id = documentId.split(":")[1];
				String sel = MediaStore.Images.Media._ID + "=?";
				return getDataColumn(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sel,
						new String[] { id });
			} else if ("com.android.providers.downloads.documents".equals(contentUri
					.getAuthority())) {
				// Newer systems give "raw:<path>" or "msf:<id>" instead of a number.
				if (documentId.startsWith("raw:")) {
					// Strips the four-character "raw:" prefix, leaving a plain file path.
					return documentId.substring(4);
				} else if (!TextUtils.isDigitsOnly(documentId)) {
					return "";
				}
				// A numeric id is appended to the public downloads Uri, and that row's data column
				// is read.
				Uri downloadsUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
				return getDataColumn(c, downloadsUri, null, null);
			}
			return "";

		} else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
			String authority = contentUri.getAuthority();

			// "media" Uris are queried directly; the file-provider authority is mapped onto the
			// Pictures folder of external storage using the Uri's last segment.
			if (authority.equals("media")) {
				return getDataColumn(c, contentUri, null, null);
			} else if (authority.equals("com.pcb.mall.fileprovider")) {
				return Environment.getExternalStorageDirectory() + "/Pictures/"
						+ contentUri.getLastPathSegment();
			}
		}
		return "";
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

		String path = null;

		// Returns the data column of the first matching row, or null when the query gives no
		// cursor or no rows; the cursor is closed in both cases.
		Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				path = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return path;
	}
}
