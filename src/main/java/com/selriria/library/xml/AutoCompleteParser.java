/*
 * Fetches autocomplete suggestions from the order server as a flat list of strings, not as domain
 * objects. get builds the request URL from the app_order_url string resource, the two ids and the
 * encoded query. It then calls Parser.getObjectFromUrl, which downloads the body and reaches the
 * overridden getObjectRaw through getObject. That method runs its own SAX handler and adds the
 * text of every name element to the ret field.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.utility.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AutoCompleteParser extends Parser {
    final static private String TAG = AutoCompleteParser.class.toString();
    /**
     * Both getObjectRaw and get return this list; nothing here clears it between calls.
     */
    private List<String> ret = new ArrayList<String>();

    public AutoCompleteParser() {
    }

    @Override
    protected List<String> getObjectRaw(InputStream inputStream) throws IOException, SAXException,
            ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        DefaultHandler handler = new DefaultHandler() {
            StringBuilder characters;

            @Override
            public void startElement(String uri, String localName,
                                     String qName, Attributes attributes)
                    throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // The buffer restarts at each start tag. So when a name element closes, the buffer
                // holds only the text read since the most recent start tag.
                characters = new StringBuilder();

            }

            public void characters(char[] ch, int start, int length)
                    throws SAXException {
                super.characters(ch, start, length);
                characters.append(new String(ch, start, length));
            }

            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                super.endElement(uri, localName, qName);

                if (qName.equals("name"))
                    ret.add(characters.toString());
            }
        };
        parser.parse(inputStream, handler);

        return ret;
    }

    public List<String> get(Context c, String rid, String taskid, String query) {
        final String url = String.format("%sdetail_edit/autoComplete?rid=%s&id=%s&query=%s",
                c.getString(R.string.app_order_url),
                rid,
                taskid,
                Utilities.encode(query));
        try {
            // The return value is not used, because the results arrive through ret. On an
            // exception, get still returns the list as it stands.
            getObjectFromUrl(url);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }
}
