/*
 * Represents one element of a chart layout as a property set and converts it to and from XML.
 * toXml and fromXml both branch on the ElementType stored in Type, and each branch writes or reads
 * that kind's own properties. Steps hand their type-specific content to the StepDelegate that the
 * StepRegistry returns for the step's factory id. Parallel elements nest a whole ChartUIModel.
 * Attributes equal to their property default are left out on write and stay unset on read, so the
 * getters fall back to the defaults. hashCode is computed from the non-default property values,
 * taken in name order.
 */
package com.garvozo.sfc.uimodel;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.StepRegistry;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.elements.steps.ChartStepProperties;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChartUIElement extends BasicPropertySet {

    /**
     * Id has no default value; create assigns a random one, and fromXml requires it as an
     * attribute.
     */
    public static final Property<UUID> Id = new BasicProperty<>("id", UUID.class);
    public static final Property<ElementType> Type = new BasicProperty<>("type", ElementType.class);
    public static final Property<Point> Location = new BasicProperty<>("location", Point.class, new Point(0, 0));
    /**
     * A size of 1 by 1 counts as the plain size: toXml omits the size attribute unless one
     * dimension exceeds 1.
     */
    public static final Property<Dimension> Size = new BasicProperty<>("size", Dimension.class, new Dimension(1, 1));

    public static final Property<Rectangle> LocationAdjust = new BasicProperty<>("location-adjustment", Rectangle.class,
        new Rectangle(0, 0, 0, 0));

    /**
     * Only Id and Type are set here; every other property stays unset and reads as its default.
     */
    public static ChartUIElement create(ElementType type) {
        ChartUIElement e = new ChartUIElement();

        e.set(Id, UUID.randomUUID());
        e.set(Type, type);

        return e;
    }

    /**
     * The tag is the lower-cased type name, so Step is written as <step>, which fromXml maps back
     * by capitalizing it. tab is the current indentation. It is written before the start tag and,
     * for steps and parallels, before the end tag. An empty tab writes no leading whitespace.
     */
    public void toXml(XMLStreamWriter writer, StepRegistry stepRegistry, String tab) throws XMLStreamException {
        ElementType ct = getType();

        if (tab.length() > 0)
            writer.writeCharacters(tab);

        writer.writeStartElement(ct.toString().toLowerCase());

        writer.writeAttribute("id", getId().toString());
        Point location = getLocation();
        writer.writeAttribute("location", String.format("%d %d", location.x, location.y));

        Dimension size = getSize();
        // For example, a size of (1,1) writes nothing, while (2,1) writes size="2 1".
        if (size.width > 1 || size.height > 1)
            writer.writeAttribute("size", String.format("%d %d", size.width, size.height));

        if (ct == ElementType.Step) {
            String factoryId = get(ChartStepProperties.FactoryId);
            // A step must carry a factory id that the registry knows. Either failure throws
            // XMLStreamException after the start tag has already been written.
            if (StringUtils.isBlank(factoryId))
                throw new XMLStreamException("Cannot serialize step with no factory.");

            Optional<? extends StepDelegate> s = stepRegistry.getStepFactory(factoryId);
            if (!s.isPresent())
                throw new XMLStreamException("Cannot serialize step, factory \"" + factoryId + "\" not found");

            writer.writeAttribute("name", getOrDefault(ChartStepProperties.Name));
            writer.writeAttribute("factory-id", factoryId);
            // These attribute writes must come before any child content, because XMLStreamWriter
            // attaches attributes only to the most recently opened start tag.
            writeAttribute(writer, ChartStepProperties.Breakpoint);

            StepDelegate sf = s.get();
            sf.toXml(writer, this, tab);

            // The JSON is written as text inside an associated-data element indented by two tabs,
            // followed by a newline.
            if (contains(ChartStepProperties.AssociatedData)) {
                JSONObject jo = get(ChartStepProperties.AssociatedData);
                writer.writeCharacters(tab + tab);
                writer.writeStartElement("associated-data");
                writer.writeCharacters(jo.toString());
                writer.writeEndElement();
                writer.writeCharacters("\n");
            }

            writer.writeCharacters(tab);
        } else if (ct == ElementType.Transition) {
            writeAttribute(writer, TransitionProperties.TimeoutEnabled);
            writeAttribute(writer, TransitionProperties.TimeoutDelay);
            writeAttribute(writer, TransitionProperties.TimeoutFlag);
            // The expression is written as element body text, falling back to its default when
            // unset; fromXml reads it back through readElementBody.
            writer.writeCharacters(getOrDefault(TransitionProperties.Expression));
        } else if (ct == ElementType.Link) {
            // Each direction that is true becomes an empty child element. These fallbacks must
            // match the LinkProperties defaults, because readLinkDirection stores only values that
            // differ from those defaults.
            if (getNonNull(LinkProperties.Up, true))
                writer.writeEmptyElement("up");
            if (getNonNull(LinkProperties.Left, false))
                writer.writeEmptyElement("left");
            if (getNonNull(LinkProperties.Down, true))
                writer.writeEmptyElement("down");
            if (getNonNull(LinkProperties.Right, false))
                writer.writeEmptyElement("right");
        } else if (ct == ElementType.Note) {
            writeAttribute(writer, NoteProperties.NoteBackground);
            writeAttribute(writer, NoteProperties.NoteForeground);
            writeAttribute(writer, NoteProperties.NoteFont);
            writer.writeCharacters(getOrDefault(NoteProperties.Note));
        } else if (ct == ElementType.Jump || ct == ElementType.Anchor) {
            // Jump and Anchor both store their label as body text.
            writer.writeCharacters(getOrDefault(JumpProperties.JumpName));
        } else if (ct == ElementType.Parallel) {
            writeAttribute(writer, ParallelProperties.EnableCancelCondition);
            writeAttribute(writer, ParallelProperties.CancelCondition);

            // The nested model is written only when Children is set, whereas fromXml always builds
            // one.
            if (contains(ParallelProperties.Children)) {
                writer.writeCharacters("\n");
                ChartUIModel parallelSubSheet = get(ParallelProperties.Children);
                parallelSubSheet.toXml(writer, stepRegistry);
            }

            writer.writeCharacters(tab);

        }

        writer.writeEndElement();
    }

    /**
     * Skips unset values and values equal to the default; for example, TimeoutEnabled=false is not
     * written. On read such a property then stays unset and its default applies.
     */
    private void writeAttribute(XMLStreamWriter w, Property<?> p) throws XMLStreamException {
        if (contains(p) && !Objects.equal(get(p), p.getDefaultValue())) {
            Object o = get(p);
            w.writeAttribute(p.getName(), TypeUtilities.toString(o));
        }
    }

    /**
     * Writes a nested property like <expression>BOB</expression>
     */
    private void writeProperty(XMLStreamWriter w, Property<?> p, String tab) throws XMLStreamException {
        if (!contains(p))
            return;

        Object o = get(p);

        w.writeCharacters("\n\t" + tab);
        w.writeStartElement(p.getName());
        w.writeCharacters(TypeUtilities.toString(o));
        w.writeEndElement();
    }

    /**
     * Type is read first because every later branch depends on it. parent is used only for the
     * sub-model that a Parallel element creates.
     */
    public void fromXml(Element e, StepRegistry stepRegistry, ChartUIModel parent) throws XmlParseException {
        String name = e.getNodeName();
        // Lower-casing and then capitalizing makes "step" and "STEP" both become "Step". Any name
        // that matches no constant raises XmlParseException.
        String normalizedName = StringUtils.capitalize(name.toLowerCase());

        ElementType type;
        try {
            type = ElementType.valueOf(normalizedName);
        } catch (IllegalArgumentException exc) {
            throw new XmlParseException("Invalid element type: " + name);
        }

        set(Type, type);

        // A missing location attribute comes back from DOM as an empty string, which parseLocation
        // maps to (0,0). A malformed location throws IllegalArgumentException rather than
        // XmlParseException.
        readAttribute(e, Id, true);
        set(Location, parseLocation(e.getAttribute("location")));

        if (e.hasAttribute("size"))
            set(Size, ChartUIModel.parseDimension(e.getAttribute("size")));

        if (type == ElementType.Step) {
            readAttribute(e, ChartStepProperties.Name, true);
            readAttribute(e, ChartStepProperties.Breakpoint, false);

            // A missing factory-id attribute is stored as an empty string and looked up in the
            // registry as that string.
            String factoryId = e.getAttribute("factory-id");
            set(ChartStepProperties.FactoryId, factoryId);

            Optional<? extends StepDelegate> sf = stepRegistry.getStepFactory(factoryId);
            if (!sf.isPresent())
                throw new XmlParseException("Step type '" + factoryId + "' not registered.");

            // The delegate reads its step-specific parts after the common attributes have been
            // set.
            sf.get().fromXml(e, this);

            // getElementsByTagName searches all descendants, so the first associated-data element
            // anywhere under the step is used and any others are ignored.
            NodeList nl = e.getElementsByTagName("associated-data");
            if (nl.getLength() > 0) {
                Element ee = (Element) nl.item(0);
                String json = ee.getTextContent();

                try {
                    JSONObject jo = new JSONObject(json);
                    set(ChartStepProperties.AssociatedData, jo);
                } catch (JSONException jex) {
                    // Name was read above, so the error message can identify the step.
                    throw new XmlParseException("Step '" + get(ChartStepProperties.Name) + "' contains invalid associated data.", jex);
                }
            }
        } else if (type == ElementType.Transition) {
            readAttribute(e, TransitionProperties.TimeoutEnabled, false);
            readAttribute(e, TransitionProperties.TimeoutDelay, false);
            readAttribute(e, TransitionProperties.TimeoutFlag, false);
            // readElementBody always stores a value, so an empty body stores "" instead of leaving
            // the default in place.
            readElementBody(e, TransitionProperties.Expression);
        } else if (type == ElementType.Link) {
            readLinkDirection(e, LinkProperties.Up);
            readLinkDirection(e, LinkProperties.Left);
            readLinkDirection(e, LinkProperties.Down);
            readLinkDirection(e, LinkProperties.Right);
        } else if (type == ElementType.Note) {
            readAttribute(e, NoteProperties.NoteBackground, false);
            readAttribute(e, NoteProperties.NoteForeground, false);
            readAttribute(e, NoteProperties.NoteFont, false);
            readElementBody(e, NoteProperties.Note);
        } else if (type == ElementType.Jump || type == ElementType.Anchor) {
            // getTextContent joins the text of all descendant nodes into one label.
            String jumpLabel = e.getTextContent();
            set(JumpProperties.JumpName, jumpLabel);
        } else if (type == ElementType.Parallel) {
            readAttribute(e, ParallelProperties.EnableCancelCondition, false);
            readAttribute(e, ParallelProperties.CancelCondition, false);

            // The sub-model takes the enclosing model as its parent, and the children it parses
            // are stored under Children.
            ChartUIModel subSheet = new ChartUIModel(parent);
            subSheet.parseChildren(e, stepRegistry);
            set(ParallelProperties.Children, subSheet);
        }
    }

    /**
     * A child element named after the property means true, and the value is stored only when it
     * differs from the default. For example, a missing <up> gives false, which differs from true,
     * so Up=false is stored. A present <down> equals its default and stays unset.
     */
    private void readLinkDirection(Element e, Property<Boolean> prop) {
        NodeList nl = e.getElementsByTagName(prop.getName());
        boolean isNumADuck = nl.getLength() > 0;

        if (isNumADuck != prop.getDefaultValue()) {
            set(prop, isNumADuck);
        }
    }

    /**
     * TypeUtilities coerces the attribute to the property's type, and only a ClassCastException is
     * turned into XmlParseException. When an optional attribute is missing, the property stays
     * unset.
     */
    private void readAttribute(Element e, Property p, boolean required) throws XmlParseException {
        if (e.hasAttribute(p.getName())) {
            String strVal = e.getAttribute(p.getName());
            Object coerced;
            try {
                coerced = TypeUtilities.coerce(strVal, p.getType());
                set(p, coerced);
            } catch (ClassCastException cce) {
                throw new XmlParseException(String.format("Unable to coerce value '%s' into a '%s' for property '%s'.", strVal, p.getType(), p.getName()), cce);
            }
        } else if (required) {
            throw new XmlParseException(String.format("Element '%s' missing attribute '%s'", e.getNodeName(), p.getName()));
        }
    }

    private void readElementBody(Element e, Property p) throws XmlParseException {
        String strVal = e.getTextContent();
        Object coerced;
        try {
            coerced = TypeUtilities.coerce(strVal, p.getType());
            set(p, coerced);
        } catch (ClassCastException cce) {
            throw new XmlParseException(String.format("Unable to coerce value '%s' into a '%s' for property '%s'.", strVal, p.getType(), p.getName()), cce);
        }
    }

    /**
     * Splits on whitespace, so "12 30" becomes Point(12,30). A field count other than two throws
     * IllegalArgumentException, and non-integer fields throw NumberFormatException from parseInt.
     */
    private Point parseLocation(String s) {
        if (StringUtils.isEmpty(s))
            return new Point(0, 0);

        String[] f = StringUtils.split(s);
        if (f.length != 2)
            throw new IllegalArgumentException("Not a location: " + s);

        return new Point(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
    }

    public UUID getId() {
        return get(Id);
    }

    public ElementType getType() {
        return get(Type);
    }

    public Point getLocation() {
        // This fallback equals the property default, so an unset location reads as (0,0), and an
        // unset size below reads as 1 by 1.
        return this.getNonNull(Location, new Point(0, 0));
    }

    public Dimension getSize() {
        return getNonNull(Size, new Dimension(1, 1));
    }

    public boolean isLink() {
        return getType() == ElementType.Link;
    }

    /**
     * merge copies this element's properties into a fresh set, and the id is then replaced so the
     * copy is a separate element.
     */
    public ChartUIElement copy(UUID newId) {
        ChartUIElement other = new ChartUIElement();
        other.merge(this, false);
        other.set(Id, newId);

        return other;
    }

    @Override
    public int hashCode() {
        // Put all the properties into a sorted ArrayList, so we can compute the hashCode in a predictable order and
        // get a consistent output value.
        List<Property> properties = new ArrayList<>(getRawValueMap().keySet());
        // A property stored at its default counts as unset, as writeAttribute leaves it out of the
        // XML, so an editor that commits the defaults it was shown changes nothing.
        properties.removeIf(property -> Objects.equal(getRawValueMap().get(property), property.getDefaultValue()));
        Collections.sort(properties, propertyComparator);

        // Now build out a list the same size as the property list - it'll hold the values for the CRC calculation.
        List<Object> values = new ArrayList<>(getRawValueMap().size());
        for (Property property : properties) {
            values.add(getRawValueMap().get(property));
        }

        // Folds the 64-bit CRC into an int by XORing its high and low halves; for example,
        // 0x0000000100000002 gives 1 ^ 2 = 3.
        long crc = CRCUtil.crc(values);
        return (int) (crc ^ (crc >>> 32));
    }

    // Compare two Properties by name.
    private final Comparator<Property> propertyComparator = new Comparator<Property>() {
        @Override
        public int compare(Property o1, Property o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };

}
