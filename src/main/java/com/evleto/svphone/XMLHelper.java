package com.evleto.svphone;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Small helpers shared by the pull parsers of the base's XML replies
 */
public final class XMLHelper {

    /**
     * We don't use namespaces
     */
    private static final String ns = null;

    private XMLHelper() {
    }

    /**
     * A name/value pair read from a simple text element
     */
    public static class Pair {
        public final String name;
        public final String value;

        Pair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Skip the current START_TAG together with its whole subtree
     *
     * @param parser The XML parser instance, positioned on a START_TAG
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    /**
     * Read the text of a simple element, e.g. {@code <name>value</name>}
     *
     * @param parser The XML parser instance, positioned on the START_TAG of the element
     * @param tag    The expected element name
     * @return The element text, "" when it is empty
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    public static String readStringVal(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return result;
    }

    /**
     * Read a simple element as a name/value pair
     *
     * @param parser The XML parser instance, positioned on the START_TAG of the element
     * @param tag    The expected element name
     * @return The pair of the element name and its text
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    public static Pair readPair(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        return new Pair(tag, readStringVal(parser, tag));
    }
}
