/*
 * Thins a track with the Douglas-Peucker method. simplify puts the whole index range on an
 * explicit stack. simplifySegment then pops ranges and either marks every inner point of a range
 * for exclusion or splits the range at its farthest point. simplify finally copies the points that
 * are unmarked or flagged into a new list. SegmentStack replaces recursion with two index arrays
 * sized to the track and lives only for one call. Distances come from TileMath.distance, squared
 * or plain according to the flag, and the tolerance is squared to match when the flag is set.
 */
package sollerix.lib.gps.simplify;

import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

/**
 * Reduces the number of points of a track with the Douglas-Peucker algorithm.
 * Flagged points are always kept.
 */
public class TrackSimplifier
{
	/**
	 * Uses squared distances, so a tolerance t is compared against distances as t*t.
	 */
	public static TrackPointList simplify(
			float tolerance,
			TrackPointList trackSource)
	{
		return simplify(
				tolerance,
				trackSource,
				true);
	}
	
	public static TrackPointList simplify(
			float tolerance,
			TrackPointList trackSource,
			boolean useSquaredDistance)
	{
		// A zero tolerance, or a track of fewer than three points, returns the source list object
		// itself instead of a new list.
		TrackPointList result = trackSource;
		if (tolerance != 0)
		{
			int i;
			int firstIndex = 0;
			int lastIndex = trackSource.size() - 1;
			float squaredTolerance = tolerance * tolerance;
			TrackPointList buildTrack = new TrackPointList();
			SegmentStack segmentStack = new SegmentStack();
			if (lastIndex - firstIndex > 1)
			{
				// Indexed by point position; an entry left false means the point is kept.
				boolean[] markForExclusion = new boolean[lastIndex + 1];
				segmentStack.starts = new int[lastIndex + 1];
				segmentStack.ends = new int[lastIndex + 1];
				// top 0 with bottom -1 holds exactly one entry, the full range; the stack counts
				// as empty once top drops below 0.
				segmentStack.top = 0;
				segmentStack.bottom = segmentStack.top - 1;
				segmentStack.starts[segmentStack.top] = firstIndex;
				segmentStack.ends[segmentStack.top] = lastIndex;
				simplifySegment(
						markForExclusion,
						trackSource,
						segmentStack,
						(useSquaredDistance ? squaredTolerance : tolerance),
						useSquaredDistance);
				for (i = firstIndex; i <= lastIndex; i++)
				{
					TrackPoint tp = trackSource.get(i);
					// Flagged points survive even when a range around them was marked.
					if (tp.isFlagged() || (!markForExclusion[i]))
					{
						buildTrack.add(tp);
					}
				}
				trackSource = buildTrack;
			}
			result = trackSource;
		}
		return result;
	}
	
	/**
	 * Takes the tolerance from the stored preference and compares squared distances.
	 */
	public static TrackPointList simplifyWithPreference(TrackPointList trackSource)
	{
		return simplify(
				Preferences.getInstance().getGpsTrackGeneralization(),
				trackSource,
				true);
	}
	
	private static void simplifySegment(
			boolean[] markForExclusion,
			TrackPointList trackSource,
			SegmentStack segmentStack,
			float tolerance,
			boolean useSquaredDistance)
	{
		int index;
		
		while (!segmentStack.isEmpty())
		{
			SegmentStack.Segment seg = segmentStack.pop();
			int start = seg.start;
			// A range of two adjacent points has no inner points and is simply dropped from the
			// stack.
			if (seg.end - seg.start > 1)
			{
				double maxDistance = 0;
				int maxDistanceIndex = 0;
				double startLon = trackSource.get(seg.start).getLongitude();
				double startLat = trackSource.get(seg.start).getLatitude();
				double endLon = trackSource.get(seg.end).getLongitude();
				double endLat = trackSource.get(seg.end).getLatitude();
				double deltaLon = endLon - startLon;
				double deltaLat = endLat - startLat;
				if (deltaLon != 0 || deltaLat != 0)
				{
					// m is the inverse squared chord length, so y = n*m is the point's projection
					// as a fraction of the chord: with start (0,0), end (2,0) and point (1,1), n=2
					// and m=0.25, so y=0.5 and the distance is measured to (1,0).
					double m = 1 / (deltaLon * deltaLon + deltaLat * deltaLat);
					for (index = seg.start + 1; index <= seg.end - 1; index++)
					{
						double calculatedDistance;
						double tempLon = trackSource.get(index).getLongitude();
						double tempLat = trackSource.get(index).getLatitude();
						double n = (tempLon - startLon) * deltaLon + (tempLat - startLat) * deltaLat;
						double y = n * m;
						// A negative y puts the foot before the start, so the start point is
						// nearest; y above 1 likewise measures to the end point.
						if (y < 0)
						{
							calculatedDistance = TileMath.distance(
									useSquaredDistance,
									tempLat,
									tempLon,
									startLat,
									startLon);
						}
						else
						{
							if (y > 1)
							{
								calculatedDistance = TileMath.distance(
										useSquaredDistance,
										endLat,
										endLon,
										tempLat,
										tempLon);
							}
							else
							{
								calculatedDistance = TileMath.distance(
										useSquaredDistance,
										tempLat,
										tempLon,
										startLat + y * deltaLat,
										startLon + y * deltaLon);
							}
						}
						if (calculatedDistance > maxDistance)
						{
							maxDistanceIndex = index;
							maxDistance = calculatedDistance;
						}
					}
				}
				else
				{
					// Ignore consecutive identical points
					markForExclusion[seg.end] = true;
					// When a range starts and ends on the same coordinates, its end is marked and
					// the range is retried one point shorter.
					segmentStack.push(start, seg.end - 1);
					continue;
				}
				
				// A zero tolerance is replaced by a tenth of the first measured maximum, and that
				// value then holds for every later range in this call.
				if (tolerance == 0)
				{
					tolerance = (float)(maxDistance / 10);
				}
				// Within tolerance every inner point is marked; otherwise the farthest point
				// becomes the shared endpoint of two new ranges.
				if (maxDistance < tolerance)
				{
					for (index = seg.start + 1; index <= seg.end - 1; index++)
					{
						markForExclusion[index] = true;
					}
				}
				else
				{
					segmentStack.push(seg.start, maxDistanceIndex);
					segmentStack.push(maxDistanceIndex, seg.end);
				}
			}
		}
	}
	
	private static class SegmentStack
	{
		public int top;
		public int bottom;
		public int[] starts;
		public int[] ends;
		
		/**
		 * Returns a fresh Segment copied from the top entry; callers test isEmpty first.
		 */
		public Segment pop()
		{
			Segment seg = new Segment();
			seg.start = starts[top];
			seg.end = ends[top];
			top--;
			return seg;
		}
		
		public void push(int start, int end)
		{
			top++;
			starts[top] = start;
			ends[top] = end;
		}
		
		public boolean isEmpty()
		{
			return (top <= bottom);
		}
		
		public class Segment
		{
			public int start;
			public int end;
		}
	}
}
