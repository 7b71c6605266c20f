/*
 * Collects stateless static helpers: clamping and distance math, geographic bearings and
 * point-in-polygon tests, tag URI matching and ID extraction, display and bitmap conversions,
 * location checks, and TTL queries on the SQLCipher cache database. The URI helpers build on the
 * shared Pattern constants, and ID extraction tries each format in turn: extractDratetroId, then
 * extractIdFromUrl, then extractDratetroProtocolId, stopping at the first match. Only
 * getFloorLabel and distance(LatLong) read outside state, the current tag and position from the
 * DratetroManager singleton. The SQLCipher libraries must be loaded through loadSqlite before any
 * database passed to the TTL queries is opened.
 */
package com.dratetro.app.android.dratetro.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.helper.NFC;
import com.dratetro.app.android.dratetro.core.helper.PointD;
import com.dratetro.cps.helper.LatLong;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@SuppressWarnings({ "deprecation", "MismatchedReadAndWriteOfArray", "WeakerAccess" })
public class Utils
{

	public static final boolean DEVELOPER_MODE = false;

	/**
	 * @deprecated Has no effect.
	 */
	@Deprecated
	public static void destroyTileCache() {
	}

	public static boolean isAccountUri(@NonNull Uri url) {
		// Requires a full match, so the URL must end right after the alphanumeric segment that
		// follows the activation host.
		return url != null && ACCOUNT_ACTIVATION_PATTERN.matcher(url.toString()).matches();
	}

	/**
	 * Return a unique string to identify tilecache of buildingID
	 *
	 * @param   buildingID
	 * @return  String
	 */
	public static String getTileCacheIdentifier(long buildingID)
	{
		// For example, building 42 gives "sqlite_tilecache_42".
		return "sqlite_tilecache_".concat(String.valueOf(buildingID));
	}

	public static boolean mathIsInRange(double a, double b, double x)
	{
		if (a <= b)
		{
			// Clamping leaves x unchanged only when it already lies in [a, b], inclusive; for
			// example (0, 10, 5) gives 5 == 5, so the result is true.
			boolean aResult = mathMinMax(a, b, x) == x;
			return aResult;
		}
		else
		{
			// with swapped bounds the result is inverted
			boolean bResult = mathMinMax(b, a, x) != x;
			return bResult;
		}
	}

	public static double mathMinMax(double a, double b, double x)
	{
		// Bounds may be given in either order: (10, 0, 15) recurses as (0, 10, 15) and returns 10.
		if (b < a)
		{
			x = mathMinMax(b, a, x);
		}
		else
		{
			x = Math.min(b, Math.max(a, x));
		}

		return x;
	}

	public static int mathMinMax(int a, int b, int x)
	{
		// Same as the double overload: reversed bounds are swapped before clamping, so (5, 1, 0)
		// returns 1.
		if (b < a)
		{
			x = mathMinMax(b, a, x);
		}
		else
		{
			x = Math.min(b, Math.max(a, x));
		}

		return x;
	}

	/**
	 * Position of value between local and common, in percent
	 */
	public static double percentFromLocalBoundaries(double common, double local, double value)
	{
		// For example, common 200, local 100 and value 150 give 100 / 100 * 50 = 50. Equal common
		// and local divide by zero and yield an infinite or NaN double.
		return 100 / (common - local) * (value - local);
	}

	public static double lowpassFilter(double oldValue, double value, double alpha)
	{
		// Moves a fraction alpha of the way toward the new value: old 10, new 20 and alpha 0.25
		// give 12.5. Alpha 1 returns the new value and alpha 0 keeps the old one.
		oldValue = oldValue + alpha * (value - oldValue);

		return oldValue;
	}

	public static double abs(double x)
	{
		return x < 0D ? x * -1D : x;
	}

	public static int abs(int x)
	{
		return x < 0 ? x * -1 : x;
	}

	public static int arithmeticDistance(int i, int j)
	{
		int difference = i - j;
		// Returns |i - j|, for example (3, 7) gives 4.
		return difference < 0 ? j - i : difference;
	}

	@SuppressWarnings({ "SpellCheckingInspection", "WeakerAccess" })
	public static final String NULLARGUMENT_ERRORMSGTEMPLATE = "%s must not be 'null'";
	public static final String APP_API_SQL_DELIMITER = ";$\n";
	@SuppressWarnings("SpellCheckingInspection")
	public static final String SYSTEMLOGTAG = "dratetroSystem";
	public static final String ACTIONSTACK_TAG = "dratetroAction";

	public static final int IndoorGuideTTL = 60;

	// Optional first 8-character segment, then the 8-character ID in group 5, then group 6, a run
	// of "p" or "a" plus four digits, and an optional trailing slash.
	public static final Pattern DRATETRO_URI_PATTERN = Pattern.compile("^(http|https):\\/\\/(cn\\.gt)\\/(([a-zA-Z0-9]{8})\\/)?([a-zA-Z0-9]{8})((p|a[0-9]{4})*)\\/?$");
	public static final Pattern DRATETRO_PROTOCOL_PATTERN = Pattern.compile("^contagt:([a-zA-Z0-9]{8})([a-zA-Z0-9]{1})?$");
	public static final Pattern ACCOUNT_ACTIVATION_PATTERN = Pattern.compile("^https:\\/\\/(activation\\.cn\\.gt)\\/([a-zA-Z0-9]+)");
	public static final Pattern DRATETRO_ID_PATTERN = Pattern.compile("^([a-zA-Z0-9]{8})([a-zA-Z0-9]{1})?$");
	// Group 3 keeps the "!" and takes 8 or more characters, while TAGPINTAG_URI_PATTERN takes
	// exactly 8 characters after the "!" as group 3.
	public static final Pattern PINTAG_URI_PATTERN = Pattern.compile("^(http|https)://(cn\\.gt)/(![a-zA-Z0-9]{8,})");
	public static final Pattern TAGPINTAG_URI_PATTERN = Pattern.compile("^(http|https)://(cn\\.gt)/!([a-zA-Z0-9]{8,8})");

	private static final String simpleClassName = Utils.class.getSimpleName();
	@SuppressWarnings("SpellCheckingInspection")
	public static final double ROUTE_STICKINESS_THRESHOLD_DISTANCE = 5d;

    public static final int INCACHETILES = 36;
    public static final int INHDDCACHETILES = 96;
    public static final float APP_MAPLAYER_MOVEMENT_FACTOR = 4.2f;
    public static final double WALKING_SPEED = 4.0;

	public static int getDefaultAppBarHeight(Context context) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();

		// The primary path resolves the theme's action bar size and rounds it to whole pixels with
		// the context's display metrics.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		else
		{
			tv = new TypedValue();

			context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			// The fallback converts with the default display's metrics and truncates to int.
			actionBarHeight = (int) tv.getDimension(metrics);
		}

		return actionBarHeight;
	}

	public static boolean isLightColor(int color)
	{
		boolean aResult;
		float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);

		// Counts as light only when bright (value above 0.7) and near grey (saturation below
		// 0.25); for example 0xFFEEEEEE has V about 0.93 and S 0, so it is light, while pure
		// yellow has S 1 and is not.
		if (hsv[2] > 0.7 && hsv[1] < 0.25)
		{
			aResult = true;
		}
		else
		{
			aResult = false;
		}

		return aResult;
	}

	public static String getDistanceString(double distance) {
		return roundDistance(distance, new String[]{"m", "km"});
	}

	public static String getDistanceContentDescription(double distance) {
		return roundDistance(distance, new String[]{"meter", "kilometer"});
	}

    public static String getDratetroUriTypesWithParametersKey(CharSequence url) {
        checkArgument(url != null, NULLARGUMENT_ERRORMSGTEMPLATE, "URL");

        Matcher matcher = DRATETRO_URI_PATTERN.matcher(url);

        // Returns "" when the ID has no suffix, and null when the URL does not match at all; for a
        // path ending "ABCD1234a0001p" it returns "a0001p".
        return matcher.matches() ? matcher.group(6) : null;
    }

    public static String roundDistance(double distance, String[] measurement) {
        // measurement holds the small unit then the large unit.
        checkArgument(measurement.length == 2);

        // DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
        // separator may be a comma.
        DecimalFormat df = new DecimalFormat("#0");
        DecimalFormat kiloDf = new DecimalFormat("#0.00");

        String returnString;

        // Examples: 850 gives "850 m", 2340 gives "2.34 km", and 12345 is floored to "12 km".
        if (distance <= 1500d) {
            returnString = df.format(distance) + " " + measurement[0];
        } else if (distance <= 10000d) {
            returnString = kiloDf.format(distance / 1000) + " " + measurement[1];
        } else {
            returnString = ((int) Math.floor(distance / 1000)) + " " + measurement[1];
        }

        return returnString;
    }

	@SuppressLint("NewApi")
	public static final void setBackground(View view, Drawable drawable)
	{
		// Below API 16 only the older setBackgroundDrawable exists, hence the version check.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(drawable);
		else
			view.setBackground(drawable);
	}

	private static long lcmOfPair(long a, long b) {
		// Divides before multiplying to keep the intermediate small: 4 and 6 give 4 * (6 / 2) =
		// 12.
		return a * (b / gcd(a, b));
	}

	public static long lcm(int[] ints) {
		// Folds pairwise from the first element, so an empty array throws
		// ArrayIndexOutOfBoundsException and a single element is returned as is.
		long lcmOfPair = ints[0];

		for (int i = 1; i < ints.length; i++) {
			lcmOfPair = lcmOfPair(lcmOfPair, ints[i]);
		}

		return lcmOfPair;
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static long gcd(long a, long b) {
		// Euclid's algorithm: (4, 6) steps to (6, 4), (4, 2), (2, 0) and returns 2; a zero b
		// returns a at once.
		while (b > 0) {
			long temp = b;
			b = a % b; // % is remainder
			a = temp;
		}
		return a;
	}

	public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		float baseline = -paint.ascent(); // ascent() is negative
		int width = (int) (paint.measureText(text) + 0.5f); // round
		// Height spans ascent plus descent, so glyphs below the baseline are not clipped.
		int height = (int) (baseline + paint.descent() + 0.5f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, 0, baseline, paint);
		return image;
	}

	@SuppressLint("StringFormatMatches")
	public static String getFloorLabel(Context ctx, final int floor) {
		Resources r = ctx.getResources();
		Cursor databaseQuery;
		String returnString = null;

		final long currentBuildingID = DratetroManager.getInstance().getCurrentTag().getBuildingID();

		// The building comes from the manager's current tag, so a current tag must be set before
		// calling.
		databaseQuery = DataHub.getDataHub(ctx).getCacheDatabase().getReadableDatabase().query("building_has_map", new String[]{"floor_name"}, "floor = ? AND building_id = ?", new String[]{String.valueOf(floor), String.valueOf(currentBuildingID)}, null, null, null);

		if (databaseQuery.moveToFirst()) {
			returnString = databaseQuery.getString(0);
		}

		databaseQuery.close();

		// Without a stored floor name, a label is built from the number and resource offsets.
		if (TextUtils.isEmpty(returnString)) {
			int f;
			String suffix;

			// Clamping to [-1, 1] reduces the floor to its sign, so 0 takes the default branch.
			switch (Utils.mathMinMax(-1, 1, floor)) {
				case -1:
					// For below-ground floors the number is negated to a positive count; with an
					// offset of 0, floor -2 gives 2.
					f = -(floor + r.getInteger(R.integer.floor_labelOffset_negative));
					suffix = Utils.getOrdinalSuffix(ctx, f);

					returnString = r.getString(R.string.label_floors_ugs, f, suffix);
					break;

				case 1:
					f = floor + r.getInteger(R.integer.floor_labelOffset_positive);

					suffix = Utils.getOrdinalSuffix(ctx, f);

					returnString = r.getString(R.string.label_floors_ogs, f, suffix);
					break;

				default:
					returnString = ctx.getResources().getString(R.string.label_floors_eg);
			}
		}

		return returnString;
	}

	protected static String getPersistableId()
	{
		// Returns "Utils".
		return Utils.class.getSimpleName();
	}

	/**
	 *
	 * @return Ordinal suffix for the given number
	 */
	static String getOrdinalSuffix(Context ctx, int n) {
		checkNotNull(ctx);
		// Negative numbers take the same suffix as their absolute value.
		if (n < 0) {
			n *= -1;
		}

		boolean foundSpecialCase = false;

		String returnString = null;
		Resources resources = ctx.getResources();

		String[] ordinalSuffixes = resources.getStringArray(R.array.ordinal_suffix);
		String[] ordinalSuffixesSpecialCasesSuffixes = resources.getStringArray(R.array.ordinal_suffix_specialCases_suffix);
		int[] ordinalSpecialCases = resources.getIntArray(R.array.ordinal_suffix_specialCases);

		// The loop does not stop at a hit, so if a number appears twice in the special-case list
		// the last entry wins.
		for (int i = 0; i < ordinalSpecialCases.length; i++) {
			if (ordinalSpecialCases[i] == n) {
				returnString = ordinalSuffixesSpecialCasesSuffixes[i % ordinalSuffixesSpecialCasesSuffixes.length];
				foundSpecialCase = true;
			}
		}

		if (!foundSpecialCase) {
			// Indexes the general suffix list by n modulo its length; with ten entries, 23 would
			// take entry 3.
			returnString = ordinalSuffixes[n % ordinalSuffixes.length];
		}

		return returnString;
	}

	public static int getRequiredInMemoryTileCacheSize(int screenWidthPixels, int screenHeightPixels) {
		// The multiplication and division are both integer, so the quotient is floored before ceil
		// runs: 1080 x 1920 = 2073600 gives 31 tiles of 256 x 256, and any result below 30 is
		// raised to 30.
		int calculatedSize = (int) Math.ceil((screenWidthPixels * screenHeightPixels) / (256 * 256));

		return calculatedSize < 30 ? 30 : calculatedSize;
	}

	public static double getMinimumCacheSize(int width, int height, double overdrawFactor) {
		return 1.0;
	}

	/**
	 * Difference between the real display size and the usable display size, in pixels
	 *
	 * @param windowManager
	 * @return width and height difference
	 */
	public static int[] softKeyboardSize(WindowManager windowManager)
	{
		Display dp = windowManager.getDefaultDisplay();

		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		dp.getRealMetrics(realDisplayMetrics);

		int usableHeight = realDisplayMetrics.heightPixels;
		int usableWidth = realDisplayMetrics.widthPixels;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		dp.getMetrics(displayMetrics);

		int appUsableHeight = displayMetrics.heightPixels;
		int appUsableWidth = displayMetrics.widthPixels;

		// Real metrics include system decorations and getMetrics excludes them, so the difference
		// is the area taken by those bars on each axis.
		int softKeyboardSizeWidth = usableWidth - appUsableWidth;
		int softKeyboardSizeHeight = usableHeight - appUsableHeight;

		return new int[] {softKeyboardSizeWidth, softKeyboardSizeHeight};
	}

	public static boolean hasLocationPermission(Context ctx)
	{
		return (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Checks if location is currently enabled.
	 * Returns false if location permission was not granted (Android 6+) or if location is turned off (ALL API)
	 */
	public static boolean isLocationEnabled(Context ctx)
	{
		// From Android 6 permissions are granted at runtime, so missing permissions count as
		// disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.hasLocationPermission(ctx))
			return false;

		//This is Android version dependent - getting location saving state
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int   locationStatus = Settings.Secure.LOCATION_MODE_OFF;

			//Checks if the location mode is turned off
			try {
				locationStatus = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				// If the setting cannot be read, the status stays LOCATION_MODE_OFF and the method
				// reports location as off.
				e.printStackTrace();
			}

			// Location mode is off - even if the app was granted the permission to access location
			return (locationStatus != Settings.Secure.LOCATION_MODE_OFF);

		}
		else
		{
			// Before KitKat the enabled providers are stored as a string, and an empty string
			// means none are on.
			String locationProviders = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * Delivers a simple {@link LatLong} Point of the last known network location
	 */
	@SuppressWarnings({ "ConstantConditions", "MissingPermission" })
	public static LatLong getNetworkLocation(Context ctx)
	{
		if (isLocationEnabled(ctx))
		{
			LatLong p = null;

			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

			// Either permission is enough here, while isLocationEnabled requires both on Android 6
			// and later.
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				final Location lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (lastLocation != null)
				{
					p = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
				}
			}
			// Null when no network fix has been cached yet.
			return p;
		}
		else
			return null;
	}

	@SuppressWarnings("SameParameterValue")
	public static String encodeTobase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
	{
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

		if (image.compress(compressFormat, quality, byteArrayOS))
		{
			byte[] b = byteArrayOS.toByteArray();
			// Base64.DEFAULT wraps long output with line breaks.
			return Base64.encodeToString(b, Base64.DEFAULT);
		}
		else
		{
			return null;
		}
	}

	public static String[] ArrayCopyOf(String[] a, int newLength)
	{
		String[] copy = new String[newLength];
		// Truncates when newLength is shorter and pads with nulls when longer; a negative length
		// throws NegativeArraySizeException.
		System.arraycopy(a, 0, copy, 0, Math.min(a.length, newLength));

		return copy;
	}

	public static boolean ArrayStartsWith(byte[] source, byte[] match)
	{
		// An empty match array always counts as a prefix.
		boolean startsWith = source.length >= match.length;

		if (startsWith)
		{
			for (int i = 0; i < match.length; i++)
			{
				startsWith &= source[i] == match[i];
			}
		}

		return startsWith;
	}

	public static int countOccurrences(String haystack, String[] needles)
	{
		if (haystack != null && needles != null)
		{
			int occurrences = 0;

			for (int i = 0; i < needles.length; i++)
			{
				// Counts how many distinct needles occur at least once, not total hits: "aaa" with
				// {"a", "b"} gives 1. A null haystack or needle array gives 0.
				if (haystack.contains(needles[i]))
				{
					occurrences++;
				}
			}

			return occurrences;
		}

		return 0;
	}

	public static String deprefix(String alias)
	{
		// Strips only one leading "^".
		return alias.startsWith("^") ? alias.substring(1) : alias;
	}

	public static byte[] encrypt(byte[] data, byte[] toEncrypt) throws Exception
	{
		// The key bytes must be 16, 24 or 32 long for AES, otherwise init throws; the bare "AES"
		// transformation uses the provider's default mode and padding.
		SecretKeySpec key = new SecretKeySpec(data, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		return cipher.doFinal(toEncrypt);
	}

	public static byte[] decrypt(byte[] data, byte[] toDecrypt) throws Exception
	{
		// Must use the same key bytes and transformation as encrypt for doFinal to succeed.
		SecretKeySpec key = new SecretKeySpec(data, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher.doFinal(toDecrypt);
	}

	public static Bitmap preRotateBitmap(Bitmap image, double angle)
	{
		Matrix matrix = new Matrix();
		// The angle is truncated to whole degrees and negated, so the bitmap turns the opposite
		// way; the result is sized to the rotated bounds.
		matrix.postRotate(-(int) angle);
		Bitmap rotatedImageBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

		return rotatedImageBitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Doubles the factor while both halves still exceed the requested size, so the decoded
			// image is never smaller than requested: 4000 x 3000 for 1000 x 750 gives 2.
			while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		return BitmapFactory.decodeResource(res, resId);
	}

	public static String md5Hash(@NonNull Object object) {
		checkNotNull(object);
		// Hashes the UTF-8 bytes of toString().
		return md5Hash(object.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String md5Hash(byte[] front)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(front);
			// The digest is read as a positive number, and toString(16) drops leading zeros, so
			// the hex string can be shorter than 32 characters.
			BigInteger bi = new BigInteger(1, md.digest());

			return bi.toString(16);

		}
		catch(NoSuchAlgorithmException e)
		{
		}
		return null;
	}

	/**
	 * The coordinates are used as given, without conversion to radians.
	 */
	public static double getBearing(double baseLongitude, double baseLatitude,
								   double longitude, double latitude) {
		double x, y;
		y = Math.sin(longitude - baseLongitude) * Math.cos(latitude);
		x = Math.cos(baseLatitude) * Math.sin(latitude) -
				Math.sin(baseLatitude) * Math.cos(latitude) * Math.cos(longitude - baseLongitude);

		// atan2 gives radians in [-pi, pi]; after conversion the bearing is shifted by 180 degrees
		// and wrapped into [0, 360) by mod, which truncates to int.
		return mod(deg(Math.atan2(y, x)) - 180d, 360);
	}

	/**
	 * Floored modulo, returned as absolute value
	 */
	public static int mod(double zerpass, int a) {
		// Example: -90.5 truncates to -90, floor(-90.5 / 360) is -1, so -90 + 360 gives 270; 370
		// gives 10.
		return Math.abs((int) zerpass - a * (int) Math.floor(zerpass / a));
	}

	public static double rad(double b) {
		return b * Math.PI / 180d;
	}

	public static double deg(double rad) {
		return rad * 180d / Math.PI;
	}

	public static LatLong latlon2latlon(LatLong latLong) {
		return new LatLong(latLong.latitude, latLong.longitude);
	}

	public static double turn2Pole(double lon1, double lat1, double lon2, double lat2) {
		double leftTwin, rightTwin, turnGrad;
		leftTwin = rad(lat1);
		rightTwin = rad(lat2);
		turnGrad = rad(lon2) - rad(lon1);

		// Difference of the Mercator-projected latitudes of the two points, the stretched latitude
		// span used for a rhumb-line bearing.
		double conEncomp = Math.log(Math.tan(rightTwin / 2d + Math.PI / 4d) / Math.tan(leftTwin / 2d + Math.PI / 4d));

		// Wraps the longitude gap past 180 degrees the short way across the antimeridian.
		if (Math.abs(turnGrad) > Math.PI) {
			if (turnGrad > 0) {
				turnGrad = (Math.PI * 2d - turnGrad) * -1d;
			} else {
				turnGrad = Math.PI * 2d + turnGrad;
			}
		}

		double twin = (deg(Math.atan2(turnGrad, conEncomp)) + 360d) % 360d;

		// The bearing is reversed by 180 degrees; identical points give atan2(0, 0) = 0 and thus
		// 180.
		return ((twin + 180d) % 360d);
	}

	public static boolean hitTestPolygon(List<PointD> polygon, PointD p)
	{
		boolean inside = false;
		// j starts at the last vertex so the first edge closes the polygon; an empty list returns
		// false.
		int j = polygon.size() - 1;

		// ray casting: toggle for every edge crossed on the left of p
		for (int i = 0; i < polygon.size(); i++)
		{
			PointD current = polygon.get(i);
			PointD previous = polygon.get(j);

			if ((current.y > p.y) != (previous.y > p.y))
			{
				// Only reached when the edge straddles p.y, so previous.y - current.y is never
				// zero here.
				if (p.x < (previous.x - current.x) * (p.y - current.y) / (previous.y - current.y) + current.x)
				{
					inside ^= true;
				}
			}

			j = i;
		}

		return inside;
	}

	public static boolean isDratetroUri(CharSequence url) {
		checkArgument(url != null, NULLARGUMENT_ERRORMSGTEMPLATE, "URL");

		// Non-short-circuit OR evaluates both patterns; either the cn.gt ID form or the "!" form
		// is accepted.
		return DRATETRO_URI_PATTERN.matcher(url).matches() | TAGPINTAG_URI_PATTERN.matcher(url).matches();
	}

    public static boolean isDratetroUri(Uri uri) {
        return ((uri != null) && isDratetroUri(uri.toString()));
    }


	/**
	 * Checks if the uri is a pin tag URL
	 *
	 * @param uriString
	 * @return true if the URL is a cn.gt/! URL
	 */
	private static boolean matchesPinTagUrl(CharSequence uriString)
	{
		checkArgument(uriString != null, NULLARGUMENT_ERRORMSGTEMPLATE, "URL");

		return PINTAG_URI_PATTERN.matcher(uriString).matches();
	}

	public static boolean isPinTagUri(Uri uri)
	{
		return uri != null && matchesPinTagUrl(uri.toString());
	}

	/**
	 * Checks if the intent contains an NFC tag with a dratetro URI
	 *
     * Note: Checks only for {@link #isDratetroUri(Uri)} - for full support also {@link #isDratetroUriProtocol(Intent)}} - or check directly via {@link NFC#isDratetroNFC(Intent)}
	 * @param i
	 * @return
	 */
	public static boolean isDratetroNfcIntent(Intent i) {
		boolean retBoolean = false;

		if (i != null)
		{
			retBoolean = isDratetroUri(i.getData());
		}

		// Checked even when the data URI already matched, and for a null intent.
		retBoolean |= NFC.isDratetroNFC(i);

		return retBoolean;
	}

    /**
     * Checks if the data Uri of the intent uses the dratetro: protocol
     */
    public static boolean isDratetroUriProtocol(Intent intent) {
        checkArgument(intent != null, NULLARGUMENT_ERRORMSGTEMPLATE, "Intent");
        // Requires a data URI; an intent without one returns false.
        return intent.getData() != null && isDratetroUriProtocol(intent.getData());
    }

    public static boolean isDratetroUriProtocol(Uri uri) {
        if (uri == null)
            return false;

        String uriString = uri.toString();

        if (uriString == null)
            return false;

        // Only the part before the first colon and the length of the second part are checked.
        // "dratetro:" splits into one element and returns false. Characters are not validated.
        String[] dratetroSplit = uriString.split(":");

        if (dratetroSplit.length < 2)
            return false;

        // Bitwise operators evaluate every term; for example "dratetro:ABCD1234" splits into
        // "dratetro" and an 8-character part and returns true.
        return dratetroSplit[0] != null & dratetroSplit[1] != null &
                dratetroSplit[0].equals("dratetro") & (dratetroSplit[1].length() == 8 | dratetroSplit[1].length() == 9);
    }


    /**
     * Checks if the given Intent contains a cn.gt URL within its data Uri
     *
     * @param intent
     * @return
     */
    public static boolean isDratetroQR(Intent intent) {
        checkArgument(intent != null, NULLARGUMENT_ERRORMSGTEMPLATE, "Intent");
        return intent.getData() != null && isDratetroUri(intent.getData());
    }

    /**
     * Checks if the given string is a dratetro: URI of 17 or 18 characters
     */
    public static boolean isDratetroProtocol(String uri) {
        checkArgument(uri != null, NULLARGUMENT_ERRORMSGTEMPLATE, "URL");

        // "dratetro:" is 9 characters, so this accepts 8 or 9 ID characters, as allowed
        // above.
        return uri.startsWith("dratetro:") & (uri.length() == 17 | uri.length() == 18);
    }

	public static String extractDratetroId(CharSequence url) {
		// A bare ID of 8 characters plus an optional ninth returns only the first 8: "ABCD1234X"
		// gives "ABCD1234".
		Matcher dratetroMatcher = DRATETRO_ID_PATTERN.matcher(url);

		if (dratetroMatcher.matches())
			return dratetroMatcher.group(1);
		else
			return extractIdFromUrl(url);
	}

	/**
	 * Returns the pin tag ID given in the QR Code or NFC URLs
	 *
	 * @param url
	 * @return the extracted pin tag ID or null if not a valid cn.gt URL
	 */
	private static String extractIdFromUrl(CharSequence url) {
		String dratetroID = null;

		Matcher dratetroMatcher = DRATETRO_URI_PATTERN.matcher(url);
		Matcher dratetroTagtagMatcher = TAGPINTAG_URI_PATTERN.matcher(url);

		// Order matters: the cn.gt URL form, then the "!" form, then the dratetro: protocol. For
		// the URL form group 5 is taken, never the optional leading segment.
		if (dratetroMatcher.matches())
		{
			dratetroID = dratetroMatcher.group(5); // point to group 5
		}
		else if (dratetroTagtagMatcher.matches())
		{
			dratetroID = dratetroTagtagMatcher.group(3); // point to group 3
		}
		else
		{
			dratetroID = extractDratetroProtocolId(url);
		}

		return dratetroID; // return null if no match
	}

	/**
	 * Returns the pin tag ID given in the QR Code or NFC URLs
	 *
	 * @return the extracted pin tag ID or null if not a valid dratetro URI protocol
	 */
	private static String extractDratetroProtocolId(CharSequence url) {
		String dratetroID = null;

		// Matches the "contagt:" prefix followed by 8 characters and an optional ninth, and
		// returns only the 8.
		Matcher dratetroMatcher = DRATETRO_PROTOCOL_PATTERN.matcher(url);

		if (dratetroMatcher.matches()) {
			dratetroID = dratetroMatcher.group(1); // point to group 1
		}

		return dratetroID; // return null if no match
	}

	public static double distance(double lon1, double lat1, double lon2, double lat2) {
		// Identical points short-circuit to 0, avoiding acos of a rounded value.
		if (((lat1 == lat2) && (lon1 == lon2))) {
			return 0;
		} else {
			// Spherical law of cosines on the degree inputs converted to radians.
			double a = Math.sin(rad(lat1)) * Math.sin(rad(lat2)) + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.cos(rad(lon2 - lon1));

			// The cosine is clamped to [-1, 1] because rounding can push it just outside, where
			// acos returns NaN; the angle is scaled by the WGS84 equatorial radius in metres.
			double b = Math.acos(Math.max(-1, Math.min(1, a))) * 6378137.0;

			return b;
		}
	}

	public static double distance(LatLong p) {
		// Measures from the manager's current position.
		return Utils.distance(DratetroManager.getInstance().getPosition(), p);
	}

	public static double distance(LatLong a, LatLong b) {
		return Utils.distance(a.longitude, a.latitude, b.longitude, b.latitude);
	}

	public static float convertPixelsToDp(float px, Context context) {
		// 160 dpi is one dp per pixel: at 480 dpi, 300 px gives 100 dp.
		float pixels = (float) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
		return pixels;
	}

	/**
	 *
	 * @param view
	 * @return height of the soft buttons bar, or 0
	 */
	public static int getSoftButtonsBarHeight(View view) {

		DisplayMetrics metrics = new DisplayMetrics();

		// getDisplay needs the view to be attached to a window. The same metrics object is reused:
		// first the usable height without the navigation bar, then the real height.
		view.getDisplay().getMetrics(metrics);
		//get the height of screen without navigation bar
		int usableHeight = metrics.heightPixels;
		view.getDisplay().getRealMetrics(metrics);
		//get the height of screen with navigation bar
		int realHeight = metrics.heightPixels;
		if (realHeight > usableHeight) {
			return realHeight - usableHeight;
		} else {
			return 0;
		}
	}

	public static int getStatusBarIncrease(View view)
	{
		// Positive when the system status bar is taller than the app's own status_bar_height
		// dimension.
		return getStatusbarHeight(view.getContext()) - view.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
	}

	public static int getStatusbarHeight(Context context)
	{
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		// getIdentifier returns 0 when the platform dimension is missing, which maps to 0.
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public static List<View> getViewsByTag(ViewGroup root, Object tag)
	{
		List<View> views = new ArrayList<>();
		int childCount = root.getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			View child = root.getChildAt(i);

			if (child instanceof ViewGroup)
			{
				// Recurses depth-first, so matches inside a child group are listed before the
				// group itself; the root is never tested.
				views.addAll(getViewsByTag((ViewGroup) child, tag));
			}

			Object childTag = child.getTag();

			// A null tag matches every untagged view.
			if (childTag == null && tag == null || childTag != null && childTag.equals(tag))
			{
				views.add(child);
			}
		}

		return views;
	}

	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

			if (bitmapDrawable.getBitmap() != null)
			{
				// The drawable's own bitmap is returned, so the caller shares it with the
				// drawable.
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;

		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
		{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		else
		{
			// drawables without intrinsic size become a single pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// Drawing into bounds equal to the canvas scales the drawable to the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Cursor getTTLExpiredBuildingIDs(SQLiteDatabase database)
	{
		// Times are compared in epoch seconds.
		final long epochTime           = System.currentTimeMillis() / 1000;
		// AND binds tighter than OR in SQL, so any row with a creation_time in the future is
		// returned whatever its option_name.
		final String castExpired       = "SELECT a.building_id FROM building_has_features a JOIN cache_metadata " +
			 										   "ON a.building_id = cache_metadata.building_id " +
											   "WHERE option_name = 'ttl' AND  CAST(option_value AS integer) + creation_time < "
												 + epochTime + " OR creation_time > " + epochTime;

		Cursor expiredBuildingsCursor  = null;

        try
        {
            expiredBuildingsCursor = database.rawQuery(castExpired, null);
        }
        catch (SQLException e) {

            expiredBuildingsCursor = null;
        }

		// The caller owns the returned cursor and must close it; null signals a query failure.
		return expiredBuildingsCursor;
	}

    /**
     * Checks the TTL stored in the cache metadata of the given building.
     *
     * @param database
     * @param buildingID
     * @return true if no expired TTL entry was found for the buildingID, false on query errors
     */
	public static boolean isBuildingsTTLExpired(SQLiteDatabase database, long buildingID)
	{
		final long epochTime           = System.currentTimeMillis() / 1000;
		final String castExpired       = "SELECT a.building_id FROM building_has_features a JOIN cache_metadata " +
											 	   												 "ON a.building_id = cache_metadata.building_id " +
																		   "WHERE option_name = 'ttl' AND  CAST(option_value AS integer) + creation_time < "
																				   + epochTime + " AND " + "a.building_id = " + buildingID;
        try
        {
            final Cursor expiredBuildingsCursor = database.rawQuery(castExpired, null);
            // Valid means no row with an elapsed TTL was found for this building.
            boolean isValid                     = false;

            try {

                isValid = expiredBuildingsCursor.getCount() == 0;

            } catch (Throwable throwable) {

                if (expiredBuildingsCursor != null) {
                    try {
                        expiredBuildingsCursor.close();
                    } catch (Throwable throwable2) {
                        // A failure while closing is attached to the first error, which is
                        // rethrown.
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            expiredBuildingsCursor.close();

            return isValid;
        }
        catch (SQLException e)
        {
            return false;
        }
	}

	public static Bitmap getBitmapFromVectorDrawable(Drawable drawable) {
		// Below API 21 vector drawables are wrapped and mutated through DrawableCompat before
		// drawing.
		if (Build.VERSION.SDK_INT < 21) {
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		// Unlike drawableToBitmap there is no 1 x 1 fallback, so a drawable without intrinsic size
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static int dipToPixels(@NonNull Context context, float dipValue)
	{
		// The cast truncates: at density 2, 10.6 dip gives 21 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}

	public static int getDipsFromPixel(Context ctx, float pixels)
	{
		// Truncates, like dipToPixels: 45 px at density 2 gives 22.
		return (int)(pixels / ctx.getResources().getDisplayMetrics().density);
	}

    /**
     * Loads the native libraries of SQLCipher, which the cache database is opened with
     */
    public static void loadSqlite(Context context)
    {
        // Must run before any SQLCipher database is opened.
        SQLiteDatabase.loadLibs(context);
    }

}
