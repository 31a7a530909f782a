/*
 * Holds a postal address with its coordinates kept as strings, writes it out as an <address> XML
 * element, and rebuilds one through the companion factory from either that XML or a
 * comma-separated "latitude,longitude[,street]" string. Street number and street name go through
 * removeUnprintableCharacters whenever they are set or read, so once non-null they hold only
 * letters, digits, '&' and spaces. blank decides whether toString prints anything, and latLng
 * turns the coordinate strings into a map point, using a fixed fallback when they do not parse.
 */
package com.selriria.library.domain

import android.util.Log
import com.selriria.library.xml.AddressParser
import com.google.android.gms.maps.model.LatLng

class AddressK {
    var streetNumber: String? = ""
    get() {
        field = removeUnprintableCharacters(field);
        return field;
    }
    set(value) {
        field = removeUnprintableCharacters(value);
    }

    var streetName: String? = ""
    get() {
        field = removeUnprintableCharacters(field);
        return field;
    }
    set(value) {
        field = removeUnprintableCharacters(value);
    }
    var city = ""
    var state = ""
    var zipCode = ""
    var latitude = ""
    var longitude = ""
    var copyFrom = ""
    var isIntersection = false

    // The first whitespace-separated token is the street number, the rest is the street name.
    fun setStreet(street: String) {
        // For "12 Main St" this gives number "12" and name "Main St"; a single token leaves both
        // fields unchanged.
        val parts = street.split("\\s+".toRegex())
        if (parts.size > 1) {
            streetNumber = parts[0]
            // The name is cut from the original string rather than rebuilt from parts, so spacing
            // inside it is kept.
            streetName = street.substring(parts[0]!!.length).trim { it <= ' ' }
        }
    }

    fun toXML(): String {
        var xml = StringBuilder()

        xml.append("<address>")

        streetName = removeUnprintableCharacters(streetName)
        streetNumber = removeUnprintableCharacters(streetNumber)

        xml.append(String.format("<streetNumber>%s</streetNumber>", escapeXml(streetNumber)))
        xml.append(String.format("<streetName>%s</streetName>", escapeXml(streetName)))
        xml.append(String.format("<city>%s</city>", escapeXml(city)))
        xml.append(String.format("<state>%s</state>", escapeXml(state)))
        xml.append(String.format("<zipCode>%s</zipCode>", escapeXml(zipCode)))
        xml.append(String.format("<latitude>%s</latitude>", escapeXml(latitude)))
        xml.append(String.format("<longitude>%s</longitude>", escapeXml(longitude)))
        xml.append(String.format("<copyFrom>%s</copyFrom>", escapeXml(copyFrom)))

        xml.append("</address>")

        return xml.toString()

    }

    private fun escapeXml(s: String?): String? {
        // '&' must be replaced first, or the entities added by the later steps would be escaped
        // again, turning "<" into "&amp;lt;".
        return s?.replace("&", "&amp;")
            ?.replace("<", "&lt;")
            ?.replace(">", "&gt;")
            ?.replace("\"", "&quot;")
            ?.replace("'", "&apos;")
    }

    fun blank(): Boolean {
        // State is not checked, so an address with only a state still counts as blank.
        return if ((this.streetNumber == "") &&
            (this.streetName == "") &&
            (this.city == "") &&
            (this.zipCode == "")) {

            true
        }
        else {
            false
        }
    }

    override fun toString(): String {
        var text = ""

        if (!blank()) {
            // Number "12", name "Main St", city "Reno", state "NV" and zip "89501" give "12 Main
            // St, Reno, NV 89501"; empty parts keep their separators, and only the outer
            // whitespace is trimmed.
            text = String.format("%s %s, %s, %s %s", streetNumber, streetName, city, state, zipCode)
            text = text.trim { it <= ' ' }
        }

        return text;
    }

    companion object {
        private val TAG = Address::class.java.toString()

        // Accepts either an <address> XML element or "latitude,longitude[,street]".
        fun factory(xml: String?): Address {
            // Escape bare ampersands so the XML parser accepts them; entities that toXML wrote stay
            val replaceRegex = "&(?!(amp|lt|gt|quot|apos);)".toRegex()
            // "A & B" becomes "A &amp; B", while an existing "&lt;" is left as it is.
            val xmlSafe = xml?.replace(replaceRegex, "&amp;")
            var address = Address()

            Log.d(TAG, "factory: xml: " + xmlSafe);

            if (xmlSafe == null) {
                return address
            }
            // Only input that starts exactly with "<address>" goes to the parser; a null parse
            // result returns the empty Address.
            if (xmlSafe.startsWith("<address>")) {
                val parser = AddressParser()
                val ret = parser.getAddress(xmlSafe)
                Log.d(TAG, "factory: ret: " + ret);
                if (ret != null) {
                    address = ret
                }
            }
            else {
                var split = "\\,".toRegex()
                // "36.1,-115.2,12 Main St" gives latitude "36.1", longitude "-115.2" and street
                // "12 Main St"; a street containing a comma is cut at that comma, because only
                // parts[2] is used.
                var parts = xmlSafe.split(split)

                if (parts.size < 2) {
                    return address
                }
                address.latitude = parts[0]
                address.longitude = parts[1]

                if (parts.size > 2) {
                    address.setStreet(parts[2].trim { it <= ' ' })
                }
            }

            return address
        }

        // Replaces everything except letters, digits, '&' and spaces with a space.
        fun removeUnprintableCharacters(s: String?): String? {
            var result = s

            if (s != null) {
                // Punctuation becomes a space, so "12-B" turns into "12 B".
                var specialCharactersRegex = "[^A-Za-z0-9& ]".toRegex()

                result = s?.replace(specialCharactersRegex, " ")
            }

            return result
        }
    }

    val latLng: LatLng
        get() {
            var lat: Double
            var lon: Double


            try {
                // An empty or non-numeric string throws here and is handled by the fallback below.
                lat = latitude.toDouble()
                lon = longitude.toDouble()
            }
            catch (e: Exception) {
                // Fall back to a fixed default location
                lat = "36.1449856".toDouble()
                lon = "-115.13950060000002".toDouble()
            }

            return LatLng(lat, lon)
        }
}
