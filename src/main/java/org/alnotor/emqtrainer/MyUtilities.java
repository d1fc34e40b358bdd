/*
 * Static helpers used across the app: converting dp to pixels, checking the network state,
 * reading, listing, unzipping and serializing files in the app's private storage, pulling text out
 * of XML by plain string search, and comparing two lists regardless of order. The helpers that
 * open file streams catch their exceptions and log them rather than throwing, so on failure
 * callers get empty, partial or placeholder results instead.
 */
package org.alnotor.emqtrainer;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("resource")
public class MyUtilities {

	public static final int NET_DISCONNECTED = 0;
	public static final int NET_CONNECTED_MOBILE = 1;
	public static final int NET_CONNECTED_WIFI = 2;

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, so the factor is densityDpi/160; for example, 10 dp on
		// a 320 dpi screen gives 10 × 2 = 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static int getNetworkState(Context context) {
		int returnState = NET_DISCONNECTED;
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// Each network is matched by type name, ignoring case, and only connected ones count.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}

		// Wi-Fi takes priority: if both kinds are connected, NET_CONNECTED_WIFI is returned, and
		// NET_DISCONNECTED is returned when neither is.
		if (haveConnectedWifi) {
			returnState = NET_CONNECTED_WIFI;
		} else {
			if (haveConnectedMobile && !haveConnectedWifi) {
				returnState = NET_CONNECTED_MOBILE;
			}
		}

		return returnState;
	}

	public static String getStringFromFile(String file, Context myContext) {
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					myContext.openFileInput(file)));
			try {
				String s = null;
				while ((s = br.readLine()) != null) {
					// Every line, including the last, gets a trailing "\n". If any step throws,
					// the method returns whatever was read before the failure, which may be an
					// empty string.
					sb.append(s + "\n");
				}
			} finally {
				br.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Matches the exact name against the app's private file list only; paths and case differences
	 * do not match.
	 */
	public static boolean isFile(String target, Context context) {
		boolean returnValue = false;
		ArrayList<String> myFileList = new ArrayList<String>();
		Collections.addAll(myFileList, context.fileList());
		for (String myFile : myFileList) {
			if (myFile.equals(target)) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	public static void unzipArchive(String archive, Context myContext) {
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			FileInputStream fis = myContext.openFileInput(archive);
			zis = new ZipInputStream(fis);
			ZipEntry ze = null;

			// Each file entry is written flat into private storage under its entry name, replacing
			// any file of that name. Directory entries produce no output.
			while ((ze = zis.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				if (ze.isDirectory()) {
					// writing to internal memory directories not possible
				} else {
					fout = myContext.openFileOutput(ze.getName(), Context.MODE_PRIVATE);
					
					// Copies one byte at a time until read() returns -1 at the end of the current
					// entry.
					int c = zis.read();
					while ((c) != -1) {
						fout.write(c);
						c = zis.read();
					}

					zis.closeEntry();
					fout.close();
				}

			}
			zis.close();
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		} finally {
			// Runs after success or failure, so the last output stream and the zip stream get a
			// close attempt even if extraction stops part-way.
			closeStreams(fout, zis);
		}

	}

	public static String getStringFromBetween(String sbStringXML,
			String tagStart, String tagEnd, int iOffset) {
		// Both tags are searched from iOffset. The start tag must come before the end tag, and
		// both must be present there, or substring throws. The text between them is returned with
		// surrounding whitespace trimmed.
		int iStart = sbStringXML.indexOf(tagStart, iOffset);
		int iEnd = sbStringXML.indexOf(tagEnd, iOffset);
		String sbStringOut = sbStringXML.substring(iStart + tagStart.length(),
				iEnd);
		if (sbStringOut != "-1") {
			sbStringOut = sbStringOut.trim();
		} else {
			sbStringOut = "";
		}
		return sbStringOut;
	}

	public static ArrayList<String> getTextBetweenIdenticalXMLTags(
			String stringXML, String xmlTagToFind) {
		ArrayList<String> sbOutList = new ArrayList<String>();
		int i = 0;
		// Finds each closing tag in turn and takes the text before it. For "<a>x</a><a>y</a>" with
		// tag "a": from i=0 the end is at 4, giving "x", and i becomes 5; from 5 the start is at 8
		// and the end at 12, giving "y", and i becomes 13; no closing tag follows, so the result
		// is [x, y].
		while (i < stringXML.length()
				&& stringXML.indexOf("</" + xmlTagToFind + ">", i) != -1) {
			sbOutList.add(getStringFromBetween(stringXML, "<" + xmlTagToFind
					+ ">", "</" + xmlTagToFind + ">", i));
			i = stringXML.indexOf("</" + xmlTagToFind + ">", i) + 1;
		}
		return sbOutList;
	}

	public static void serializeObjectToFile(Object myObject, String fileName, Context myContext) {
		try {
			// MODE_PRIVATE replaces any existing file. An object that is not Serializable raises
			// NotSerializableException, which is caught and only logged.
			FileOutputStream fileOut = myContext.openFileOutput(fileName,Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(myObject);
			out.close();
			fileOut.close();
		} catch (Exception e) {
			Log.e("EMQTrainer", e.getMessage(), e);
		}
	}

	public static Object getSerializedObject(String fileName, Context myContext) {
		// On any failure the caller receives this plain Object rather than null, so the result
		// must be type-checked before it is cast.
		Object myObject = new Object();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = myContext.openFileInput(fileName);
			ObjectInputStream in = new ObjectInputStream(fileInputStream);
			myObject = in.readObject();
			in.close();
			fileInputStream.close();
		} catch (Exception e) {
			Log.e("EMQTrainer", e.getMessage(), e);
		} finally {
			closeStreams(fileInputStream);
		}
		return myObject;
	}

	/**
	 * Closes each stream that was opened, for finally blocks; closing one that is already closed does
	 * nothing.
	 */
	public static void closeStreams(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
				// Nothing more can be done with a stream that fails to close.
			}
		}
	}

	/**
	 * Two nulls count as equal, while one null and one list do not. Otherwise the lists are
	 * compared as sorted copies, so order is ignored but duplicate counts matter: [a, b] equals
	 * [b, a], but [a, a, b] does not equal [a, b, b]. Sorting copies leaves the caller's lists in
	 * their original order.
	 */
	public static boolean equalLists(ArrayList<String> one, ArrayList<String> two) {
		boolean returnValue = false;
		if (one == null && two == null) {
			returnValue = true;
		} else if ((one == null && two != null) || (one != null && two == null)) {
			returnValue = false;
		} else {
			if (one.size() != two.size()) {
				returnValue = false;
			} else {
				ArrayList<String> oneCopy = new ArrayList<String>(one);
				ArrayList<String> twoCopy = new ArrayList<String>(two);
				Collections.sort(oneCopy);
				Collections.sort(twoCopy);
				if (oneCopy.equals(twoCopy)) {
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

}
