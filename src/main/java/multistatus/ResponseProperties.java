package multistatus;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of one <code>prop</code> element. A path names nested elements by local name,
 * without namespace and ignoring case, starting below <code>prop</code>: ("resourcetype",
 * "calendar") finds &lt;d:resourcetype&gt;&lt;c:calendar/&gt;&lt;/d:resourcetype&gt;.
 */
public class ResponseProperties {

    private final PropertyElement prop;

    ResponseProperties(PropertyElement prop) {
        this.prop = prop;
    }

    /**
     * Every element at the path; empty when there is none.
     */
    public List<PropertyElement> getElements(String... path) {
        List<PropertyElement> current = new ArrayList<>();
        current.add(prop);
        for (String name : path) {
            List<PropertyElement> next = new ArrayList<>();
            for (PropertyElement element : current) {
                next.addAll(element.getChildren(name));
            }
            current = next;
        }
        return current;
    }

    public boolean contains(String... path) {
        return !getElements(path).isEmpty();
    }

    /**
     * The trimmed text of the first element at the path, or null when there is none.
     */
    public String getText(String... path) {
        List<PropertyElement> elements = getElements(path);
        return elements.isEmpty() ? null : elements.get(0).getText();
    }

    /**
     * The value of the element at the path: its text when it has no child elements, else a map of
     * its children's names to their values. Several elements at the path give a list of their
     * values, none gives null.
     */
    public Object getValue(String... path) {
        List<PropertyElement> elements = getElements(path);
        if (elements.isEmpty()) {
            return null;
        }
        if (elements.size() == 1) {
            return elements.get(0).getValue();
        }
        List<Object> values = new ArrayList<>(elements.size());
        for (PropertyElement element : elements) {
            values.add(element.getValue());
        }
        return values;
    }

    /**
     * An XML element with its attributes, text and child elements, by local names.
     */
    public static class PropertyElement {
        private final String name;
        private final Map<String, String> attributes = new HashMap<>();
        private final List<PropertyElement> children = new ArrayList<>();
        private String text = "";

        PropertyElement(String name) {
            this.name = name;
        }

        /**
         * Reads the element the parser stands on, up to and including its end tag.
         */
        static PropertyElement read(XmlPullParser parser) throws XmlPullParserException, IOException {
            PropertyElement element = new PropertyElement(parser.getName());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    element.children.add(read(parser));
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
            }
            element.text = text.toString();
            return element;
        }

        List<PropertyElement> getChildren(String childName) {
            List<PropertyElement> result = new ArrayList<>();
            for (PropertyElement child : children) {
                if (child.name.equalsIgnoreCase(childName)) {
                    result.add(child);
                }
            }
            return result;
        }

        PropertyElement getChild(String childName) {
            List<PropertyElement> result = getChildren(childName);
            return result.isEmpty() ? null : result.get(0);
        }

        Object getValue() {
            if (children.isEmpty()) {
                return getText();
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (PropertyElement child : children) {
                values.put(child.name, child.getValue());
            }
            return values;
        }

        public String getText() {
            return text.trim();
        }

        public String getAttribute(String attributeName) {
            return attributes.get(attributeName);
        }
    }
}
