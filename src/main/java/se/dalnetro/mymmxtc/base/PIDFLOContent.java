/*
 * Serialises a Location as a PIDF-LO presence XML document. The document holds a circle centred on
 * the latitude and longitude, with the location accuracy as its radius, plus a UTC timestamp of
 * the moment toString runs. The JVM default time zone is switched to UTC while the timestamp is
 * formatted and set back before returning.
 */
package se.dalnetro.mymmxtc.base;

import android.location.Location;
import android.util.Log;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class PIDFLOContent {
    Location _location;

    /**
     * The location must be non-null, since toString reads it without a check.
     */
    public PIDFLOContent(Location location) {
        _location = location;

    }

    public String toString() {
        TimeZone timezone = TimeZone.getDefault();
        Log.d("myMMXtc","PIDF-LO Current timezone:" +timezone);

        // Timestamp.toString() formats in the default time zone, so switch to UTC temporarily
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Log.d("myMMXtc","PIDF-LO Current timezone:" +TimeZone.getDefault());

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The Calendar's zone does not change the instant; only the default zone switched above
        // affects how the Timestamp prints.
        Timestamp timestamp = new Timestamp(cal.getTime().getTime());
        Log.d("myMMXtc","PIDF-LO Current Calendar Time Stamp:" + timestamp);

        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buf.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\"");
        buf.append(" xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\"");
        buf.append(" xmlns:gml=\"http://www.opengis.net/gml\"");
        buf.append(" xmlns:gs=\"http://www.opengis.net/pidflo/1.0\"");
        buf.append(" entity=\"pres:circle@example.com\">");
        buf.append(" <tuple id=\"circle\">");
        buf.append("  <status>");
        buf.append("   <gp:geopriv>");
        buf.append("    <gp:location-info>");
        buf.append("     <gs:Circle srsName=\"urn:ogc:def:crs:EPSG::4326\">");
        // Latitude comes first, separated from longitude by a single space, each printed with
        // Java's default double formatting.
        buf.append("      <gml:pos>" + _location.getLatitude() + " " + _location.getLongitude() + "</gml:pos>");
        buf.append("      <gs:radius uom=\"urn:ogc:def:uom:EPSG::9001\">"+ _location.getAccuracy() + "</gs:radius>");
        buf.append("     </gs:Circle>");
        buf.append("    </gp:location-info>");
        buf.append("    <gp:usage-rules/>");
        buf.append("    <gp:method>OTDOA</gp:method>");
        buf.append("   </gp:geopriv>");
        buf.append("  </status>");
        // Timestamp prints "yyyy-mm-dd hh:mm:ss.f" in UTC here; the T makes it a dateTime, and the
        // appended Z marks UTC.
        buf.append("  <timestamp>" + timestamp.toString().replace(' ', 'T') + "Z</timestamp>");
        buf.append(" </tuple>");
        buf.append("</presence>");

        Log.d("myMMXtc","PIDF-LO:" + buf.toString());

        // Restores the zone saved at the start, since the default zone is shared by the whole
        // process.
        TimeZone.setDefault(timezone);
        Log.d("myMMXtc","PIDF-LO Current timezone:" +timezone);

        return buf.toString();
    }
}
