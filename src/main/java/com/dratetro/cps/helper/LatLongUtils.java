package com.dratetro.cps.helper;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.app.android.dratetro.base.data.Frontend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * This class contains several utility functions for working with <code>LatLong</code> objects.
 *
 */
public final class LatLongUtils {
	/**
	 * Maximum valid latitude in degrees.
	 */
	public static final double LATITUDE_MAX = 90;

	/**
	 * Minimum valid latitude in degrees.
	 */
	public static final double LATITUDE_MIN = -90;

	/**
	 * Maximum valid longitude in degrees.
	 */
	public static final double LONGITUDE_MAX = 180;

	/**
	 * Minimum valid longitude in degrees.
	 */
	public static final double LONGITUDE_MIN = -180;

	/**
	 * Earth's equatorial radius in meters.
	 */
	public static final double EQUATORIAL_RADIUS = 6378137;

	/**
	 * Converts the given latitude or longitude coordinate in microdegrees (millionth of a degree)
	 * to degrees.
	 *
	 * @param coordinate the value in microdegrees.
	 * @return the value in degrees.
	 */
	public static double microdegreesToDegrees(int coordinate) {
		// Example: 52520000 microdegrees gives 52.52 degrees; the 1000000.0 literal forces
		// floating division, so the fraction is kept.
		return coordinate / 1000000.0;
	}

	/**
	 * Converts the given latitude or longitude coordinate in degrees to microdegrees
	 * (millionth of a degree).
	 *
	 * @param coordinate the value in degrees.
	 * @return the value in microdegrees.
	 */
	public static int degreesToMicrodegrees(double coordinate) {
		// The cast truncates toward zero: 52.5200009 gives 52520000. Any value within ±180 degrees
		// fits in an int (±180000000).
		return (int) (coordinate * 1000000);
	}

	/**
	 * Converts meters to degrees of longitude at the given latitude, using a circumference of 2πR
	 * ≈ 40075017 m. At the equator 1000 m gives about 0.008983°; at latitude 60 (cos = 0.5) it
	 * gives about 0.017966°. Near ±90 the divisor approaches zero, so the result grows without
	 * bound.
	 */
	public static double longitudeDistance(double meters, double latitude) {
		return (360 * meters) / (Math.cos(Math.toRadians(latitude)) * (EQUATORIAL_RADIUS * 2 * Math.PI));
	}

	/**
	 * @param meters the meters to convert to a latitude measurement
	 * @return the latitude measurement for the given latitude in meters
	 */
	public static double latitudeDistance(double meters) {
		// Example: 1000 m gives about 0.008983 degrees of latitude.
		return (360 * meters) / (EQUATORIAL_RADIUS * 2 * Math.PI);
	}

	/**
	 * Parses and validates a String that contains latitude and longitude coordinates.
	 *
	 * @param latLongString a string that contains latitude and longitude coordinates (separated by a comma).
	 * @return a LatLong with the parsed latitude and longitude coordinates.
	 * @throws IllegalArgumentException if the string cannot be parsed.
	 */
	public static LatLong fromString(String latLongString) {
		// The first value is latitude and the second longitude, for example "52.52,13.40". No
		// range check is applied here.
		double[] coordinates = parseCoordinateString(latLongString, 2);
		return new LatLong(coordinates[0], coordinates[1]);
	}

	/**
	 * Validates a latitude coordinate.
	 *
	 * @param latitude a latitude coordinate.
	 * @throws IllegalArgumentException if the coordinate is invalid.
	 */
	public static void validateLatitude(double latitude) {
		// The explicit NaN test is needed because every comparison with NaN is false. Infinities
		// fail the range test.
		if (Double.isNaN(latitude) || latitude < LATITUDE_MIN || latitude > LATITUDE_MAX) {
			throw new IllegalArgumentException("invalid latitude: " + latitude);
		}
	}

	/**
	 * Validates a longitude coordinate.
	 *
	 * @param longitude a longitude coordinate.
	 * @throws IllegalArgumentException if the coordinate is invalid.
	 */
	public static void validateLongitude(double longitude) {
		if (Double.isNaN(longitude) || longitude < LONGITUDE_MIN || longitude > LONGITUDE_MAX) {
			throw new IllegalArgumentException("invalid longitude: " + longitude);
		}
	}

	/**
	 * Splits a String into an array of doubles.
	 *
	 * @param coordinateString the string to be split.
	 * @param expectedCoordinates the desired number of coordinates.
	 * @return the array of doubles.
	 * @throws IllegalArgumentException if the number of coordinates is invalid or not equal to {@code expectedCoordinates}.
	 */
	public static double[] parseCoordinateString(String coordinateString, int expectedCoordinates) {
		// Commas are returned as tokens, so every even-position token must be a value and every
		// odd one a comma. The flag is true when the last token read was a comma or nothing has
		// been read. An empty string, a leading or trailing comma, or ",," leaves it true and
		// throws the delimiter error; "1,,2" throws the same error.
		StringTokenizer tokenizer = new StringTokenizer(coordinateString, ",", true);
		List<String> coordinateList = new ArrayList<String>(expectedCoordinates);
		boolean delimiterMissing = true;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			delimiterMissing = !delimiterMissing;
			if (delimiterMissing) {
				continue;
			}
			coordinateList.add(token);
		}
		if (delimiterMissing) {
			throw new IllegalArgumentException("invalid coordinate delimiter: " + coordinateString);
		} else if (coordinateList.size() != expectedCoordinates) {
			throw new IllegalArgumentException("invalid number of coordinate values: " + coordinateString);
		}
		double[] coordinateValues = new double[expectedCoordinates];
		for (int i = 0; i < coordinateValues.length; ++i) {
			// A non-numeric field throws NumberFormatException, which is itself an
			// IllegalArgumentException.
			coordinateValues[i] = Double.parseDouble(coordinateList.get(i));
		}
		return coordinateValues;
	}

	//-------------------------------------------------------------------------------------------

	/**
	 * Hidden constructor to prevent instantiation.
	 *
	 * @throws IllegalStateException always.
	 */
	private LatLongUtils() {
		throw new IllegalStateException();
	}

	/**
	 * This is the z-component of (A−O)×(B−O), with latitude as the first axis and units of degrees
	 * squared. It is positive when O→A→B turns counter-clockwise in the (lat, lon) plane.
	 */
	public static double cross(LatLong O, LatLong A, LatLong B) {
		return (A.latitude - O.latitude) * (B.longitude - O.longitude)
				       - (A.longitude - O.longitude) * (B.latitude - O.latitude);
	}

	/**
	 * This is the dot product of (O−A) and (B−O). It is positive when B lies beyond O as seen from
	 * A, which means the perpendicular foot from B falls outside the segment on O's side.
	 */
	public static double dot(LatLong A, LatLong O, LatLong B) {
		return (O.latitude - A.latitude) * (B.latitude - O.latitude) + (O.longitude - A.longitude) * (B.longitude - O.longitude);
	}

	/**
	 * Returns the great-circle distance in meters. Utils.distance takes longitude before latitude.
	 */
	public static double distance(LatLong A, LatLong B) {
		return Utils.distance(A.longitude, A.latitude, B.longitude, B.latitude);
	}

	public static double distance(@NotNull LatLong depotPosition, @NotNull Backend.LatLong positionLatLon) {
		return Utils.distance(depotPosition.longitude, depotPosition.latitude, positionLatLon.getLon(), positionLatLon.getLat());
	}

	public static double distance(@NotNull Frontend.Location position, @NotNull Backend.LatLong positionLatLon) {
		return Utils.distance(position.getLongitude(), position.getLatitude(), positionLatLon.getLon(), positionLatLon.getLat());
	}

	/**
	 * Intersects two circles whose radii are in meters. dist is in meters, while dx and dy are in
	 * degrees. Returns null when the circles are apart, when one circle lies inside the other, or
	 * when they coincide. On exact outer tangency the result has one point and element 1 stays
	 * null. Example in plane units: dist=10, r1=6, r2=8 gives a=(36−64+100)/20=3.6 and
	 * h=√(36−12.96)=4.8.
	 */
	public static LatLong[] scxsc(LatLong center1, double r1, LatLong center2, double r2) {
		double dx = center2.latitude - center1.latitude;
		double dy = center2.longitude - center1.longitude;
		double dist = distance(center1, center2);
		String distMessage = "dist: " + dist;
		//check solvability
		if (dist > r1 + r2) {
			// no solution. circles do not intersect.
			return null;
		}
		if (dist < Math.abs(r1 - r2)) {
			// no solution. one circle is contained in the other
			return null;
		}

		//check degenerate cases: same circle. -> |p1p2| == 0 && r1 ==r2
		if (dist == 0.0 && r1 == r2) {
			// no solution. circles coincide.
			return null;
		}

		LatLong[] retVal = new LatLong[2];
		/* find intersections p_{3} */
		double a = (Math.pow(r1, 2) - Math.pow(r2, 2) + Math.pow(dist, 2)) / (2.0 * dist);
		// abs keeps sqrt from returning NaN when r1²−a² rounds slightly negative near tangency.
		double h = Math.sqrt(Utils.abs(Math.pow(r1, 2) - Math.pow(a, 2)));

		String intersectionMessage = "a: " + a + " h:" + h;

		// P3 is on the line defined by the intersection points.
		// Intersects the line p1p2 at a distance a from p1
		// In our case we know that the intersection points are on the connecting line
		// well also know that the h is the distance to the intersection points orthogonal
		// to the connencting line.
		// so we have the intersection on the line and orthogonal is also the direction.
		// p3 = p1 + a * (dx, dy) / |p1p2|

		//check degenerate case where the circles touch in a single point

		LatLong p3 = new LatLong(center1.latitude + (dx * a / dist), center1.longitude + (dy * a / dist));
		// This is an exact floating-point comparison, so the single-point case is taken only when
		// the sum matches bit for bit.
		if (dist == r1 + r2) {
			retVal[0] = p3;
		} else {

			// orth direction and distance x h
			double x3 = -dy * (h / dist); // only the distance is called h the direction is the normal from p1p2
			// (−dy, dx) is the connecting direction rotated 90°. The two results are mirror images
			// across the line joining the centers.
			double y3 = dx * (h / dist);

			// calculate the intersection points in the xy coordinate system
			retVal[0] = new LatLong(p3.latitude + x3, p3.longitude + y3);
			retVal[1] = new LatLong(p3.latitude - x3, p3.longitude - y3);
		}
		return retVal;

	}

	/**
	 * Arrays.sort reorders the caller's array in place and requires LatLong elements to be
	 * mutually comparable. An empty array throws ArrayIndexOutOfBoundsException at the next line,
	 * before centerOfPolygon's null case is reached. The last sorted point is the pivot, and the
	 * points are ordered by turn2Pole from it.
	 */
	public static LatLong getPolygoneMiddleFromPoints(LatLong[] latLongs) {

		ArrayList<SortableLatLong> sortableLatLongs = new ArrayList<SortableLatLong>();
		Arrays.sort(latLongs);

		LatLong center = latLongs[latLongs.length - 1];

		for (LatLong latLong : latLongs) {
			sortableLatLongs.add(new SortableLatLong(center, latLong));
		}
		Collections.sort(sortableLatLongs);
		LatLong[] sortedPoints = new LatLong[sortableLatLongs.size()];
		int j = 0;
		for (SortableLatLong latLong : sortableLatLongs) {
			sortedPoints[j] = latLong.point;
			j++;
		}

		return centerOfPolygon(sortedPoints);
	}

	/**
	 * @param A from
	 * @param B to
	 * @param C point
	 * @param isSegment whether AB is a segment instead of an infinite line
	 * @return distance from Point C to Line AB. If isSegment and the perpendicular point lies outside the segment,
	 * the distance to the nearer end point is returned.
	 */
	public static double linePointDist(LatLong A, LatLong B, LatLong C, boolean isSegment) {
		LatLong ab = new LatLong(B.latitude - A.latitude, B.longitude - A.longitude);
		LatLong ac = new LatLong(C.latitude - A.latitude, C.longitude - A.longitude);
		double dist = distance(add2(A, multiply2(ab, dot2(ac, ab) / dot2(ab, ab))), C);
		if (isSegment) {
			if (dot(A, B, C) > 0) {
				return distance(B, C);
			}
			if (dot(B, A, C) > 0) {
				return distance(A, C);
			}
		}
		return Utils.abs(dist);
	}

	/**
	 * This is an even-odd ray cast toward increasing longitude. j trails i and starts at the last
	 * vertex, so the closing edge is tested without repeating the first point. An empty polygon
	 * returns false.
	 */
	public static boolean hittestPolygon(LatLong[] polygone, LatLong point) {

		// Shift all coordinates to positive values before testing
		{
			final double latitude = point.latitude + 90;
			final double longitude = point.longitude + 180;

			boolean ret = false;
			int i;
			int j;
			for (i = 0, j = polygone.length - 1; i < polygone.length; j = i++) {
				final double latitudePolygoneI = polygone[i].latitude + 90;
				final double longitudePolygoneI = polygone[i].longitude + 180;
				final double latitudePolygoneJ = polygone[j].latitude + 90;
				final double longitudePolygoneJ = polygone[j].longitude + 180;
				// The straddle test guarantees the two latitudes differ, so the division below
				// cannot be by zero. The strict '>' makes a vertex that lies exactly on the
				// point's latitude count for only one of its two edges.
				if ((latitudePolygoneI > latitude) != (latitudePolygoneJ > latitude) &&
						        (longitude < (longitudePolygoneJ - longitudePolygoneI) * (latitude - latitudePolygoneI) / (latitudePolygoneJ - latitudePolygoneI) + longitudePolygoneI)) {
					ret = !ret;
				}
			}
			return ret;
		}
	}

	/**
	 * radius is in meters, because distance returns great-circle meters.
	 */
	public static boolean hittestCircleWithPoint(LatLong position, double radius, LatLong point) {
		// check if distance from point to pos is <= radius
		return distance(position, point) <= radius;
	}

	/**
	 * This works in the flat degree plane, so distance is in degrees, not meters. Equal start and
	 * end points give 0/0, so both coordinates become NaN.
	 */
	public static LatLong PointOnVectorWithDistance(LatLong startPoint, LatLong endPoint, double distance) {
		double dx = endPoint.latitude - startPoint.latitude;
		double dy = endPoint.longitude - startPoint.longitude;
		double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		double xm = distance * (dx / dist);
		double ym = distance * (dy / dist);

		return new LatLong(startPoint.latitude + xm, startPoint.longitude + ym);
	}

	/**
	 * This is a plain mean with no wrap handling: longitudes 179 and −179 average to 0.
	 */
	public static LatLong middle(LatLong first, LatLong second) {
		double middleLatitude = (first.latitude + second.latitude) / 2;
		double middleLongitude = (first.longitude + second.longitude) / 2;
		return new LatLong(middleLatitude, middleLongitude);
	}

	/**
	 * Returns the initial great-circle bearing, clockwise from north. Utils.mod returns an int, so
	 * the result is whole degrees; for example −45.7 becomes 314.
	 */
	public static double getBearing(LatLong source, LatLong destination) {
		double lat1 = Math.toRadians(source.latitude);
		double lat2 = Math.toRadians(destination.latitude);
		double dLon = Math.toRadians(destination.longitude - source.longitude);

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

		double bearing = Math.atan2(y, x);

		bearing = Math.toDegrees(bearing);
		bearing = Utils.mod(bearing + 360, 360);

		return bearing;
	}

	/**
	 * distance is in meters, turned into radians over a radius of 6378.137 km, and bearing is in
	 * degrees clockwise from north.
	 */
	public static LatLong getPosFromBearingAndDistance(LatLong geoPoint, double distance, double bearing) {

		double latitude = Utils.rad(geoPoint.latitude);
		double longitude = Utils.rad(geoPoint.longitude);
		double radiantDistance = distance / 1000 / 6378.137;
		double radiantBearing = Utils.rad(bearing);
		double resLatitude = Math.asin(Math.sin(latitude) * Math.cos(radiantDistance)
				                               + Math.cos(latitude) * Math.sin(radiantDistance) * Math.cos(radiantBearing));

		double a = Math.atan2(Math.sin(radiantBearing) * Math.sin(radiantDistance) * Math.cos(latitude),
				Math.cos(radiantDistance) - Math.sin(latitude) * Math.sin(resLatitude));

		// The sum is at least π, so % sees a positive operand and the longitude lands in [−π, π).
		double resLongitude = (longitude + a + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

		return new LatLong(Utils.deg(resLatitude), Utils.deg(resLongitude));

	}

	/**
	 * Example: 350 and 10 give |mod(520,360)−180| = |160−180| = 20. The result is in [0,180] whole
	 * degrees, because Utils.mod truncates.
	 */
	public static double smallestAngle(double direction1, double direction2) {
		return Utils.abs(Utils.mod(direction1 - direction2 + 180, 360) - 180);
	}

	/**
	 * Returns the rhumb-line (Mercator) bearing from start to currentPos, plus 180, which is the
	 * bearing from currentPos back toward start, in [0,360). dLong is first wrapped to the shorter
	 * way round. A latitude of ±90 makes the tangent infinite.
	 */
	public static double turn2Pole(LatLong start, LatLong currentPos) {
		double dLong = Utils.rad(currentPos.longitude) - Utils.rad(start.longitude);

		double dPhi = Math.log(Math.tan(Utils.rad(currentPos.latitude) / 2 + Math.PI / 4)
				                       / Math.tan(Utils.rad(start.latitude) / 2 + Math.PI / 4));

		if (Math.abs(dLong) > Math.PI) {
			if (dLong > 0.0) {
				dLong = -(2 * Math.PI - dLong);
			} else {
				dLong = (2 * Math.PI + dLong);
			}
		}

		return (((Utils.deg(Math.atan2(dLong, dPhi)) + 360) % 360) + 180) % 360;
	}

	/**
	 * Averages unit vectors on the sphere, so the result does not depend on vertex order. Null
	 * vertices and those failing isCorrect are skipped but still counted; scaling all three sums
	 * alike leaves both atan2 results unchanged. If nothing is valid, or the vectors cancel, the
	 * result is (0, 0).
	 */
	public static LatLong centerOfPolygon(LatLong... vertices) {
		int count = vertices.length;
		if (count == 0) {
			return null;
		}

		double xAvg = 0.0;
		double yAvg = 0.0;
		double zAvg = 0.0;

		for (LatLong latLong : vertices) {
			if (latLong != null && latLong.isCorrect()) {
				xAvg += Math.cos(Utils.rad(latLong.latitude)) * Math.cos(Utils.rad(latLong.longitude));
				yAvg += Math.cos(Utils.rad(latLong.latitude)) * Math.sin(Utils.rad(latLong.longitude));
				zAvg += Math.sin(Utils.rad(latLong.latitude));
			}
		}
		xAvg /= count;
		yAvg /= count;
		zAvg /= count;

		double lat = Math.atan2(zAvg, Math.sqrt(Math.pow(xAvg, 2) + Math.pow(yAvg, 2)));
		double lon = Math.atan2(yAvg, xAvg);

		return new LatLong(Utils.deg(lat), Utils.deg(lon));
	}

	/**
	 * Rotates counter-clockwise by angle radians about (centerX, centerY), with lat as x. Example:
	 * (1,0) about (0,0) by π/2 gives (0,1).
	 */
	public static double[] rotatePoint(double centerX, double centerY, double lat, double lon, double angle) {
		double[] retVal = new double[2];
		retVal[0] = (lat - centerX) * Math.cos(angle) + centerX - (lon - centerY) * Math.sin(angle);
		retVal[1] = centerY + (lat - centerX) * Math.sin(angle) + (lon - centerY) * Math.cos(angle);
		return retVal;
	}

	/**
	 * Projects p onto AB with t clamped to [0,1]. At either end it returns the A or B instance
	 * itself. If A equals B, both dot products are 0, so A is returned.
	 */
	public static LatLong nearestPointOnSegment(LatLong A, LatLong B, LatLong p) {
		LatLong ap = new LatLong(p.latitude - A.latitude, p.longitude - A.longitude);
		LatLong ab = new LatLong(B.latitude - A.latitude, B.longitude - A.longitude);

		double ab2 = dot2(ab, ab);
		double ap_ab = dot2(ap, ab);

		double t = ap_ab / ab2;
		if (ap_ab <= 0.0) {
			return A;
		} else if (ab2 <= ap_ab) {
			return B;
		}
		//add vector times t
		return add2(A, multiply2(ab, t));
	}

	public static LatLong add2(LatLong A, LatLong B) {
		return new LatLong(A.latitude + B.latitude, A.longitude + B.longitude);
	}

	public static double dot2(LatLong A, LatLong B) {
		return A.latitude * B.latitude + A.longitude * B.longitude;
	}

	public static LatLong multiply2(LatLong A, double t) {
		return new LatLong(A.latitude * t, A.longitude * t);
	}

	/**
	 * compareTo recomputes turn2Pole for both points on every comparison.
	 */
	private static class SortableLatLong implements Comparable<SortableLatLong> {
		public LatLong point;
		private final LatLong base;

		public SortableLatLong(LatLong base, LatLong point) {
			this.point = point;
			this.base = base;
		}

		@Override
		public int compareTo(SortableLatLong sortableLatLong) {
			double bearing1 = turn2Pole(base, point);
			double bearing2 = turn2Pole(base, sortableLatLong.point);

			if (bearing1 > bearing2) {
				return 1;
			} else if (bearing1 < bearing2) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
