package com.evleto.svphone.cloud;

import android.util.Xml;

import com.evleto.svphone.XMLHelper;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple XML parser for XMLDevices
 */
class XMLDevicesParser {

    /**
     * We don't use namespaces
     */
    private static final String ns = null;

    /**
     * The registration we parse the XMLDevices for
     */
    private final VBRegistration mReg;


    /**
     * Create a new XMLDevices parser
     *
     * @param vbReg The registration we parse the XMLDevices for
     */
    XMLDevicesParser(VBRegistration vbReg) {

        // Every parsed device is stamped with this registration's base uuid.
        mReg = vbReg;
    }

    /**
     * Parse the XML input stream of VBDevices entries of the given VB registration
     *
     * @param in XML input stream to parse
     * @return List of VBDevice instances described in the XML stream
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    List<VBDevice> parse(InputStream in) throws XmlPullParserException, IOException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding makes the parser detect it from the XML declaration or byte order
            // mark.
            parser.setInput(in, null);
            // This moves to the root start tag. It throws if non-whitespace text comes first.
            parser.nextTag();
            return readFeed(parser);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
    }

    /**
     * Descend the XML node tree and extract VBDevices entries
     *
     * @param parser The XML parser instance
     * @return List of successfully parsed VBDevices instances
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    private List<VBDevice> readFeed(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        List<VBDevice> devices = new ArrayList<>();
        // The root must be <list>, otherwise XmlPullParserException. Any child other than
        // <devices> is skipped with its content.
        parser.require(XmlPullParser.START_TAG, ns, "list");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("devices")) {
                readDevices(parser, devices);
            } else {

                XMLHelper.skip(parser);
            }
        }
        return devices;
    }

    /**
     * Descend the XML node tree of the devices node and extract its entries
     *
     * @param parser  The XML parser instance
     * @param devices List of successfully parsed VBDevices instances used to add parsed entries
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    private void readDevices(XmlPullParser parser, List<VBDevice> devices)
            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "devices");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("device")) {
                VBDevice device = readDevice(parser);
                if (device != null) {
                    devices.add(device);
                }
            } else {
                XMLHelper.skip(parser);
            }
        }
    }

    /**
     * Read one 'device' entry from the XML feeds
     *
     * @param parser The XML parser instance
     * @return A successful parsed device
     * @throws XmlPullParserException Parser exception
     * @throws IOException            IO Exception
     */
    private VBDevice readDevice(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "device");
        // Each field stays null when its tag is absent. When a tag is repeated, its last value
        // wins.
        String deviceUuid = null;
        String deviceName = null;
        String deviceType = null;
        String deviceLinenumber = null;
        String status = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "name":
                    deviceName = XMLHelper.readStringVal(parser, name);
                    break;
                case "uuid":
                    deviceUuid = XMLHelper.readStringVal(parser, name);
                    break;
                case "type":
                    deviceType = XMLHelper.readStringVal(parser, name);
                    break;
                case "inumber":
                    // The "inumber" tag fills the line number argument of VBDevice.
                    deviceLinenumber = XMLHelper.readStringVal(parser, name);
                    break;
                case "status":
                    status = XMLHelper.readStringVal(parser, name);
                    break;
                default:
                    XMLHelper.skip(parser);
                    break;
            }
        }
        // Missing fields reach VBDevice as null. Status "1" or "01" counts as connected, and a
        // missing status means not connected. A non-numeric status throws NumberFormatException,
        // which is not an XmlPullParserException and leaves parse through the caller's handlers.
        VBDevice device = new VBDevice(deviceName, deviceUuid, deviceType, deviceLinenumber)
                .setBaseUuid(mReg.baseuuid());
        /**
         * The device is connected when its status value is 1
         */
        device.setConnected((status != null) && (Integer.parseInt(status) == 1));
        return device;
    }
}
