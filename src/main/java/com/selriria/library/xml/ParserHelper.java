package com.selriria.library.xml;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Wraps one object being built by the parser and fills its fields by name through reflection, so
 * XML element and attribute names must match declared field names.
 */
public class ParserHelper {
    private static final String TAG = ParserHelper.class.toString();
    protected Object object;

    /**
     * An "id" attribute is copied only when the class or one of its superclasses declares a field
     * named "id"; otherwise it is ignored.
     */
    ParserHelper(Object object, Attributes attributes) {
        this.object = object;
        String id = attributes.getValue("id");
        if (id != null) {
            Field field = getField("id");
            if (field != null) {
                setField(field, id);
            }
        }
    }

    /**
     * Converts the text to the field's declared type. Only String, Boolean or boolean, Integer,
     * Long and Double are handled. Any other type, including primitive int, long and double, is
     * logged and left unchanged. Boolean is true only for "true" in any case. A failed number
     * parse is logged, not thrown.
     */
    private void setField(Field field, String str) {
        try {
            field.setAccessible(true);
            if (field.getType().getName().equalsIgnoreCase("java.lang.String")) {
                field.set(object, str);
            } else if (field.getType().getName().equalsIgnoreCase("java.lang.Boolean") || field.getType() == boolean.class) {
                field.set(object, str.equalsIgnoreCase("true"));
            } else if (field.getType().getName().equalsIgnoreCase("java.lang.Integer")) {
                field.set(object, Integer.parseInt(str));
            } else if (field.getType().getName().equalsIgnoreCase("java.lang.Long")) {
                field.set(object, Long.parseLong(str));
            } else if (field.getType().getName().equalsIgnoreCase("java.lang.Double")) {
                field.set(object, Double.parseDouble(str));
            } else {
                Log.w(TAG, "no code to set: " + field.getType().getName());
            }
        } catch (Exception e) {
            Log.e(TAG, "error setting: " + field.getType().getName());
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Failures are logged and swallowed, so the caller gets no signal that the field was not set.
     */
    public static void setField(Object parent, Field field, Object thisObject) {
        try {
            field.setAccessible(true);
            field.set(parent, thisObject);
        } catch (Exception e) {
            Log.e(TAG, String.format("setField parent(%s) field(%s) object(%s) failed:%s", parent.getClass().getName(), field.getType().getName(), thisObject.toString(), e.toString()));
        }
    }

    /**
     * The list must already exist on the parent; when it cannot be added to, the exception is
     * logged and the object is dropped.
     */
    public static void addToList(Object parent, Field listField, Object thisObject) {
        try {
            listField.setAccessible(true);
            List list = (List) listField.get(parent);
            list.add(thisObject);
        } catch (Exception e) {
            Log.e(TAG, String.format("addToList parent(%s) field(%s) object(%s) failed:%s", parent.getClass().getName(), listField.getType().getName(), thisObject.toString(), e.toString()));
        }
    }

    /**
     * Walks up the superclass chain so inherited fields are found; the exception is rethrown only
     * after the topmost class has been searched.
     */
    private static Field getField(Class cls, String name) throws NoSuchFieldException {
        try {
            return cls.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Class<?> superCls = cls.getSuperclass();
            if (superCls != null) {
                return getField(superCls, name);
            }
            throw e;
        }
    }

    /**
     * Returns null instead of throwing when no class in the hierarchy declares the name.
     */
    private Field getField(String name) {
        Field field = null;
        try {
            field = getField(this.object.getClass(), name);
        } catch (Exception e) {
        }
        return field;
    }

    /**
     * Called by the Parser for each element in the XML.
     *
     * @param name       The text-tag of the element (often the class name).
     * @param content    The characters found between the element.
     * @param attributes Hash of the element's attributes.
     *                   <p>
     *                   Sets primitive (String, Boolean, Integer, etc) field values by converting
     *                   the string to the field's type. Else attempts to add values to already
     *                   instantiated lists by adding each element found as a String.
     *                   Attributes are converted to fields by appending "_attribute name" to the
     *                   element name, e.g. for photo_key
     */
    void endElement(String name, String content, Map<String, String> attributes) {
        // A field named exactly like the element wins over any list field.
        Field field = getField(name);
        if (field != null) {
            setField(field, content);
        } else {
            // look for a list for the field
            field = getField(name + "s");
            if (field == null) {
                field = getField(name + "es");
            }

            if (field != null) {
                field.setAccessible(true);
                try {
                    // Items are added as raw Strings. The list must already be created, because
                    // only IllegalAccessException is caught here.
                    List list = (List) field.get(this.object);
                    list.add(content);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                Log.w(TAG, String.format("%s not found in %s", name, this.object.getClass().getName()));
            }
        }
        // Each attribute goes to a field named element_attribute, so "photo" with "key" sets
        // photo_key; attributes without such a field are skipped silently.
        for (String key : attributes.keySet()) {
            Field f = getField(String.format("%s_%s", name, key));
            if (f != null) {
                setField(f, attributes.get(key));
            }
        }
    }

    /**
     * Adds to an child object member field to represent a domain object to its child's child list
     *
     * @param childsChild     the child
     * @param childsFieldName the field for a single instance of the child's child
     * @param childsListName  the field for a list of the child's child
     * @return true if the association was added, false if not found
     */
    public boolean addDomainObject(Object childsChild, String childsFieldName, String childsListName) {
        // The single-instance field is preferred; the list field is tried only when no such field
        // exists.
        Field field = getField(childsFieldName);
        if (field != null) {
            setField(this.object, field, childsChild);
        } else {
            Field listField = getField(childsListName);
            if (listField != null) {
                addToList(this.object, listField, childsChild);
            } else {
                return false;
            }
        }
        return true;
    }

}
