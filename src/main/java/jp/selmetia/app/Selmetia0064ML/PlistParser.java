/*
 * Turns an XML property list into plain Java objects by recursive descent over a pull parser.
 * parse checks for the plist root, moves to the first value and hands it to readValue. readValue
 * builds dicts and arrays by calling itself for each child. Any parse error, I/O error or runtime
 * error while reading gives null, and the stream is closed either way.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list: dict gives HashMap<String, Object>, array ArrayList<Object>, string
 * String, integer Long, real Double, true and false Boolean. Input it cannot read gives null.
 */
public class PlistParser {
    /**
     * Shared by parse and readValue, so one instance must not parse two streams at once.
     */
    private XmlPullParser parser;

    public Object parse(InputStream inputStream) {
        try {
            parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            parser.nextTag();
            // Throws if the root is not plist, which makes parse return null.
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            return readValue();
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // Also catches the NumberFormatException from a bad integer or real.
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the element at the current start tag and leaves the parser on its end tag.
     */
    private Object readValue() throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if (tag.equals("dict")) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            // nextTag moves past the previous value's end tag; it returns END_TAG at the dict's
            // closing tag, which ends the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "key");
                // nextText leaves the parser on the key's end tag, so the next nextTag lands on
                // the value's start tag.
                String key = parser.nextText();
                parser.nextTag();
                // A repeated key keeps only the last value.
                dict.put(key, readValue());
            }
            return dict;
        }
        if (tag.equals("array")) {
            ArrayList<Object> array = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(readValue());
            }
            return array;
        }
        if (tag.equals("true") || tag.equals("false")) {
            // true and false are empty elements, so one nextTag moves onto their end tag.
            parser.nextTag();
            return tag.equals("true");
        }
        // An empty element such as <string/> gives "", and nextText leaves the parser on the end
        // tag as readValue requires.
        String text = parser.nextText();
        if (tag.equals("string")) return text;
        // Whitespace around the number is trimmed; "7" gives 7L.
        if (tag.equals("integer")) return Long.parseLong(text.trim());
        if (tag.equals("real")) return Double.parseDouble(text.trim());
        throw new XmlPullParserException("Unknown plist element " + tag);
    }
}
