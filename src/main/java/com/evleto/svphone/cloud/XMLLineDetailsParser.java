package com.evleto.svphone.cloud;

import android.util.Xml;

import com.evleto.svphone.XMLHelper;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple XML parser for XML Line Details
 */
public class XMLLineDetailsParser {

    /**
     * We don't use namespaces
     */
    private final String ns = null;

    /**
     * Create a new XMLLineDetails parser
     */
    public XMLLineDetailsParser() {
    }

    /**
     * Parse the XML input stream of VBLineEntry entries of the given VB registration
     *
     * @param reg  VB registration the XMLLineDetails will be parsed for
     * @param XMLStream XML input stream to parse
     * @return VBLineEntry value of successfully parsed XMLLine details
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    public VBLineEntry parseXMLLineDetails(VBRegistration reg, InputStream XMLStream)
            throws XmlPullParserException, IOException {
        List<XMLHelper.Pair> entries;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding makes the parser detect it from the XML declaration or byte order
            // mark.
            parser.setInput(XMLStream, null);
            parser.nextTag();
            entries = readFeed(parser);
        } finally {
            // The stream is closed even when parsing throws.
            XMLStream.close();
        }
        if (entries == null) {
            return null;
        }
        // The entry is keyed by the registration's base uuid. An empty pair list still yields an
        // entry that holds only that uuid.
        VBLineEntry vbLineEntry = new VBLineEntry(reg.baseuuid());
        for (XMLHelper.Pair entry : entries) {
            // Only these four names are applied. The other accepted names, such as the cfu and cfb
            // ones, are read but ignored here. For a repeated name, the last value wins.
            switch (entry.name) {
                case "lineid":
                    vbLineEntry.setLineId(entry.value);
                    break;
                case "area_code":
                    vbLineEntry.setAreaCode(entry.value);
                    break;
                case "name":
                    vbLineEntry.setName(entry.value);
                    break;
                case "country":
                    vbLineEntry.setCountry(entry.value);
                    break;
            }
        }
        return vbLineEntry;
    }


    /**
     * Descend the XML node tree of the line details node and extract its entries
     *
     * @param parser The XML parser instance
     * @return List of the parsed name/value pairs
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    private List<XMLHelper.Pair> readFeed(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        List<XMLHelper.Pair> entries = new ArrayList<>();
        // The root must be <list>, otherwise XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, ns, "list");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The <line> start tag is not consumed. Its children are then met by this same loop,
            // as if they were direct children of <list>.
            if (name.equals("line")) {
                continue;
            }
            // A name outside this list is skipped together with its content. A listed name is
            // stored as a name/value pair.
            if (!name.equals("lineid") &&
                    !name.equals("name") &&
                    !name.equals("cfu_enable") &&
                    !name.equals("cfu_actcode") &&
                    !name.equals("cfu_deactcode") &&
                    !name.equals("cfu_number") &&
                    !name.equals("cfb_enable") &&
                    !name.equals("cfb_actcode") &&
                    !name.equals("cfb_deactcode") &&
                    !name.equals("cfb_number") &&
                    !name.equals("cfna_enable") &&
                    !name.equals("cfna_actcode") &&
                    !name.equals("cfna_deactcode") &&
                    !name.equals("cfna_number") &&
                    !name.equals("area_code") &&
                    !name.equals("voicemailbox") &&
                    !name.equals("country") &&
                    !name.equals("flash_duration")) {
                XMLHelper.skip(parser);
                continue;
            }
            XMLHelper.Pair entry = XMLHelper.readPair(parser, name);
            entries.add(entry);
        }

        return entries;
    }
}
