/*
 * Installs camera filters shipped in another app's assets for the service that creates this class.
 * installFilters drives everything: it inserts a package row, then for each entry in the asset
 * library directory storeFilters copies the file (plus a same-named copy from the 64-bit directory
 * when that directory has entries), checks its SHA256withRSA signature and inserts a filter row.
 * storeTextures, storeIcons and storeTitles then add rows keyed by that filter id. mContext is the
 * filter package's own context and is the source of all assets and resources. If no filter
 * completes every step, the package row is removed; otherwise a change broadcast follows and the
 * service is stopped.
 */
package com.samsung.android.app.filterinstaller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.secimaging.SecImaging;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

public class FilterInstaller {

	/**
	 * Upper bound in pixels for the longer side of a stored icon; getBestDimension scales down to
	 * it but never up.
	 */
	private static final int ICON_SIZE = 256;
	final String mPackageName;
	final FilterPackageService mServiceContext;
	final PackageManager mPackageManager;
	/**
	 * Stays null when the package cannot be found, and installFilters then does nothing at all.
	 */
	Context mContext;
	/**
	 * Directory prefix for icons rendered through SecImaging when the floating feature value is
	 * "2".
	 */
	public static final String EXT_RES_PATH = FilterPackageService.DRAWABLE_DIR + "/";
	private static final String LIB_EXT = ".so";
	private static final String TEX_EXT = ".png";
	private static final String TEX_PREFIX = "tex_";
	private static final String TAG = "FilterInstaller";
	private static final String SIG_EXT = ".sig";
	private static final FloatingFeature mFloatingFeature = FloatingFeature.getInstance();
	/**
	 * Created, used and released inside a single storeIcons call, then reset to null.
	 */
	private static SecImaging mSecImaging = null;

	/**
	 * The context is created with flags 0. A missing package is only logged, which leaves mContext
	 * null.
	 */
	public FilterInstaller(FilterPackageService serviceContext, String packageName) {
		mPackageName = packageName;
		mServiceContext = serviceContext;
		mPackageManager = mServiceContext.getPackageManager();
		try {
			mContext = mServiceContext.createPackageContext(mPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Can not create context of package [" + mPackageName + "]");
			e.printStackTrace();
		}
	}

	/**
	 * A filter is counted only if its row was inserted and both its icon and title were stored.
	 * When the icon or title step fails, that method has already deleted the filter row. A
	 * SecurityException or IOException is only printed, so the broadcast and stopFilterInstaller
	 * are then skipped.
	 */
	public void installFilters() {
		try {
			Log.e(TAG,"installFilters");
			if (mServiceContext != null && mContext != null) {
				Resources res = mContext.getResources();
				AssetManager am = res.getAssets();

				String[] filters = am.list(FilterPackageService.APK_ASSET_LIB_DIR);
				// Returns before any directory or package row is created when the package ships no
				// filter assets.
				if (filters.length == 0) { 
					mServiceContext.stopFilterInstaller();
					return;
				}

				String[] textures;
				long filterId;
				int cnt = 0;

				textures = am.list(FilterPackageService.APK_ASSET_TEXTURE_DIR);

				createDownloadFilterDirectory();

				// The package row goes in before any filter, so the cnt check below can remove it
				// again if every filter fails.
				storePackage(mPackageName);

				for (String filter : filters) {
					String fileTitle = filter;
					// Strips the extension, for example "mono.so" becomes "mono". That title then
					// forms resource names such as "mono_title" and the texture prefix "tex_mono".
					if (filter.endsWith(".so")) {
						fileTitle = filter.substring(0, filter.lastIndexOf(".so"));
					}
					// Entries that do not end in ".so" are still copied by storeFilters, which is
					// how a ".sig" asset reaches the directory the signature check reads. They
					// return -1 and are skipped silently; only ".so" failures are logged.
					if ((filterId = storeFilters(am, res, filter, fileTitle)) == -1) {
						if(filter.endsWith(".so")) {
							Log.e(TAG,"storeFilters fail");
						}
						continue;
					}

					if (textures.length > 0) {
						storeTextures(am, filterId, fileTitle, textures);
					}

					if (storeIcons(res, filterId, fileTitle) == false) {
						Log.e(TAG,"storeIcons fail");
						continue;
					}

					if (storeTitles(res, filterId, fileTitle) == false) {
						Log.e(TAG,"storeTitles fail");
						continue;
					}

					cnt++;
				}

				// The broadcast below is sent whether or not the package row was removed.
				if (cnt <= 0) {
					removePackage(mPackageName);
				}
				mServiceContext.sendBroadcast(new Intent(FilterPackageService.ACTION_FILTER_CHANGED));
				mServiceContext.stopFilterInstaller();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches textures by prefix, so for title "mono" both "tex_mono.png" and "tex_mono_2.png" are
	 * stored. Each match is copied without the executable bit under the name "package.texture". A
	 * failed copy skips only that texture's row, and the stream is closed either way.
	 */
	private void storeTextures(AssetManager am, long filterId, String filename, String textures[]) throws IOException {
		String prefix = TEX_PREFIX + filename;
		for (String tex : textures) {
			if (FilterPackageService.VERBOSE_LOGGING) Log.v(TAG, "tex:" + tex + ", prefix:" + prefix);
			if (tex.startsWith(prefix)) {
				InputStream in = am.open(FilterPackageService.APK_ASSET_TEXTURE_DIR + "/" + tex);

				String newTextureName = getFilterName(tex, mPackageName);

				String pathTexture = null;
				try {
					pathTexture = copyFileFromAssets(in, FilterPackageService.TEXTURE_DIR, newTextureName, false);
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					in.close();
				}
				if (pathTexture == null) {
					continue;
				}

				ContentResolver cr = mServiceContext.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("package_name", mPackageName);
				values.put("filename", pathTexture);
				values.put("filter_id", filterId);
				cr.insert(FilterPackageService.textureUri, values);
			}
		}
	}

	/**
	 * Returns the new filter row id, or -1 when the entry is not a ".so", its signature check
	 * returns false, a title, vendor or version string is missing, or the insert fails.
	 */
	private long storeFilters(AssetManager am, Resources res, String filename, String fileTitle) throws IOException {
		InputStream in = null;
		String pathFilter;
		String newFilename;
		boolean hasLib64 = false;
		// When the 64-bit directory lists any entry, every filter name is also opened there under
		// the same file name.
		String[] filters64 = am.list(FilterPackageService.APK_ASSET_LIB64_DIR);
		if (filters64.length > 0) {
			hasLib64 = true;
		}

		try {
			in = am.open(FilterPackageService.APK_ASSET_LIB_DIR + "/" + filename);
			Log.e(TAG,"in = so/" + filename +", " + in);
			newFilename = getFilterName(filename, mPackageName);

			pathFilter = copyFileFromAssets(in, FilterPackageService.FILTER_DIR, newFilename, true);
			Log.e(TAG,"newFilename = " + newFilename + ", pathFilter = " + pathFilter);

			// Check the signature of .so file
			if (filename.endsWith(".so")) {
				try {
					Log.e(TAG,"checkSignature fileName = " + filename);
					if (!checkSoSignature(newFilename)) {
						Log.e(TAG,"check false");
						return -1;
					}
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeySpecException e) {
					e.printStackTrace();
				} catch (SignatureException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// in is reused for the 64-bit stream, so it is closed and cleared here first.
			if (in != null) {
				in.close();
				in = null;
			}
		}

		// The 64-bit copy goes into FILTER_64_DIR under the same newFilename and gets its own
		// signature check against that directory.
		if (hasLib64) {
			try {
				in = am.open(FilterPackageService.APK_ASSET_LIB64_DIR + "/" + filename);
				Log.e(TAG,"in = so_arm64/" + filename +", " + in);
				pathFilter = copyFileFromAssets(in, FilterPackageService.FILTER_64_DIR, newFilename, true);
				Log.e(TAG,"newFilename = " + newFilename + ", pathFilter = " + pathFilter);
				// Check the signature of .so file
				if (filename.endsWith(".so")) {
					try {
						Log.e(TAG,"checkSignature fileName = " + filename);
						if (!checkSoSignature(FilterPackageService.FILTER_64_DIR, newFilename)) {
							Log.e(TAG,"check false");
							return -1;
						}
					} catch (InvalidKeyException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (InvalidKeySpecException e) {
						e.printStackTrace();
					} catch (SignatureException e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		// Non-library entries stop here, after their copy, so no filter row is made for them.
		if (!filename.endsWith(".so"))
			return -1;

		// With title "mono" the strings looked up are "mono_title", "mono_vendor" and
		// "mono_version". getIdentifier gives 0 for a missing one, and getString(0) throws
		// NotFoundException, caught below as -1.
		String rn_title = fileTitle + "_title";
		String rn_vendor = fileTitle + "_vendor";
		String rn_version = fileTitle + "_version";

		ContentResolver cr = mServiceContext.getContentResolver();

		ContentValues values = new ContentValues(5);
		try {
			int resId_title = res.getIdentifier(rn_title, "string", mPackageName);
			int resId_vendor = res.getIdentifier(rn_vendor, "string", mPackageName);
			int resId_version = res.getIdentifier(rn_version, "string", mPackageName);
			Log.e(TAG, "title = " + res.getString(resId_title) + ", vendor = " + res.getString(resId_vendor)
					+ ", version = " + res.getString(resId_version));

			values.put("name", res.getString(resId_title));
			values.put("filename", newFilename);
			values.put("package_name", mPackageName);
			values.put("vendor", res.getString(resId_vendor));
			values.put("version", res.getString(resId_version));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "Resource is not defined properly!");
			e.printStackTrace();
			return -1;
		}

		// Adds position, size, type and handler fields, using defaults when the package defines
		// none.
		putInfoForDual(fileTitle, res, values);

		Uri uri = cr.insert(FilterPackageService.filtersUri, values);

		if (uri == null) {
			if (FilterPackageService.VERBOSE_LOGGING) Log.v(TAG, "Installation failure: " + filename);
			return -1;
		}

		// The provider's URI ends in the row id, so a URI ending in "/12" yields 12.
		return Long.valueOf(uri.getLastPathSegment());
	}

	/**
	 * Chooses how to make the icon from the floating feature string. For "2", a bundled sample
	 * image is run through the filter's own effect. Otherwise the package's drawable named after
	 * the title is scaled down. A missing drawable deletes the filter row and returns false.
	 */
	private boolean storeIcons(Resources res, long filterId, String resourceName)
			throws Resources.NotFoundException, IOException {

		int resID = res.getIdentifier(resourceName, "drawable", mPackageName);

		String name = mPackageName + "." + resourceName;
		String iconPath;
		ContentResolver cr = mServiceContext.getContentResolver();
		ContentValues values = new ContentValues();

        String floatingFeature = mFloatingFeature.getString("SEC_FLOATING_FEATURE_CAMERA_CONFIG_VERSION_FILTER_PROVIDER");

		if(floatingFeature.equals("2")) {
		    Bitmap inputBitmap, outputBitmap;
		    String effect;
		    FileOutputStream filestream;
		    File file;
		    inputBitmap = BitmapFactory.decodeResource(mServiceContext.getResources(), R.drawable.effect_example);
		    // Effect string is the package name and library file name joined by a comma, for
		    // example "pkg,mono.so".
		    effect = mPackageName + "," + resourceName + ".so";
		    iconPath = EXT_RES_PATH + name + TEX_EXT;
		    file = new File(iconPath);
		    // SecImaging must be initialized and given the effect before doProcess, and it is
		    // released afterwards.
		    mSecImaging = new SecImaging(mServiceContext);
		    mSecImaging.initialize();
		    mSecImaging.setEffect(effect);
		    outputBitmap = mSecImaging.doProcess(inputBitmap);
		    filestream = new FileOutputStream(file);
		    // PNG is lossless, so Android ignores the quality argument of 0 here.
		    outputBitmap.compress(Bitmap.CompressFormat.PNG, 0, filestream);
		    // Made readable by all users so processes other than this service can open the icon.
		    file.setReadable(true, false);
	        filestream.close();
		    mSecImaging.release();
		    mSecImaging = null;
		} else {
		    try {
	            iconPath = storeIconToFS(res.getDrawable(resID), name);
	        } catch (Resources.NotFoundException e) {
	            Uri uri = Uri.withAppendedPath(FilterPackageService.filtersUri_id, Long.toString(filterId));
	            if (cr != null && uri != null) {
	                cr.delete(uri, null, null);
	            }
	            return false;
	        }
		}

		values.put("package_name", mPackageName);
		values.put("filename", iconPath);
		values.put("filter_id", filterId);

		cr.insert(FilterPackageService.iconUri, values);
		return true;
	}

	/* stores an icon as a file and returns its path */
	private String storeIconToFS(Drawable filterIcon, String filename) throws IOException {
		String pngFilepath = null;

		if (filterIcon == null) {
			return null;
		}

		Point p = getBestDimension(filterIcon.getIntrinsicWidth(),
				filterIcon.getIntrinsicHeight());
		Bitmap packageBitmap = ((BitmapDrawable)filterIcon).getBitmap();
		packageBitmap = Bitmap.createScaledBitmap(packageBitmap, p.x, p.y, false);

		pngFilepath = FilterPackageService.DRAWABLE_DIR + "/" + filename + ".png";

		File icon = new File(pngFilepath);


		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(icon));
		packageBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		out.close();
		icon.setReadable(true, false);

		return pngFilepath;
	}

	/**
	 * Stores one title row, only for the current default locale (for example "en_US"), with
	 * resource name "title_title". If that string resource is missing, it deletes the filter row
	 * and returns false.
	 */
	private boolean storeTitles(Resources res, long filterId, String fileTitle) {
		String rn = fileTitle + "_title";
		String country;

		ContentResolver cr = mServiceContext.getContentResolver();

		ContentValues values = new ContentValues(5);

		int resId = res.getIdentifier(rn, "string", mPackageName);
		if (resId == 0) {
			Uri uri = Uri.withAppendedPath(FilterPackageService.filtersUri_id, Long.toString(filterId));
			if (cr != null && uri != null) {
				cr.delete(uri, null, null);
			}
			return false;
		} else {
			country = Locale.getDefault().toString();

			values.put("package_name", mPackageName);
			values.put("country", country);
			values.put("filter_id", filterId);
			values.put("title", res.getString(resId));
			values.put("resource_name", rn);

			cr.insert(FilterPackageService.titleUri, values);
		}

		return true;
	}

	/**
	 * Inserts a packages row whose name is mPackageName.
	 */
	private void insertPackageToDB(String packageName) {
		ContentResolver cr = mServiceContext.getContentResolver();

		ContentValues values = new ContentValues();

		values.put("name", mPackageName);
		cr.insert(FilterPackageService.packagesUri, values);
	}

	private void removePackageFromDB(String packageName) {
		ContentResolver cr = mServiceContext.getContentResolver();

		// Deletes by appending the package name to packagesUri as a path segment.
		Uri uri = Uri.withAppendedPath(FilterPackageService.packagesUri, mPackageName);
		if (cr != null && uri != null) {
			Log.i(TAG, "removePackageFromDB()");
			cr.delete(uri, null, null);
		}
	}

	/**
	 * Keeps the aspect ratio with integer math. For example, 512x300 becomes 256x150, since
	 * 256*300/512 = 150. Square images use the else branch, so 300x300 becomes 256x256, and sizes
	 * already within 256 are returned unchanged.
	 */
	private Point getBestDimension(int w, int h) {
		if (w > h) {
			if (w > ICON_SIZE) {
				h = ICON_SIZE * h / w;
				w = ICON_SIZE;
			}
		} else {
			if (h > ICON_SIZE) {
				w = ICON_SIZE * w / h;
				h = ICON_SIZE;
			}
		}

		return new Point(w, h);
	}

	private void storePackage(String packageName) throws IOException {
		insertPackageToDB(packageName);
	}

	private void removePackage(String packageName) throws IOException {
		removePackageFromDB(packageName);
	}

	/**
	 * Prefixes the package name, for example "pkg" and "mono.so" become "pkg.mono.so", so files
	 * from different packages do not collide in the shared directories.
	 */
	private String getFilterName(String fileName, String packageName) {
		return packageName + "." + fileName;
	}

	/**
	 * mkdirs returns false for a directory that already exists, which only suppresses the log.
	 * Permissions are set on every listed directory either way.
	 */
	private void createDownloadFilterDirectory() {
		String dirs[] = new String[] {
				FilterPackageService.FILTER_DIR, FilterPackageService.FILTER_64_DIR,
				FilterPackageService.DRAWABLE_DIR, FilterPackageService.TEXTURE_DIR
		};

		File dest = null;
		for (String dir : dirs) {
			dest = new File(dir);
			if (dest.mkdirs()) {
				if (FilterPackageService.VERBOSE_LOGGING) Log.d(TAG, "create new directory:" + dest.getAbsolutePath());
			}

			dest.setExecutable(true, false);
			dest.setReadable(true, false);
		}

		// Only the parent of the last entry, TEXTURE_DIR, also gets read and search permission for
		// all.
		if (dest != null) {
			dest = dest.getParentFile();
			if (dest != null) {
				dest.setExecutable(true, false);
				dest.setReadable(true, false);
			}
		}


	}

	/**
	 * Copies the stream in 1 KB chunks into targetDir/newfilterName, sets the executable flag as
	 * requested and makes the file readable by all. It returns the absolute path, or null if
	 * anything throws. The caller still owns and closes in.
	 */
	private String copyFileFromAssets(InputStream in, String targetDir, String newfilterName, boolean setExecutable)
			throws IOException, SecurityException {
		BufferedOutputStream out = null;
		File filter = null;
		int read = 0;
		try {
			try {
				filter = new File(targetDir + "/" + newfilterName);
				if (filter != null) {
					filter.createNewFile();
				}
				out = new BufferedOutputStream(new FileOutputStream(filter));
				byte[] buffer = new byte[1024];
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.flush();

				filter.setExecutable(setExecutable, false);
				filter.setReadable(true, false);

				return filter.getAbsolutePath();
			} catch (Exception ex) {
				Log.i(TAG, "fail to createNewFile");
				ex.printStackTrace();
				return null;
			}
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * Returns false and logs when the file could not be deleted, for example because it does not
	 * exist.
	 */
	private boolean deleteUnMatchedFilter(String fileName) {
		boolean result = true;

		File file = new File(fileName);

		if (!file.delete()) {
			Log.e(TAG, "file[" + file.getName() + "] is not deleted");
			result = false;
		}
		return result;
	}

	/**
	 * Missing dimen resources default to 1, a missing filter type to "SINGLE" and a missing
	 * handler to "TRUE". Present dimensions are converted to whole pixels by
	 * getDimensionPixelSize. The result is always true.
	 */
	private boolean putInfoForDual(String fileTitle, Resources res, ContentValues values) {
		String rn;
		int resId;

		rn = fileTitle + "_posx";
		resId = res.getIdentifier(rn, "dimen", mPackageName);
		if (resId == 0) {
			values.put("posx", 1);
		} else {
			values.put("posx", res.getDimensionPixelSize(resId));
		}

		rn = fileTitle + "_posy";
		resId = res.getIdentifier(rn, "dimen", mPackageName);
		if (resId == 0) {
			values.put("posy", 1);
		} else {
			values.put("posy", res.getDimensionPixelSize(resId));
		}

		rn = fileTitle + "_width";
		resId = res.getIdentifier(rn, "dimen", mPackageName);
		if (resId == 0) {
			values.put("width", 1);
		} else {
			values.put("width", res.getDimensionPixelSize(resId));
		}

		rn = fileTitle + "_height";
		resId = res.getIdentifier(rn, "dimen", mPackageName);
		if (resId == 0) {
			values.put("height", 1);
		} else {
			values.put("height", res.getDimensionPixelSize(resId));
		}

		rn = fileTitle + "_filtertype";
		resId = res.getIdentifier(rn, "string", mPackageName);
		if (resId == 0) {
			values.put("filter_type", "SINGLE");
		} else {
			values.put("filter_type", res.getString(resId));
		}

		rn = fileTitle + "_dualhandler";
		resId = res.getIdentifier(rn, "string", mPackageName);
		if (resId == 0) {
			values.put("handler", "TRUE");
		} else {
			values.put("handler", res.getString(resId));
		}

		return true;
	}

	/**
	 * Checks a file in FILTER_DIR, the 32-bit library directory.
	 */
	private boolean checkSoSignature(String filterSo) throws NoSuchAlgorithmException, InvalidKeySpecException,
	InvalidKeyException, SignatureException {
		return checkSoSignature(FilterPackageService.FILTER_DIR, filterSo);
	}

	/**
	 * Strips the last ".so", so "pkg.mono.so" in dir reads dir/pkg.mono.so and dir/pkg.mono.sig.
	 * On a mismatch both files are deleted. The four declared exceptions are all
	 * GeneralSecurityException subtypes, so they, like IOException, are handled by the catch
	 * below. That path deletes only the ".so" and returns false.
	 */
	private boolean checkSoSignature(String targetDir, String filterSo) throws NoSuchAlgorithmException,
	InvalidKeySpecException, InvalidKeyException, SignatureException {
		PublicKey publicKey;
		FileInputStream in = null;
		FileInputStream inSig = null;
		boolean isValid = false;

		try {
			publicKey = getPublicKey();
			String filePath = null;
			int dotPosition = filterSo.lastIndexOf(".so");
			if (dotPosition != -1) {
				filePath = targetDir + "/" + filterSo.substring(0, dotPosition);
			}
			in = new FileInputStream(filePath + LIB_EXT);
			inSig = new FileInputStream(filePath + SIG_EXT);

			byte[] dataBytes = inputStreamToBytes(in);
			byte[] signatureBytes = inputStreamToBytes(inSig);

			isValid = verifyData(dataBytes, signatureBytes, publicKey);
			if (!isValid) {
				deleteUnMatchedFilter(filePath + LIB_EXT);
				deleteUnMatchedFilter(filePath + SIG_EXT);
			}
		} catch(IOException | GeneralSecurityException e) {
			e.printStackTrace();
			deleteUnMatchedFilter(targetDir + "/" + filterSo);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}

			if (inSig != null) {
				try {
					inSig.close();
				} catch(IOException e) {
					e.printStackTrace();
				}

			}
		}
		return isValid;
	}

	/**
	 * Reads "public_key.der" from this service's own assets, not from the filter package. It
	 * parses the bytes as an X.509-encoded RSA public key and closes the stream even when parsing
	 * fails.
	 */
	private PublicKey getPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		PublicKey publicKey;
		InputStream inPubKey = mServiceContext.getAssets().open("public_key.der");

		try {
			byte[] pubKeyBytes = inputStreamToBytes(inPubKey);

			X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(pubKeyBytes);

			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(publicSpec);
		} finally {
			inPubKey.close();
		}
		return publicKey;
	}

	/**
	 * Reads until end of stream in 2 KB chunks and returns every byte. Closing the stream is left
	 * to the caller.
	 */
	private byte[] inputStreamToBytes(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[2048];
		while ((nRead = in.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();
		return buffer.toByteArray();

	}

	/**
	 * Hashes the whole library with SHA-256 and checks the RSA signature against it. A mismatch
	 * returns false, while a malformed signature can throw SignatureException instead.
	 */
	private boolean verifyData(byte[] dataBytes, byte[] signatureBytes, PublicKey publicKey) throws NoSuchAlgorithmException,
	InvalidKeyException, SignatureException {
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(publicKey);
		sig.update(dataBytes);

		return sig.verify(signatureBytes);
	}
}
