// Stand-in for the host platform's XML object serializer: object graphs as XML that XMLDeserializer reads back.
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Objects of application classes are written field by field (static and transient fields left out);
 * JDK collections (and application collections with no fields of their own), maps, arrays and simple
 * values have their own forms; shared and cyclic references
 * are kept. A field whose value has no form (a lambda, a JDK internal such as a PropertyChangeSupport)
 * is left out, so it keeps what the class's no-argument constructor gives it when read back.
 */
public class XMLSerializer {
    private static final Set<Class<?>> VALUE_TYPES = Set.of(String.class, Boolean.class, Character.class, Byte.class,
        Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class,
        UUID.class, Class.class, Color.class, Font.class);

    private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<>();
    private final List<Object> roots = new ArrayList<>();
    private XMLStreamWriter out;

    /** Ready for the default types (every type this serializer knows is always ready). */
    public XMLSerializer initDefaults() {
        return this;
    }

    /** Adds an object to those serializeBinary(boolean) writes, in order. */
    public void addObject(Object root) {
        roots.add(root);
    }

    /** The objects added so far as XML bytes (one document, shared references kept), gzipped when asked. */
    public byte[] serializeBinary(boolean gzip) throws SerializationException {
        return serialize(roots, gzip);
    }

    /** The object as XML bytes, gzipped when asked. */
    public byte[] serializeBinary(Object root, boolean gzip) throws SerializationException {
        return serialize(Collections.singletonList(root), gzip);
    }

    private byte[] serialize(List<Object> objects, boolean gzip) throws SerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream os = gzip ? new GZIPOutputStream(bytes) : bytes) {
            ids.clear();
            out = XMLOutputFactory.newFactory().createXMLStreamWriter(os, "UTF-8");
            out.writeStartDocument("UTF-8", "1.0");
            out.writeStartElement("objects");
            for (Object root : objects) {
                if (!write(root)) {
                    throw new SerializationException("Cannot serialize a " + root.getClass().getName());
                }
            }
            out.writeEndElement();
            out.writeEndDocument();
            out.close();
        } catch (XMLStreamException | IOException | ReflectiveOperationException | RuntimeException e) {
            throw new SerializationException("Serialization failed: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    /** Writes the value's element; false (and nothing written) when the value has no form. */
    private boolean write(Object v) throws XMLStreamException, ReflectiveOperationException {
        if (v == null) {
            out.writeEmptyElement("n");
            return true;
        }
        Class<?> c = v.getClass();
        if (VALUE_TYPES.contains(c) || c.isEnum() || (c.getSuperclass() != null && c.getSuperclass().isEnum())
            || v instanceof Date) {
            writeValue(v);
            return true;
        }
        if (!c.isArray() && !(v instanceof Collection) && !(v instanceof Map) && !isObjectType(c)) {
            return false;
        }
        Integer seen = ids.get(v);
        if (seen != null) {
            out.writeEmptyElement("r");
            out.writeAttribute("id", seen.toString());
            return true;
        }
        String id = String.valueOf(ids.size());
        ids.put(v, ids.size());
        if (c.isArray()) {
            out.writeStartElement("a");
            out.writeAttribute("t", c.getComponentType().getName());
            out.writeAttribute("id", id);
            for (int i = 0; i < Array.getLength(v); i++) {
                if (!write(Array.get(v, i))) {
                    out.writeEmptyElement("n");
                }
            }
        } else if (v instanceof Collection<?> coll && (isJdk(c) || canMake(c) && fields(c).isEmpty())) {
            out.writeStartElement("c");
            out.writeAttribute("t", collectionType(coll));
            out.writeAttribute("id", id);
            for (Object item : coll) {
                write(item);
            }
        } else if (v instanceof Map<?, ?> map && isJdk(c)) {
            out.writeStartElement("m");
            out.writeAttribute("t", mapType(map));
            out.writeAttribute("id", id);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (isWritable(e.getKey()) && isWritable(e.getValue())) {
                    out.writeStartElement("e");
                    write(e.getKey());
                    write(e.getValue());
                    out.writeEndElement();
                }
            }
        } else {
            out.writeStartElement("o");
            out.writeAttribute("t", c.getName());
            out.writeAttribute("id", id);
            for (Field f : fields(c)) {
                Object fv = f.get(v);
                if (isWritable(fv)) {
                    out.writeStartElement("f");
                    out.writeAttribute("n", f.getName());
                    if (f.getDeclaringClass() != c) {
                        out.writeAttribute("d", f.getDeclaringClass().getName());
                    }
                    write(fv);
                    out.writeEndElement();
                }
            }
        }
        out.writeEndElement();
        return true;
    }

    private void writeValue(Object v) throws XMLStreamException {
        Class<?> c = v.getClass();
        Class<?> type = c.isEnum() || c.getSuperclass() == null || !c.getSuperclass().isEnum() ? c : c.getSuperclass();
        String text;
        if (v instanceof Class<?> k) {
            text = k.getName();
        } else if (v instanceof Character ch) {
            text = String.valueOf((int) ch);
        } else if (v instanceof Enum<?> e) {
            text = e.name();
        } else if (v instanceof Date d) {
            text = String.valueOf(d.getTime());
        } else if (v instanceof Color color) {
            text = String.valueOf(color.getRGB());
        } else {
            text = TypeUtilities.toString(v);
        }
        out.writeStartElement("v");
        out.writeAttribute("t", type.getName());
        if (text.chars().anyMatch(ch -> ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r' || ch == 0xFFFE || ch == 0xFFFF)) {
            out.writeAttribute("enc", "b64");
            text = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }
        out.writeCharacters(text);
        out.writeEndElement();
    }

    /** Whether write(v) would write something (a collection's unwritable items are dropped). */
    private static boolean isWritable(Object v) {
        if (v == null || v instanceof Date) {
            return true;
        }
        Class<?> c = v.getClass();
        return VALUE_TYPES.contains(c) || c.isEnum() || (c.getSuperclass() != null && c.getSuperclass().isEnum())
            || c.isArray() || v instanceof Collection || v instanceof Map || isObjectType(c);
    }

    /**
     * Application classes (not lambdas), and JDK classes whose state is public fields behind a
     * public no-argument constructor (java.awt.Point, Dimension, Rectangle, Insets ...).
     */
    private static boolean isObjectType(Class<?> c) {
        if (c.isHidden() || c.isSynthetic() || c.isAnonymousClass() && isJdk(c)) {
            return false;
        } else if (!isJdk(c)) {
            return true;
        }
        try {
            return Modifier.isPublic(c.getModifiers()) && Modifier.isPublic(c.getConstructor().getModifiers())
                && !fields(c).isEmpty();
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static boolean isJdk(Class<?> c) {
        return c.getModule().isNamed();
    }

    /** The instance fields written for the class: all of an application class, public non-final ones of a JDK class. */
    private static List<Field> fields(Class<?> c) {
        List<Field> result = new ArrayList<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m)) {
                    continue;
                }
                if (isJdk(k)) {
                    if (Modifier.isPublic(m) && !Modifier.isFinal(m) && Modifier.isPublic(k.getModifiers())) {
                        result.add(f);
                    }
                } else {
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static String collectionType(Collection<?> coll) {
        if (canMake(coll.getClass())) {
            return coll.getClass().getName();
        }
        return (coll instanceof SortedSet ? TreeSet.class : coll instanceof Set ? LinkedHashSet.class
            : coll instanceof Queue && !(coll instanceof List) ? ArrayDeque.class : ArrayList.class).getName();
    }

    private static String mapType(Map<?, ?> map) {
        return canMake(map.getClass()) ? map.getClass().getName()
            : (map instanceof SortedMap ? TreeMap.class : LinkedHashMap.class).getName();
    }

    private static boolean canMake(Class<?> c) {
        try {
            return Modifier.isPublic(c.getModifiers()) && Modifier.isPublic(c.getConstructor().getModifiers());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
