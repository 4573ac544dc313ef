// Stand-in for the host platform's XML object deserializer: reads what XMLSerializer wrote.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads plain or gzipped XML. Objects are made with their no-argument constructor when they have one
 * (so fields left out keep its values), else without running a constructor; then their fields are set.
 */
public class XMLDeserializer {
    private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class,
        "short", short.class, "char", char.class, "int", int.class, "long", long.class, "float", float.class,
        "double", double.class, "void", void.class);

    private final Map<String, Object> ids = new HashMap<>();
    private ClassLoader loader = XMLDeserializer.class.getClassLoader();

    /** Classes named in the XML are loaded from this loader (by default the thread's context loader, else this class's). */
    public void setClassLoader(ClassLoader loader) {
        this.loader = loader;
    }

    public DeserializationContext deserialize(byte[] bytes) throws SerializationException {
        ids.clear();
        try (InputStream in = open(bytes)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            List<Object> objects = new ArrayList<>();
            for (Element e : children(root)) {
                objects.add(read(e));
            }
            return new DeserializationContext(objects);
        } catch (SerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new SerializationException("Deserialization failed: " + e.getMessage(), e);
        }
    }

    private static InputStream open(byte[] bytes) throws IOException {
        boolean gzip = bytes.length > 1 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B;
        InputStream in = new ByteArrayInputStream(bytes);
        return gzip ? new GZIPInputStream(in) : in;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object read(Element e) throws Exception {
        switch (e.getTagName()) {
            case "n":
                return null;
            case "r": {
                String id = e.getAttribute("id");
                if (!ids.containsKey(id)) {
                    throw new SerializationException("Reference to unknown object " + id);
                }
                return ids.get(id);
            }
            case "v":
                return value(type(e.getAttribute("t")), text(e));
            case "a": {
                List<Element> items = children(e);
                Object array = Array.newInstance(type(e.getAttribute("t")), items.size());
                ids.put(e.getAttribute("id"), array);
                for (int i = 0; i < items.size(); i++) {
                    Object item = read(items.get(i));
                    if (item != null || !array.getClass().getComponentType().isPrimitive()) {
                        Array.set(array, i, item);
                    }
                }
                return array;
            }
            case "c": {
                Collection coll = (Collection) type(e.getAttribute("t")).getConstructor().newInstance();
                ids.put(e.getAttribute("id"), coll);
                for (Element item : children(e)) {
                    coll.add(read(item));
                }
                return coll;
            }
            case "m": {
                Map map = (Map) type(e.getAttribute("t")).getConstructor().newInstance();
                ids.put(e.getAttribute("id"), map);
                for (Element entry : children(e)) {
                    List<Element> kv = children(entry);
                    map.put(read(kv.get(0)), read(kv.get(1)));
                }
                return map;
            }
            case "o": {
                Class<?> c = type(e.getAttribute("t"));
                Object o = instantiate(c);
                ids.put(e.getAttribute("id"), o);
                for (Element f : children(e)) {
                    Class<?> owner = f.hasAttribute("d") ? type(f.getAttribute("d")) : c;
                    Field field = owner.getDeclaredField(f.getAttribute("n"));
                    if (!field.getDeclaringClass().getModule().isNamed()) {
                        field.setAccessible(true);
                    }
                    Object value = read(children(f).get(0));
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(o, value);
                    }
                }
                return o;
            }
            default:
                throw new SerializationException("Unknown element <" + e.getTagName() + ">");
        }
    }

    private static Object value(Class<?> t, String text) throws Exception {
        if (t == String.class) {
            return text;
        } else if (t == Character.class) {
            return (char) Integer.parseInt(text);
        } else if (t == Class.class) {
            return PRIMITIVES.containsKey(text) ? PRIMITIVES.get(text) : Class.forName(text);
        } else if (t == Color.class) {
            return new Color(Integer.parseInt(text), true);
        } else if (Date.class.isAssignableFrom(t)) {
            return t.getConstructor(long.class).newInstance(Long.parseLong(text));
        } else if (t == BigInteger.class) {
            return new BigInteger(text);
        } else if (t == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (t == UUID.class) {
            return UUID.fromString(text);
        }
        return TypeUtilities.coerce(text, t);
    }

    private Object instantiate(Class<?> c) throws Exception {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            if (!c.getModule().isNamed()) {
                ctor.setAccessible(true);
            }
            return ctor.newInstance();
        } catch (NoSuchMethodException e) {
            // no constructor runs: the object is made as Java deserialization makes it
            Constructor<?> bare = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(c, Object.class.getDeclaredConstructor());
            return bare.newInstance();
        }
    }

    private Class<?> type(String name) throws ClassNotFoundException {
        if (PRIMITIVES.containsKey(name)) {
            return PRIMITIVES.get(name);
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, false, context != null ? context : loader);
        } catch (ClassNotFoundException e) {
            return Class.forName(name, false, loader);
        }
    }

    private static String text(Element e) {
        String text = e.getTextContent();
        return "b64".equals(e.getAttribute("enc")) ? new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8) : text;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                list.add(child);
            }
        }
        return list;
    }
}
