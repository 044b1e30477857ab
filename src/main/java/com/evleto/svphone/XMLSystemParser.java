package com.evleto.svphone;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple XML parser for the base's system replies:
 * {@code <list><system><version/><new_version/><update_available>0|1</update_available></system></list>}.
 * Unknown elements are skipped.
 */
public class XMLSystemParser {

    /**
     * We don't use namespaces
     */
    private static final String ns = null;

    /**
     * The base's firmware information
     */
    public static class VBSystemInfo {
        private String version = null;
        private String newVersion = null;
        private boolean updateAvailable = false;

        /**
         * @return true when the base offers a newer firmware
         */
        public boolean updateAvailable() {
            return updateAvailable;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "[version: %s, new version: %s, update available: %b]",
                    version, newVersion, updateAvailable);
        }
    }

    /**
     * Parse the XML input stream of a system reply
     *
     * @param in XML input stream to parse
     * @return The parsed system information, with defaults for missing elements
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    public VBSystemInfo parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            VBSystemInfo info = new VBSystemInfo();
            parser.require(XmlPullParser.START_TAG, ns, "list");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("system")) {
                    readSystem(parser, info);
                } else {
                    XMLHelper.skip(parser);
                }
            }
            return info;
        } finally {
            in.close();
        }
    }

    private void readSystem(XmlPullParser parser, VBSystemInfo info)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "system");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "version":
                    info.version = XMLHelper.readStringVal(parser, tag);
                    break;
                case "new_version":
                    info.newVersion = XMLHelper.readStringVal(parser, tag);
                    break;
                case "update_available":
                    info.updateAvailable = "1".equals(XMLHelper.readStringVal(parser, tag).trim());
                    break;
                default:
                    XMLHelper.skip(parser);
                    break;
            }
        }
    }
}
