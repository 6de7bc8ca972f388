/*
 * Chooses a camera picture size from the supported list. The list is sorted largest area first,
 * then scanned for a width band set by the preference, and 4:3 or near-square-to-wide matches
 * override the plain match. A null list keeps the default size.
 */
package com.quarirex.photaf.utils;

import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraResolution {
	// Picks a picture size for the given size preference (1 = medium, 2 = large), preferring a 4/3 aspect.
	// Falls back to 640x480.
	public static PictureSize findBestSize(List<Camera.Size> sizesList, int sizePreference) {
		if (sizesList != null) {
			// The sort reorders the caller's list in place.
			Collections.sort(sizesList, new Comparator<Camera.Size>() {
				public int compare(Camera.Size object1, Camera.Size object2) {
					int size1 = object1.width * object1.height;
					int size2 = object2.width * object2.height;
					return size2 - size1;
				}
			});
		}
		// Each flag is 1 only for its matching preference. Any other value keeps both at 0 and
		// selects the 640..1024 width band.
		int mediumSize = sizePreference == 1 ? 1 : 0;
		int largeSize = sizePreference == 2 ? 1 : 0;
		
		int findResultWidth = 640;
		int findResultHeight = 480;
		if (sizesList != null) {
			boolean found = false;
			int minWidth = 0;
			int maxWidth = 1024;
			Camera.Size findfourthreeMin = null;
			Camera.Size findfourthreeMedium = null;
			Camera.Size findVeryLargeMin = null;
			findResultWidth = 640;
			findResultHeight = 480;
			
			for (Camera.Size size : sizesList) {
				minWidth = 1024;
				maxWidth = 1024;
				if(mediumSize == 0 && largeSize == 0) {
					minWidth = 640;
					maxWidth = 1024;
				} else {
					minWidth = 1024;
					maxWidth = 1600;
				}
				// Every size in the band overwrites the result, so the last, smallest-area match
				// wins. For example, 1280x960 then 1024x768 under preference 1 leaves 1024x768.
				if (size.width >= minWidth && size.width <= maxWidth) {
					findResultWidth = size.width;
					findResultHeight = size.height;
					found = true;
					// Prefer an exact 4/3 aspect.
					if(size.width * 3 == size.height * 4) {
						findfourthreeMin = size;
						found = true;
					}
				}
				
				// In large mode found is set for every size, so the narrowest-size fallback below
				// never applies.
				if(largeSize != 0) {
					if(size.width >= 1600 && size.width <= 2048) {
						float aspectRatio = (float)size.width / (float)size.height;
						// The band is about 1.03 to 1.63, which includes 4:3 (1.333).
						if(aspectRatio < 1.6333334f && aspectRatio > 1.0333333f) {
							findfourthreeMedium = size;
						}
					}
					
					found = true;
				}
				
				// Tracks the narrowest size wider than 400 px, but the first size is taken
				// whatever its width.
				if (findVeryLargeMin == null || (size.width < findVeryLargeMin.width && size.width > 400)) {
					findVeryLargeMin = size;
				}
			}
			if (found && findfourthreeMin != null) {
				findResultWidth = findfourthreeMin.width;
				findResultHeight = findfourthreeMin.height;
			}
			// Checked after the 4:3 match, so a 1600..2048 candidate replaces it.
			if (found && findfourthreeMedium != null) {
				findResultWidth = findfourthreeMedium.width;
				findResultHeight = findfourthreeMedium.height;
			}
			if (!found && findVeryLargeMin != null) {
				findResultWidth = findVeryLargeMin.width;
				findResultHeight = findVeryLargeMin.height;
			}
		}
		return new PictureSize(findResultWidth, findResultHeight);
	}
	
	public static class PictureSize  {
		public PictureSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		public int width;
		public int height;
	}


}
