package at.apa.pdfwlclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * File, stream and bitmap helpers of the epaper library.
 */
public final class Utils {

	/** Alpha of the grey layer over issues that are not downloaded. */
	private static final int GREY_ALPHA = 136;

	private Utils() {
	}

	/** Unzips zip into dir, keeping the entries' paths below dir. */
	public static void unzip(File zip, File dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(target);
					try {
						copy(zis, os);
					} finally {
						os.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	/** Copies the stream to its end; closes neither. */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4 * 1024];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}

	/** Deletes a file, or a directory with all it holds. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The hex SHA-1 of s, usable as a file name. */
	public static String getSha1Filename(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static InputStream generateInputStream(String s) throws IOException {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	/** The entity's content, unpacked when the server sent it gzip-encoded. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream is = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			is = new GZIPInputStream(is);
		}
		return is;
	}

	/** Reads the stream to its end as UTF-8 and closes it; null gives "". */
	public static String convertStreamToString(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			copy(is, bos);
		} finally {
			is.close();
		}
		return bos.toString("UTF-8");
	}

	public static void setGreyForgroundFrameLayout(FrameLayout frame) {
		frame.setForeground(new ColorDrawable(Color.argb(GREY_ALPHA, 128, 128, 128)));
	}

	/**
	 * Decodes the image at path at half its size for a density of 1, so at density 2 it keeps its
	 * pixel size. Null when the file can't be decoded.
	 */
	public static Bitmap getHalfSizeBitmap(String path, float density) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		return bitmap == null ? null : getHalfSizeBitmap(bitmap, density);
	}

	public static Bitmap getHalfSizeBitmap(Bitmap bitmap, float density) {
		int w = Math.max(1, Math.round(bitmap.getWidth() * density / 2));
		int h = Math.max(1, Math.round(bitmap.getHeight() * density / 2));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
