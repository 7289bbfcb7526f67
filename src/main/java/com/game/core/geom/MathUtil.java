package com.game.core.geom;

/**
 * Mash of assorted geometric functionality.
 *
 */
public final class MathUtil {
	private static final long[] NINES = {
	  9, 99, 999, 9999, 99999, 999999, 9999999, 99999999,
	  999999999, 9999999999L, 99999999999L,
	  999999999999L, 9999999999999L, 99999999999999L,
	  999999999999999L, 9999999999999999L, 99999999999999999L,
	  999999999999999999L, Long.MAX_VALUE
	};

 /**
	 * Count the digits in the supplied long value
	 *
	 * @param  value  a long value whose number of digits needs to be counted
	 * @return number of digits in the number
	 */
	public static int digitCount(long value) {
		 	int index = 0;
		 	// NINES[i] is the largest value with i+1 digits: 1000 first exceeds 999 at index 3,
		 	// giving 4. Values up to 9, every negative included, give 1. Long.MAX_VALUE stops the
		 	// scan at 19.
		 	while(value > NINES[index]) { index++; }
		 	return index + 1;
	}

  /**
   * Write the digits of supplied long value to a char array, ending just before index digits.
   *
   * @param track  a tracking long value to write digits
   * @param digits the number of characters to write to array, including a minus sign
   * @param array a char array to fill in with digits of value
   */
  public static void writeDigits(long track, int digits, char[] array) {
    char tmp;
    long prev;
    // Digits are written right to left into array[0..digits-1], and digits counts the '-' as well:
    // -42 with digits 3 gives "-42". A larger digits pads with leading zeros (7 with 3 gives
    // "007"). A smaller one loses the high digits.
    int c, d = digits;
    boolean neg = (track < 0);
    if(neg){
      track = -track;
      d--;
    }

    while (d > 0) {
      prev = track;
      track = track / 10;

      // prev - track*10 is the remainder of prev / 10, i.e. the lowest digit.
      tmp = (char)(prev - track*10);
      tmp += '0';
      c = --digits;
      array[c] = tmp;

      d--;
    }
    if (neg) {
      c = --digits;
      array[c] = '-';
    }
  }

  /**
   * Clip a Line Segment's start to the bounding rectangle, or return false if no clipped start was found.
   *
   * @param origin The top left corner of the rectangle to consider
   * @param corner The bottom right corner of the rectangle to consider
   * @param segmentOrigin The beginning of the line segment to bound
   * @param segmentEnd The ending of the line segment to bound
   * @param clipped The clipped start point of the segment
   * @param edge The axial description of the edge with which the line was clipped, where (-1, 0) is left, (0, -1) is top, (1, 0) is right and (0, 1) is bottom; (0, 0) if the start is inside.
   * @return true if the segment starts inside the rectangle or enters it through one of its edges.
   */
  public static boolean clipSegmentToRect(IntPoint origin, IntPoint corner, IntPoint segmentOrigin, IntPoint segmentEnd, IntPoint clipped, IntPoint edge) {
    int left = origin.x;
    int top = origin.y;
    int right = corner.x;
    int bottom = corner.y;
    // A start strictly inside is its own clip point. A start on an edge counts as outside and goes
    // through the edge tests.
    if(!(segmentOrigin.x <= left || segmentOrigin.x >= right || segmentOrigin.y <= top || segmentOrigin.y >= bottom)) {
      clipped.copyFrom(segmentOrigin);
      edge.set(0, 0);
      return true;
    }

    // Check each potential intersection; vertical edges first, then horizontal ones
    int h, v;
    // Only the vertical edge the segment moves toward is tried. Horizontal edges are tried
    // afterwards, and only if that edge gave no entry point.
    if(segmentOrigin.x < segmentEnd.x && left >= segmentOrigin.x && segmentEnd.x > left){
      // If both ends are above the top, or both below the bottom, the segment never enters, so the
      // search stops.
      if(segmentEnd.y <= top && segmentOrigin.y <= top) return false;
      if(segmentEnd.y >= bottom && segmentOrigin.y >= bottom) return false;
      h = left;
      // Integer division truncates toward zero: from (0,0) to (10,10) with left = 5, v = 0 + 5 *
      // 10 / 10 = 5.
      v = segmentOrigin.y + (left - segmentOrigin.x) * (segmentEnd.y - segmentOrigin.y) / (segmentEnd.x - segmentOrigin.x);
      if (v >= top && v <= bottom) {
        edge.set(-1, 0);
        clipped.set(h, v);
        return true;
      }
    } else if(segmentOrigin.x > segmentEnd.x && segmentOrigin.x >= right && segmentEnd.x < right){
      if(segmentEnd.y <= top && segmentOrigin.y <= top) return false;
      if(segmentEnd.y >= bottom && segmentOrigin.y >= bottom) return false;
      h = right;
      v = segmentOrigin.y + (right - segmentOrigin.x) * (segmentEnd.y - segmentOrigin.y) / (segmentEnd.x - segmentOrigin.x);
      if (v >= top && v <= bottom) {
        edge.set(1, 0);
        clipped.set(h, v);
        return true;
      }
    }
    // When the start lies beyond a corner, a miss on the vertical edge still falls through to this
    // test.
    if(segmentOrigin.y < segmentEnd.y && top >= segmentOrigin.y && segmentEnd.y > top){
      if(segmentEnd.x <= left && segmentOrigin.x <= left) return false;
      if(segmentEnd.x >= right && segmentOrigin.x >= right) return false;
      v = top;
      h = segmentOrigin.x + (top - segmentOrigin.y) * (segmentEnd.x - segmentOrigin.x) / (segmentEnd.y - segmentOrigin.y);
      if (h >= left && h <= right) {
        edge.set(0, -1);
        clipped.set(h, v);
        return true;
      }
    } else if(segmentOrigin.y > segmentEnd.y && segmentOrigin.y >= bottom && segmentEnd.y < bottom){
      if(segmentEnd.x <= left && segmentOrigin.x <= left) return false;
      if(segmentEnd.x >= right && segmentOrigin.x >= right) return false;
      v = bottom;
      h = segmentOrigin.x + (bottom - segmentOrigin.y) * (segmentEnd.x - segmentOrigin.x) / (segmentEnd.y - segmentOrigin.y);
      if (h >= left && h <= right) {
        edge.set(0, 1);
        clipped.set(h, v);
        return true;
      }
    }
    return false;
  }
}
