package com.evleto.svphone;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple XML parser for the base's call logs:
 * {@code <list><calllogs><calllog><uuid/><lineid/><status/><type/><name/><line/><number/><time/>
 * <endtime/></calllog>...</calllogs></list>}. Unknown elements are skipped.
 */
public class XMLCalllogsParser {

    /**
     * We don't use namespaces
     */
    private static final String ns = null;

    /**
     * Create a new call logs parser
     */
    public XMLCalllogsParser() {
    }

    /**
     * Parse the XML input stream of call log entries of the given base
     *
     * @param in     XML input stream to parse
     * @param vbuuid The uuid of the base the entries belong to
     * @return Mutable list of the parsed entries, in document order
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    public List<CLentry> CLentriesParse(InputStream in, String vbuuid)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            List<CLentry> entries = new ArrayList<>();
            parser.require(XmlPullParser.START_TAG, ns, "list");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("calllogs")) {
                    readCalllogs(parser, vbuuid, entries);
                } else {
                    XMLHelper.skip(parser);
                }
            }
            return entries;
        } finally {
            in.close();
        }
    }

    private void readCalllogs(XmlPullParser parser, String vbuuid, List<CLentry> entries)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "calllogs");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("calllog")) {
                entries.add(readCalllog(parser, vbuuid));
            } else {
                XMLHelper.skip(parser);
            }
        }
    }

    private CLentry readCalllog(XmlPullParser parser, String vbuuid)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "calllog");
        // Missing numbers keep -1 (status 0) and missing texts ""; an empty time sorts oldest.
        int uuid = -1, lineid = -1, status = 0;
        String type = "", name = "", line = "", number = "", time = "", endtime = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "uuid":
                    uuid = readInt(parser, tag);
                    break;
                case "lineid":
                    lineid = readInt(parser, tag);
                    break;
                case "status":
                    status = readInt(parser, tag);
                    break;
                case "type":
                    type = XMLHelper.readStringVal(parser, tag);
                    break;
                case "name":
                    name = XMLHelper.readStringVal(parser, tag);
                    break;
                case "line":
                    line = XMLHelper.readStringVal(parser, tag);
                    break;
                case "number":
                    number = XMLHelper.readStringVal(parser, tag);
                    break;
                case "time":
                    time = XMLHelper.readStringVal(parser, tag);
                    break;
                case "endtime":
                    endtime = XMLHelper.readStringVal(parser, tag);
                    break;
                default:
                    XMLHelper.skip(parser);
                    break;
            }
        }
        return new CLentry(vbuuid, uuid, lineid, status, type, name, line, number, time, endtime);
    }

    /**
     * A non-numeric value is reported as a parser exception, which the request turns into a
     * ParseError.
     */
    private int readInt(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        String value = XMLHelper.readStringVal(parser, tag);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad " + tag + ": " + value);
        }
    }
}
