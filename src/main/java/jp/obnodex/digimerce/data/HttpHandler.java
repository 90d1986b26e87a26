/*
 * A SAX content handler that collects two values from "input" elements while a page is parsed. For
 * each element whose local name is "input" in any case, it compares the attribute at index 1 with
 * two fixed names and copies the attribute at index 2 into the user id or course of one shared
 * UserData. Every other callback does nothing. After parsing, callers read the filled object
 * through getUserData.
 */
package jp.obnodex.digimerce.data;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HttpHandler implements ContentHandler {

    public static class UserData {
        public String course;
        public String userId;
    }

    private static final String INPUT = "input";
    private static final String INPUT_NAME_COURSE = "obnodex_course";
    private static final String INPUT_NAME_USER_ID = "obnodex_user_id";
    
    /**
     * There is one UserData per handler, and its fields stay null until a matching input is seen;
     * a later match overwrites an earlier one.
     */
    private UserData mUserData = new UserData();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    
    }

    @Override
    public void endDocument() throws SAXException {
    
    }

    @Override
    public void endElement(String uri, String localName, String qName)throws SAXException {
    
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)throws SAXException {
    
    }

    @Override
    public void processingInstruction(String target, String data)throws SAXException {
    
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    
    }

    @Override
    public void startDocument() throws SAXException {
    
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (INPUT.equalsIgnoreCase(localName)) {
            // Attributes are read by position and not by name, so a match depends on the name
            // sitting at index 1 and the value at index 2. SAX returns null for an index out of
            // range, and equalsIgnoreCase(null) is false, so inputs with fewer attributes are
            // skipped.
            if (INPUT_NAME_USER_ID.equalsIgnoreCase(atts.getValue(1))) {
               mUserData.userId = atts.getValue(2);
            }
            if (INPUT_NAME_COURSE.equalsIgnoreCase(atts.getValue(1))) {
                mUserData.course = atts.getValue(2);
             }
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public UserData getUserData() {
        return mUserData;
    }
}
