/*
 * Turns XML into domain objects. Subclasses register element names in elementToClass. One SAX pass
 * then creates an instance for each registered element and makes the first one the root. Each
 * later instance is attached to the enclosing object through ParserHelper. Every other element's
 * text and attributes are passed to the nearest enclosing object. Input can be a URL, which
 * getData downloads whole into a string, a string or a stream. The getObject variants log errors
 * and return null instead of throwing. The result is kept in the shared rootObject field, so one
 * instance must not parse two documents at the same time. Static helpers save a ToXml object's XML
 * to a private app file and delete it.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.library.domain.ToXml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser {
    final static private String TAG = Parser.class.toString();

    /**
     * Each class is created by reflection with newInstance, so it needs an accessible no-argument
     * constructor.
     */
    protected Map<String, Class> elementToClass = new HashMap<String, Class>();
    /**
     * Element names, compared case-insensitively, whose end tags are not passed to the current
     * object.
     */
    private String[] ignore;
    private String[][] alias; // pairs of {element name, name used to attach it to its parent}

    public Parser()
    {
        this(null, null);
    }

    /**
     * Null arguments become empty arrays, so getAlias and ignore can loop without null checks.
     */
    public Parser(String[] ignore, String[][] alias)
    {
        this.ignore = new String[0];
        this.alias  = new String[0][];
        this.rootObject=null;

        if (ignore != null)
            this.ignore = ignore;
        if (alias != null)
            this.alias = alias;
    }

    /**
     * Returns the second entry of the first pair whose first entry equals elem, compared
     * case-sensitively. Without a match the name comes back unchanged. For example, with
     * {{"geonames","geonamesAddress"}}, geonames gives geonamesAddress and geonamess stays
     * geonamess.
     */
    private String getAlias(String elem)
    {
        String ret = elem;
        for (String[] aliasSet : alias) {
            if (aliasSet[0].equals(elem))
            {
                ret = aliasSet[1];
                break;
            }
        }
        return ret;
    }

    private boolean ignore(String elem)
    {
        boolean ret=false;
        for (String i:ignore) {
            if (elem.equalsIgnoreCase(i))
            {
                ret=true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns null after logging if the string is not a valid URI. Otherwise it relies on
     * getObject(URI), which also catches its own errors.
     */
    protected Object getObjectFromUrl(String url)
    {
        Log.i(TAG,url);
        URI uri=null;
        try {
            uri = new URI(url);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "new URI()");
            Log.e(TAG, e.getMessage());
            return null;
        }

        return getObject(uri);
    }

    /**
     * Unlike getObjectFromUrl, URI and download errors reach the caller here. Parse errors are
     * still caught in getObject(InputStream).
     */
    protected Object getObjectFromUrlRaw(String url) throws Exception {
        URI uri=new URI(url);
        return getObject(getData(uri.toURL()));
    }

    protected Object getObject(String s)
    {
        ByteArrayInputStream inputStream;
        try {
            inputStream = new ByteArrayInputStream(s.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return getObject(inputStream);
    }

    protected Object getObject(URI uri)
    {
        String data, url;
        URL myURL=null;
        Log.i(TAG,uri.toString());

        try {
            myURL=uri.toURL();
            url=myURL.toString();
            if (!url.contains("xmlUserFastSync"))
            {
                Log.i(TAG,"Not xmlUserFastSync");
                Log.i(TAG,url);
            }
            data=(getData(myURL));
            Log.d(TAG,"XML: " + data);
            // A blank or whitespace-only body returns null, so the SAX parser never receives empty
            // input.
            if (data == null || data.trim().length() < 1) {
                Log.e(TAG, "no xml");
                return null;
            }
        }
        catch (Exception e) {
            Log.e(TAG,"Exception while trying to getObject: " + uri.toString() + "exeption: " + e.toString());
            Log.e(TAG,"Error: " + ((e.getMessage() != null) ? e.getMessage() : "no message"));
            e.printStackTrace();
            return null;
        }

        // getData decoded the bytes with the platform default charset; getObject(String) encodes
        // them again as UTF-8 before parsing.
        return getObject(data);
    }

    /**
     * Logs the data in chunks of 1000 characters; i advances inside the substring call. For
     * example, 2500 characters are logged as 0 to 1000, 1000 to 2000 and 2000 to 2500.
     */
    private void debug(String data)
    {
        int step = 1000;
        int i = 0;
        Log.d(TAG,String.format("size: %d", data.length()));
        while (i < data.length()) {
            Log.d(TAG, data.substring(i, Math.min(i = i + step, data.length())));
        }
    }

    /**
     * Clears rootObject first. Returns the parsed root, or null when getObjectRaw throws, so
     * subclasses that override getObjectRaw get the same handling.
     */
    protected Object getObject(InputStream inputStream)
    {
        rootObject = null;
        try {
            rootObject = getObjectRaw(inputStream);
        }
        catch (Exception e)
        {
            Log.e(TAG,"Exception calling getObject(): " + e.toString());
            rootObject = null;
        }
        return rootObject;
    }

    /**
     * Copies the attributes into a map keyed by qualified name, because the SAX Attributes object
     * is valid only during its startElement call.
     */
    Map<String,String> attrsToMap(Attributes attributes)
    {
        Map<String,String> attrs = new HashMap<String,String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            attrs.put(attributes.getQName(i), attributes.getValue(i));
        }
        return attrs;
    }

    /**
     * Set inside getObjectRaw to the instance of the first registered element, and returned by
     * both getObjectRaw and getObject.
     */
    private Object rootObject = null;

    protected Object getObjectRaw(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        rootObject = null;

        DefaultHandler handler = new DefaultHandler()
        {
            // characters holds the text read since the latest start tag. attrs holds one attribute
            // map per open element. stack holds one ParserHelper per open registered element, with
            // the nearest enclosing object on top.
            StringBuilder characters;
            Stack<Map<String, String>> attrs = new Stack<Map<String,String>>();
            Stack<ParserHelper> stack = new Stack<ParserHelper>();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)  throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                ParserHelper target;

                if (elementToClass.containsKey(localName)) {
                    Object object = null;
                    try {
                        object = elementToClass.get(localName).newInstance();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception calling getObjectRaw: " + e.getMessage());
                        e.printStackTrace();
                    }
                    // If instantiation failed, object is null but a helper is still pushed, which
                    // keeps pushes and pops in step.
                    target = new ParserHelper(object, attributes);
                    // The first registered element becomes the root and is not attached to
                    // anything.
                    if (rootObject == null) {
                        rootObject = object;
                    } else {
                        // attach to the enclosing object through its plural ("s" or "es") collection
                        ParserHelper helper = stack.peek();
                        // Offers the object under its own name together with two plural collection
                        // names: first name plus s, then name plus es, each mapped through
                        // getAlias. For report, that gives reports and then reportes. If neither
                        // fits, the object stays unattached and the failure is only logged.
                        if (!helper.addDomainObject(object, getAlias(localName), getAlias(localName + "s")) &&
                                !helper.addDomainObject(object, getAlias(localName), getAlias(localName + "es"))) {
                            Log.e(TAG, "Could not find parent for element:" + qName + "s or " + qName + "es");
                        }
                    }
                    stack.push(target);
                }

                characters = new StringBuilder();
                // Pushed for every element, registered or not, so the pop in endElement always has
                // a match.
                attrs.add(attrsToMap(attributes));
            }

            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                characters.append(new String(ch, start, length));
            }

            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);
                // Closing a registered element pops its helper, so the enclosing object becomes
                // current again.
                if (elementToClass.containsKey(localName)) {
                    stack.pop();
                } else if (!ignore(localName)) {
                    ParserHelper target;
                    target = stack.peek();
                    target.endElement(localName, characters.toString(), attrs.peek());
                }
                attrs.pop();
            }
        };
        parser.parse(inputStream, handler);

        if (rootObject == null) {
            Log.d(TAG, "done parsing - no object");
        }
        return rootObject;
    }

    protected static void debug(URL u) throws Exception {
        Log.d(TAG,getData(u));
    }

    protected static String getData(String url) throws Exception {
        return getData(new URL(url));
    }

    /**
     * Reads the whole response one byte at a time through a buffer into a growing byte array, then
     * decodes it with the platform default charset. Connection and read errors are thrown to the
     * caller.
     */
    protected static String getData(URL u) throws Exception {
        Log.d(TAG,"getData: URL query: " + u.getQuery());
        InputStream is = null;
        String str=null;
        {
            URLConnection connection = u.openConnection();
            // connect timeout of 15 seconds
            connection.setConnectTimeout(15000);
            InputStream is_ = connection.getInputStream();
            is = new BufferedInputStream(is_);
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);

            {
                int current;
                while ((current = is.read()) != -1)
                {
                    baf.append((byte)current);
                }
            }

            str = new String(baf.toByteArray());

            is_.close();
        }

        return str;

    }

    /**
     * obj must not be null here, because fileName() is called on it before the overload checks for
     * null.
     */
    public static void saveXml(Context context, ToXml obj)
    {
        saveXml(context,obj,obj.fileName());
    }

    /**
     * Writes obj.toXML() to a private file in the app's files directory, replacing any file of the
     * same name. A null obj is ignored, and write errors are only logged.
     */
    public static void saveXml(Context context, ToXml obj, String name) {
        if (obj == null) {
            return;
        }
        FileOutputStream os=null;
        OutputStreamWriter osw=null;
        try {
            os=context.openFileOutput(name, Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(os);
            osw.write(obj.toXML());
            osw.flush();

            File file=context.getFileStreamPath(name);
            Log.d(TAG,"xml__ saved:" + file.getAbsolutePath() + " " + file.getName());
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        finally
        {
            try
            {
                // Closing the writer also closes os, and closing a FileOutputStream a second time
                // has no effect.
                if (osw != null)
                    osw.close();
                if (os != null)
                    os.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void deleteXml(Context context, ToXml obj) {
        if (obj == null) {
            return;
        }
        deleteXml(context,obj.fileName());
    }

    public static void deleteXml(Context context, String name) {
        try {
            File file=context.getFileStreamPath(name);
            boolean delstatus=false;
            // File.delete returns false instead of throwing when there is no such file, so only
            // the logged status shows the result.
            delstatus=file.delete();
            Log.d(TAG,"xml deleted:" + delstatus);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

}
