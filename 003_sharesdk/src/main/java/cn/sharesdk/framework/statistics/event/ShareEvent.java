package cn.sharesdk.framework.statistics.event;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/** The share event that the framework logs after a good share. */
public class ShareEvent {

	/** The record of one share, as a platform's filterShareContent makes it from its result. */
	public static class ShareContent {
		public String id;
		public String text;
		/**
		 * The lists start empty, so a platform only adds what its share had.
		 */
		public ArrayList<String> urls = new ArrayList<String>();
		public ArrayList<String> imageUrls = new ArrayList<String>();
		public ArrayList<String> imagePaths = new ArrayList<String>();
		public ArrayList<Bitmap> images = new ArrayList<Bitmap>();
		public HashMap<String, Object> response;
		/** What else the platform tells of the share. */
		public HashMap<String, Object> extraData;

		@Override
		public String toString() {
			// Only id, text and both URL lists are printed; the images, paths, response and extra
			// data are left out.
			return "id=" + id + ", text=" + text + ", urls=" + urls + ", imageUrls=" + imageUrls;
		}
	}
}
