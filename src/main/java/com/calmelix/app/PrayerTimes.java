/*
 * Computes six daily prayer moments from the sun's position for a date and place. The constructor
 * turns the date into a Julian day shifted by longitude; sunPosition gives declination and
 * equation of time for a fraction of that day; midDay, angleTime and asr turn these into hours.
 * compute runs two passes, each feeding the previous pass's hours back in as day fractions, then
 * converts the results to local minutes. NAMES lists the labels in the same order as compute's
 * result.
 */
package com.calmelix.app;

/**
 * Dependency-free prayer-time calculator.
 * Returns six prayer moments as local-time minutes-from-midnight.
 */
public final class PrayerTimes {

  public static final String[] NAMES =
      {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

  private static double dsin(double d) { return Math.sin(Math.toRadians(d)); }
  private static double dcos(double d) { return Math.cos(Math.toRadians(d)); }
  private static double dtan(double d) { return Math.tan(Math.toRadians(d)); }
  private static double darcsin(double v) { return Math.toDegrees(Math.asin(v)); }
  private static double darccos(double v) {
    // Clamping to [-1, 1] keeps rounding error, or a latitude where the sun never reaches the
    // angle, from giving NaN; it yields 0 or 180 degrees instead.
    return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, v))));
  }
  private static double darctan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
  private static double darccot(double v) { return Math.toDegrees(Math.atan(1.0 / v)); }

  private static double fix(double a, double b) {
    // Reduces a into [0, b), so fix(-30, 360) = 330 and fix(725, 360) = 5.
    a = a - b * Math.floor(a / b);
    return (a < 0) ? a + b : a;
  }

  private final double jDate, lat, lng, tz;

  private PrayerTimes(int y, int m, int d, double lat, double lng, double tz) {
    this.lat = lat;
    this.lng = lng;
    this.tz = tz;
    int year = y, month = m;
    // January and February count as months 13 and 14 of the previous year, and b applies the
    // Gregorian century leap-year correction.
    if (m <= 2) { year -= 1; month += 12; }
    double a = Math.floor(year / 100.0);
    double b = 2 - a + Math.floor(a / 4.0);
    double jdRaw = Math.floor(365.25 * (year + 4716))
        + Math.floor(30.6001 * (month + 1)) + d + b - 1524.5;
    // Subtracting lng/360 days moves to local solar time, so for lng 90 this takes off 0.25 days.
    this.jDate = jdRaw - lng / (15.0 * 24.0);
  }

  private double[] sunPosition(double jd) {
    double D = jd - 2451545.0;
    double g = fix(357.529 + 0.98560028 * D, 360);
    double q = fix(280.459 + 0.98564736 * D, 360);
    double L = fix(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g), 360);
    double e = 23.439 - 0.00000036 * D;
    double RA = darctan2(dcos(e) * dsin(L), dcos(L)) / 15.0;
    RA = fix(RA, 24);
    // Returns declination in degrees and the equation of time in hours, which is mean longitude in
    // hours minus right ascension.
    return new double[] {darcsin(dsin(e) * dsin(L)), q / 15.0 - RA};
  }

  private double midDay(double time) {
    return fix(12 - sunPosition(jDate + time)[1], 24);
  }

  private double angleTime(double angle, double time, boolean beforeNoon) {
    double decl = sunPosition(jDate + time)[0];
    double noon = midDay(time);
    // Hour angle in hours between noon and the moment the sun is angle degrees below the horizon;
    // a negative angle means above it.
    double t = darccos((-dsin(angle) - dsin(decl) * dsin(lat))
        / (dcos(decl) * dcos(lat))) / 15.0;
    return noon + (beforeNoon ? -t : t);
  }

  private double asr(double factor, double time) {
    double decl = sunPosition(jDate + time)[0];
    // The sun's altitude when a shadow is factor plus the noon shadow ratio, negated to fit
    // angleTime's sign rule.
    double angle = -darccot(factor + dtan(Math.abs(lat - decl)));
    return angleTime(angle, time, false);
  }

  /** Returns local-time minutes from midnight for FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA. */
  public static int[] compute(int year, int month, int day,
                              double lat, double lng, double tzOffsetHours) {
    PrayerTimes pt = new PrayerTimes(year, month, day, lat, lng, tzOffsetHours);
    // defaults: Fajr 18°, Isha 18°, Asr shadow factor 2
    final double fajrAngle = 18, ishaAngle = 18, asrFactor = 2;
    final double sunriseAngle = 0.833, sunsetAngle = 0.833;

    // initial guesses in hours, refined over two passes
    double[] times = {5, 6, 12, 13, 18, 18};
    for (int i = 0; i < 2; i++) {
      double[] t = new double[6];
      // Hours divided by 24 give the day fraction added to jDate.
      for (int j = 0; j < 6; j++) t[j] = times[j] / 24.0;
      times = new double[6];
      times[0] = pt.angleTime(fajrAngle, t[0], true);
      times[1] = pt.angleTime(sunriseAngle, t[1], true);
      times[2] = pt.midDay(t[2]);
      times[3] = pt.asr(asrFactor, t[3]);
      times[4] = pt.angleTime(sunsetAngle, t[4], false);
      times[5] = pt.angleTime(ishaAngle, t[5], false);
    }
    int[] out = new int[6];
    for (int i = 0; i < 6; i++) {
      double H = times[i];
      // With lng 15 and tz 1 the two shifts cancel, so a solar 12.0 stays 12.0.
      H = H + tzOffsetHours - lng / 15.0;
      H = fix(H, 24);
      // The % 1440 sends a value that rounds up to 24:00 back to 0.
      out[i] = ((int) Math.round(H * 60)) % 1440;
    }
    return out;
  }
}
