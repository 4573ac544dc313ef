/*
 * Holds an editable chart laid out on a grid of cells: its elements, zoom, canvas size, execution
 * flags and chart-level scripts. It also converts the chart to and from an sfc XML document.
 * Elements enter through addChartElement, which rejects duplicate ids and nested parallels and
 * records begin and end steps in terminalElements. Unless the model is a parallel section, it also
 * puts them in elements, notifies ChartUIModelListeners and attaches property listeners. Cell
 * lookups by coordinate go through locationCache, and selfListener and elementMovedListener
 * invalidate its entries when elements are added, removed, moved or resized. A model built with a
 * parent acts as a parallel section: it follows the parent's zoom and treats the row above its
 * canvas and the row at its canvas height as virtual entry and exit rows, where begin and end
 * steps are created on demand.
 */
package com.garvozo.sfc.uimodel;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.sfc.api.StepRegistry;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.elements.steps.ChartStepProperties;

import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartUIModel {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.sfc", "charts");
    public static final String RESOURCE_NAME = "sfc.xml";
    public static final int SCOPE = 1;

    /**
     * Elements shown and searched on the grid; find by id, findElementsAt, toXml and hashCode all
     * read this list. In a parallel section it never holds begin or end steps.
     */
    private List<ChartUIElement> elements = new ArrayList<ChartUIElement>();
    /**
     * Begin and end steps, kept apart so a parallel section can create its virtual entry and exit
     * steps on demand and count them for naming; in a top-level model each of them is also in
     * elements.
     */
    private List<ChartUIElement> terminalElements = new ArrayList<ChartUIElement>();
    private float zoom = 1.0f;
    /**
     * Grid size in cells, not pixels; 20 by 20 until fromXml or setCanvasSize replaces it.
     */
    private Dimension canvasSize = new Dimension(20,20);
    /**
     * Fires the zoom and canvasSize events; a child parallel section subscribes here to follow the
     * zoom.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being fired
     * without breaking the loop.
     */
    private final List<ChartUIModelListener> listenerList = new CopyOnWriteArrayList<ChartUIModelListener>();
    /**
     * Present only for a parallel section model; isParallelSectionModel and the virtual begin and
     * end rows depend on it.
     */
    private Optional<ChartUIModel> parentModel;
    @Nullable
    private ResourcePath resourcePath;
    private ChartExecutionMode executionMode = ChartExecutionMode.Callable;

    private boolean hotEditable = false;
    private boolean persistState = true;
    private boolean redundantSync = false;

    private String onStartScript = "";
    private String onStopScript = "";
    private String onCancelScript = "";
    private String onAbortScript = "";
    private String onRedundantFailoverScript = "";

    /**
     * Builds a top-level chart holding one begin step named __begin at cell (5,1), size 1 by 1,
     * with a fresh random id. Because the model has no parent, addChartElement puts it in both
     * terminalElements and elements.
     */
    public static ChartUIModel createNew() {
        ChartUIModel model = new ChartUIModel();
        ChartUIElement element = new ChartUIElement();
        element.set(ChartUIElement.Id, UUID.randomUUID());
        element.set(ChartUIElement.Type, ElementType.Step);
        element.set(ChartUIElement.Location, new Point(5, 1));
        element.set(ChartUIElement.Size, new Dimension(1,1));
        element.set(ChartStepProperties.FactoryId, "begin-step");
        element.set(ChartStepProperties.Name, "__begin");
        model.addChartElement(element);

        return model;
    }

    /**
     * Field initializers, including selfListener and locationCache, run before this body, so the
     * listener registered below is already set.
     */
    public ChartUIModel() {
        this.parentModel = Optional.absent();

        // make sure we keep caches up to date, etc, for our own structure changes.
        addChartUIModelListener(selfListener);
    }

    /**
     * Binds to the parent first, so the zoom is copied and followed before any element is added.
     */
    public ChartUIModel(ChartUIModel parentModel) {
        setParentModelSerializer(parentModel);

        // make sure we keep caches up to date, etc, for our own structure changes.
        addChartUIModelListener(selfListener);
    }

    /**
     * Set the resource path of this chart model.
     *
     * @param resourcePath the path we should consider ourselves located at.
     */
    public void setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
    }

    @Nullable
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /**
     * Writes the root sfc element with its attributes, then each non-blank chart script as a child
     * element, then every chart element through the overload below, and returns the document as a
     * string. fromXml reads the same attribute and element names back, so renaming one side alone
     * breaks round trips. The canvas is written as width and height separated by a space, e.g. 12
     * by 8 becomes "12 8", which is the form parseDimension expects.
     */
    public String toXml(StepRegistry registry) throws Exception {
        StringWriter sw = new StringWriter();

        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();

            XMLStreamWriter writer = factory.createXMLStreamWriter(sw);

            writer.writeStartDocument();
            writer.writeCharacters("\n"); writer.writeStartElement("sfc");
            writer.writeAttribute("zoom", Float.toString(zoom));
            writer.writeAttribute("canvas", String.format("%d %d", canvasSize.width, canvasSize.height));
            writer.writeAttribute("execution-mode", executionMode.name());
            writer.writeAttribute("hot-editable", Boolean.toString(hotEditable));
            writer.writeAttribute("persist-state", Boolean.toString(persistState));
            writer.writeAttribute("redundant-sync", Boolean.toString(redundantSync));

            writeGlobalScript(writer, "onstart", onStartScript);
            writeGlobalScript(writer, "onstop", onStopScript);
            writeGlobalScript(writer, "oncancel", onCancelScript);
            writeGlobalScript(writer, "onabort", onAbortScript);
            writeGlobalScript(writer, "onredundantfailover", onRedundantFailoverScript);

            writer.writeCharacters("\n");
            toXml(writer, registry);
            writer.writeCharacters("\n"); writer.writeEndElement();
            writer.writeCharacters("\n"); writer.writeEndDocument();

            writer.close();
        } finally {
            IOUtils.closeQuietly(sw);
        }

        return sw.toString();
    }

    private void writeGlobalScript(XMLStreamWriter writer, String scriptName, String script) throws XMLStreamException {
        // Blank scripts, including whitespace-only ones, are omitted; on reading, a missing
        // element leaves the field at its empty default.
        if (StringUtils.isNotBlank(script)) {
            writer.writeCharacters("\n\t");
            writer.writeStartElement(scriptName);
            writer.writeCharacters(script);
            writer.writeEndElement();
        }
    }

    /**
     * Sorts a copy of the elements, so output order depends on type and position rather than on
     * insertion order.
     */
    public void toXml(XMLStreamWriter writer, StepRegistry registry) throws XMLStreamException {
        List<ChartUIElement> sorted = new ArrayList<ChartUIElement>(elements);
        // A parallel section keeps its begin and end steps only in terminalElements, so they must
        // be merged in here to reach the XML.
        if (isParallelSectionModel()) {
            sorted.addAll(terminalElements);
        }

        // Orders first by element type ordinal, then by straight-line distance of the top-left
        // cell from (0,0), then by id when two elements share a cell. Example: same-type elements
        // at (3,4) and (0,6) give distances 5 and 6, so (3,4) comes first. Elements at (3,4) and
        // (4,3) both give 5 and compare equal, so the stable sort keeps their list order.
        Collections.sort(sorted, new Comparator<ChartUIElement>() {
            @Override
            public int compare(ChartUIElement o1, ChartUIElement o2) {
                if (o1.getType() == o2.getType()) {
                    Point location1 = o1.getLocation();
                    Point location2 = o2.getLocation();
                    if (location1.equals(location2)) {
                        // fall back to UUID
                        return o1.getId().compareTo(o2.getId());
                    }

                    return Double.compare(location1.distance(0.0, 0.0), location2.distance(0.0, 0.0));

                }

                return Integer.compare(o1.getType().ordinal(), o2.getType().ordinal());
            }
        });

        // Parallel section elements get a two-tab indent, top-level elements one.
        String tab = isParallelSectionModel() ? "\t\t" : "\t";
        for (ChartUIElement element : sorted) {
            element.toXml(writer, registry, tab);
            writer.writeCharacters("\n");
        }

    }

    /**
     * Parses the stream into a DOM with the builder factory from XMLUtil; any parser failure is
     * wrapped in XmlParseException. The root may be a single sfc element, or an sfcs element, in
     * which case only the first sfc element beneath it in document order is read.
     */
    public static ChartUIModel fromXml(InputStream xmlInput, StepRegistry registry) throws XmlParseException {
        Document document;
        try {
            DocumentBuilderFactory docBuilderFactory = XMLUtil.createSafeDocumentBuilderFactory();

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            document = docBuilder.parse(xmlInput);
        } catch (Exception ex) {
            throw new XmlParseException("Unable to parse XML.", ex);
        }

        Element sfcElement;
        Element rootElement = document.getDocumentElement();

        if ("sfc".equals(rootElement.getNodeName())) {
            sfcElement = rootElement;
        } else if ("sfcs".equals(rootElement.getNodeName())) {
            sfcElement = (Element) rootElement.getElementsByTagName("sfc").item(0);
        } else {
            throw new XmlParseException("Invalid SFC XML.");
        }

        return fromXml(sfcElement, registry);
    }

    /**
     * Starts from a fresh top-level model and copies in each root attribute that is present, so
     * absent ones keep the defaults: zoom 1.0, Callable mode, not hot-editable, persisting state,
     * no redundant sync. A missing canvas attribute reads as an empty string and becomes a 1 by 1
     * canvas. An unknown execution-mode name makes valueOf throw IllegalArgumentException, and a
     * malformed zoom throws NumberFormatException; neither is wrapped in XmlParseException.
     */
    public static ChartUIModel fromXml(Element sfcElement, StepRegistry registry) throws XmlParseException {
        ChartUIModel model = new ChartUIModel();

        float zoom = 1.0f;
        if (sfcElement.hasAttribute("zoom")) {
            zoom = Float.parseFloat(sfcElement.getAttribute("zoom"));
        }
        model.setZoom(zoom);


        Dimension canvasSize = parseDimension(sfcElement.getAttribute("canvas"));
        model.setCanvasSize(canvasSize);

        if (sfcElement.hasAttribute("execution-mode")) {
            String modeStr = sfcElement.getAttribute("execution-mode");
            ChartExecutionMode mode = ChartExecutionMode.valueOf(modeStr);
            model.setExecutionMode(mode);
        }

        if (sfcElement.hasAttribute("hot-editable")) {
            model.setHotEditable(Boolean.parseBoolean(sfcElement.getAttribute("hot-editable")));
        }

        if (sfcElement.hasAttribute("persist-state")) {
            model.setPersistState(Boolean.parseBoolean(sfcElement.getAttribute("persist-state")));
        }

        if (sfcElement.hasAttribute("redundant-sync")) {
            model.setRedundantSync(Boolean.parseBoolean(sfcElement.getAttribute("redundant-sync")));
        }

        // getElementsByTagName searches all descendants, not only direct children, so the first
        // matching element anywhere under the root supplies each script.
        NodeList onstart = sfcElement.getElementsByTagName("onstart");
        if (onstart.getLength() > 0) {
            model.setOnStartScript(onstart.item(0).getTextContent());
        }

        NodeList onstop = sfcElement.getElementsByTagName("onstop");
        if (onstop.getLength() > 0) {
            model.setOnStopScript(onstop.item(0).getTextContent());
        }

        NodeList oncancel = sfcElement.getElementsByTagName("oncancel");
        if (oncancel.getLength() > 0) {
            model.setOnCancelScript(oncancel.item(0).getTextContent());
        }

        NodeList onabort = sfcElement.getElementsByTagName("onabort");
        if (onabort.getLength() > 0) {
            model.setOnAbortScript(onabort.item(0).getTextContent());
        }

        NodeList onredundantfailover = sfcElement.getElementsByTagName("onredundantfailover");
        if (onredundantfailover.getLength() > 0) {
            model.setOnRedundantFailoverScript(onredundantfailover.item(0).getTextContent());
        }


        model.parseChildren(sfcElement, registry);


        return model;
    }

    /**
     * Turns each direct child element into a ChartUIElement, passing this model to its fromXml,
     * and adds it through addChartElement, which enforces the duplicate-id and parallel-nesting
     * rules.
     */
    void parseChildren(Element element, StepRegistry registry) throws XmlParseException {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // skip all text nodes and any nodes like "onstop", which are properties of the chart
            if (node.getNodeType() == Node.ELEMENT_NODE && !node.getNodeName().startsWith("on")) {
                ChartUIElement uiElement = new ChartUIElement();
                uiElement.fromXml((Element) node, registry, this);
                addChartElement(uiElement);
            }
        }
    }

    /**
     * Reads a "width height" pair split on whitespace, e.g. "12 8" gives 12 by 8. Null or empty
     * input gives 1 by 1; any other number of parts throws IllegalArgumentException, and a
     * non-integer part throws NumberFormatException.
     */
    public static Dimension parseDimension(String attributeValue) {
        if (StringUtils.isEmpty(attributeValue)) return new Dimension(1, 1);

        String[] pair = StringUtils.split(attributeValue);
        if (pair.length != 2) {
            throw new IllegalArgumentException("Not a dimension: " + attributeValue);
        }

        return new Dimension(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
    }

    /**
     * Each fire method iterates a snapshot of listenerList, so a listener added during the loop is
     * not called for the current event.
     */
    protected void fireStructureChanged() {
        for (ChartUIModelListener listener : listenerList) {
            listener.structureChanged();
        }
    }

    protected void fireElementAdded(ChartUIElement element) {
        for (ChartUIModelListener listener : listenerList) {
            listener.elementAdded(element);
        }
    }

    protected void fireElementRemoved(ChartUIElement element) {
        for (ChartUIModelListener listener : listenerList) {
            listener.elementRemoved(element);
        }
    }

    /**
     * A model is a parallel section exactly when it has a parent. This decides whether terminal
     * steps live only in terminalElements and whether the virtual rows above and at the bottom of
     * the canvas exist.
     */
    public boolean isParallelSectionModel() {
        return parentModel.isPresent();
    }

    public Optional<ChartUIModel> getParentModel() {
        return parentModel;
    }

    /**
     * @return the parent model, or <code>null</code> if this is not a parallel section model.
     */
    @Deprecated
    public ChartUIModel getParentModelSerializer() {
        return parentModel.orNull();
    }

    /**
     * Binds this model to its parent model and follows the parent's zoom.
     * @param parentModel the model that owns this model.
     */
    @Deprecated
    public void setParentModelSerializer(ChartUIModel parentModel) {
        this.parentModel = Optional.of(parentModel);
        setZoom(parentModel.getZoom());

        parentModel.addPropertyChangeListener("zoom", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setZoom((Float) evt.getNewValue());
            }
        });
    }

    /**
     * Read-only view over elements; in a parallel section it omits the begin and end steps.
     */
    public Iterable<ChartUIElement> getChartElements() {
        return Iterables.unmodifiableIterable(elements);
    }

    /**
     * Searches elements only, so in a parallel section a terminal step is not found by its id.
     */
    public Optional<ChartUIElement> find(UUID id) {
        return Iterables.tryFind(elements, new FindByID(id));
    }

    /**
     * Cached cell lookup: the first query for a point runs find(x, y, null) and keeps the result,
     * including an empty one, until a listener invalidates that point or the whole cache.
     */
    public Optional<ChartUIElement> find(int x, int y) {
        return locationCache.getUnchecked(new Point(x, y));
    }

    /**
     * Returns the first element of the given type, or of any type when type is null, whose
     * rectangle covers the cell. In a parallel section the row at the canvas height is the virtual
     * exit row: a Step or untyped query there returns the end step at that exact cell, creating
     * and adding one when missing. Its name counts existing end steps, e.g. with one present the
     * new one is __parallel_end2. This lookup, and the cached find(x, y) that loads through it,
     * can therefore change the model.
     */
    public Optional<ChartUIElement> find(int x, int y, ElementType type) {
        if ((type == null || type == ElementType.Step) && isParallelSectionModel() && y == getCanvasSize().height) {
            Optional<ChartUIElement> elementOpt = Iterables.tryFind(terminalElements, new FindByLocation(x, y, type));
            if (!elementOpt.isPresent()) {
                long count = terminalElements.stream().filter(ChartCompiler::isEndStep).count();
                ChartUIElement endStep = ChartUIElement.create(ElementType.Step);
                elementOpt = Optional.of(endStep);
                endStep.set(ChartStepProperties.FactoryId, "end-step");
                endStep.set(ChartUIElement.Location, new Point(x, y));
                endStep.set(ChartStepProperties.Name, "__parallel_end" + (count + 1));
                addChartElement(endStep);
            }
            return elementOpt;
        }
        return Iterables.tryFind(elements, new FindByLocation(x, y, type));
    }

    /**
     * Uncached linear scan that returns every element covering the cell, overlaps included, in
     * list order. Bounds are inclusive at the top-left and exclusive at the far edge, so an
     * element at (2,3) of size 2 by 1 covers (2,3) and (3,3) only.
     */
    public List<ChartUIElement> findElementsAt(int x, int y) {
        List<ChartUIElement> found = new LinkedList<ChartUIElement>();
        for (ChartUIElement element : elements) {
            Point location = element.getLocation();
            Dimension size = element.getSize();

            if (x >= location.x && x < (location.x + size.width) &&
                    y >= location.y && y < (location.y + size.height)) {
                found.add(element);
            }
        }
        return found;
    }

    /**
     * For each column of the top row whose cell accepts an input at its top edge, returns the
     * virtual begin step in the row above the canvas (y = -1), creating it if needed; results run
     * left to right.
     */
    public List<ChartUIElement> findParallelBegins() {
        List<ChartUIElement> list = new LinkedList<ChartUIElement>();

        Dimension size = getCanvasSize();
        for (int x = 0; x < size.width; x++) {
            LinkDirection dir = getConnectivityAt(x, 0, Edge.Top);
            if (dir.in()) {
                list.add(getOrCreateBeginStep(x, -1));
            }
        }

        return list;
    }

    /**
     * Looks for any terminal element covering (x, y); if there is none, it creates a begin step
     * there, names it by the count of existing begin steps plus one, e.g. __parallel_begin3 when
     * two exist, and adds it. In a parallel section addChartElement keeps it in terminalElements,
     * so later calls find the same step.
     */
    private ChartUIElement getOrCreateBeginStep(int x, int y) {
        Optional<ChartUIElement> elementOpt = Iterables.tryFind(terminalElements, new FindByLocation(x, y, null));
        if (!elementOpt.isPresent()) {
            long count = terminalElements.stream().filter(ChartCompiler::isBeginStep).count();
            ChartUIElement beginStep = ChartUIElement.create(ElementType.Step);
            elementOpt = Optional.of(beginStep);
            beginStep.set(ChartStepProperties.FactoryId, "begin-step");
            beginStep.set(ChartUIElement.Location, new Point(x, y));
            beginStep.set(ChartStepProperties.Name, "__parallel_begin" + (count + 1));
            addChartElement(beginStep);
        }
        return elementOpt.get();
    }

    /**
     * Reports how cell (x, y) can link across the given edge. In a parallel section the row above
     * the canvas always gives Out and the row at the canvas height always gives In, as those rows
     * hold the virtual begin and end steps. Otherwise the covering element answers only if the
     * cell lies on the asked edge of its rectangle.
     */
    public LinkDirection getConnectivityAt(int x, int y, Edge direction) {
        if (isParallelSectionModel() && y == -1) {
            return LinkDirection.Out;
        } else if (isParallelSectionModel() && y == getCanvasSize().height) {
            return LinkDirection.In;
        }

        Optional<ChartUIElement> find = find(x, y);
        if (!find.isPresent()) return LinkDirection.None;

        ChartUIElement element = find.get();

        Point location = element.getNonNull(ChartUIElement.Location, new Point(0, 0));
        Dimension size = element.getNonNull(ChartUIElement.Size, new Dimension(1, 1));

        // Example: an element at (2,3) of size 1 by 2 covers rows 3 and 4; asking Top at row 4 or
        // Bottom at row 3 gives None, since that row is not on the asked edge.
        if (direction == Edge.Top && y != location.y) return LinkDirection.None;

        if (direction == Edge.Bottom && y != (location.y + (size.height - 1))) return LinkDirection.None;

        if (direction == Edge.Left && x != location.x) return LinkDirection.None;

        if (direction == Edge.Right && x != (location.x + (size.width - 1))) return LinkDirection.None;

        return getConnectivity(element, direction);
    }

    /**
     * Derives an element's link direction on one edge from its type alone, ignoring position.
     * Begin steps only emit downward and end steps only accept from above. Every other step,
     * Parallel and Transition falls through to the rule after the switch: In at the top, Out at
     * the bottom, None at the sides.
     */
    public static LinkDirection getConnectivity(ChartUIElement element, Edge direction) {
        switch (element.getType()) {
            case Step:
                String factoryId = element.get(ChartStepProperties.FactoryId);
                if ("begin-step".equals(factoryId)) {
                    return (direction == Edge.Bottom) ? LinkDirection.Out : LinkDirection.None;
                } else if ("end-step".equals(factoryId)) {
                    return (direction == Edge.Top) ? LinkDirection.In : LinkDirection.None;
                }

            // Reached by ordinary steps; the break sends them to the default rule after the
            // switch.
            break;
            case Parallel:
            case Transition:
            break;
            case Link: {
                // Each link edge is open or closed by its own property; unset properties give a
                // vertical link, open up and down and closed left and right.
                boolean allowUp = element.getNonNull(LinkProperties.Up, true);
                boolean allowLeft = element.getNonNull(LinkProperties.Left, false);
                boolean allowDown = element.getNonNull(LinkProperties.Down, true);
                boolean allowRight = element.getNonNull(LinkProperties.Right, false);

                switch (direction) {
                    case Top:
                        return allowUp ? LinkDirection.Any : LinkDirection.None;
                    case Left:
                        return allowLeft ? LinkDirection.Any : LinkDirection.None;
                    case Bottom:
                        return allowDown ? LinkDirection.Any : LinkDirection.None;
                    case Right:
                        return allowRight ? LinkDirection.Any : LinkDirection.None;
                }

                // Reached for any Edge constant not listed in the inner switch.
                throw new IllegalArgumentException("Unknown direction: " + direction);
            }
            case Jump:
                return (direction == Edge.Top) ? LinkDirection.In : LinkDirection.None;
            case Anchor:
                return (direction == Edge.Bottom) ? LinkDirection.Out : LinkDirection.None;
            case Note:
                return LinkDirection.None;
            default:
                throw new IllegalArgumentException("Unknown element type: " + element.getType());
        }

        // the default for all other ChartUIElementTypes
        if (direction == Edge.Top) return LinkDirection.In;
        if (direction == Edge.Bottom) return LinkDirection.Out;
        return LinkDirection.None;
    }


    /**
     * Matches on id with null-tolerant equality.
     */
    private static class FindByID implements Predicate<ChartUIElement> {
        UUID id;

        public FindByID(UUID id) {
            this.id = id;
        }

        public boolean apply(ChartUIElement input) {
            return Objects.equal(id, input.getId());
        }
    }

    /**
     * Matches an element whose rectangle covers (x, y), top-left inclusive and far edge exclusive;
     * a null type matches any type.
     */
    private static class FindByLocation implements Predicate<ChartUIElement> {
        ElementType type;
        int x, y;

        public FindByLocation(int x, int y, ElementType type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }

        public boolean apply(ChartUIElement element) {
            Point location = element.getLocation();
            Dimension size = element.getSize();
            return x >= location.x && (x < (location.x + size.width)) && y >= location.y && (y < (location.y + size.height))
                    && (type == null || type == element.getType());
        }

    }

    /**
     * Rejects a Parallel element in a parallel section and any id already in elements, both before
     * the model changes. Begin and end steps are also recorded in terminalElements; in a parallel
     * section they stop there, so they stay out of elements, fire no elementAdded and get no move
     * listeners. Other elements are appended, announced to listeners, the first being selfListener
     * clearing the cache entry for the new location, and then watched for structural property
     * changes.
     */
    public void addChartElement(ChartUIElement element) {
        if (element.getType() == ElementType.Parallel && isParallelSectionModel()) {
            throw new IllegalArgumentException("No parallel nesting.");
        }

        if (find(element.getId()).isPresent()) {
            throw new IllegalArgumentException(String.format("Element with id '%s' already exists.", element.getId()));
        }

        if (ChartCompiler.isBeginStep(element) || ChartCompiler.isEndStep(element)) {
            terminalElements.add(element);
            if (isParallelSectionModel()) {
                return;
            }
        }

        elements.add(element);

        fireElementAdded(element);

        addStructureListeners(element, elementMovedListener);
    }

    /**
     * Attaches one listener to the properties that change where an element sits or how it
     * connects: size, location and location adjustment for every element, the four direction flags
     * for links, and the jump name for jumps and anchors.
     */
    static void addStructureListeners(ChartUIElement element, PropertyChangeListener elementMovedListener) {
        element.addPropertyChangeListener(ChartUIElement.Size, elementMovedListener);
        element.addPropertyChangeListener(ChartUIElement.Location, elementMovedListener);
        element.addPropertyChangeListener(ChartUIElement.LocationAdjust, elementMovedListener);

        if (element.isLink()) {
            element.addPropertyChangeListener(LinkProperties.Up, elementMovedListener);
            element.addPropertyChangeListener(LinkProperties.Left, elementMovedListener);
            element.addPropertyChangeListener(LinkProperties.Down, elementMovedListener);
            element.addPropertyChangeListener(LinkProperties.Right, elementMovedListener);
        }

        if (element.getType() == ElementType.Jump || element.getType() == ElementType.Anchor) {
            element.addPropertyChangeListener(JumpProperties.JumpName, elementMovedListener);
        }
    }

    /**
     * Detaches exactly the properties addStructureListeners attaches; the two must change together
     * when a property is added to either.
     */
    static void removeStructureListeners(ChartUIElement element, PropertyChangeListener elementMovedListener) {
        element.removePropertyChangeListener(ChartUIElement.Size, elementMovedListener);
        element.removePropertyChangeListener(ChartUIElement.Location, elementMovedListener);
        element.removePropertyChangeListener(ChartUIElement.LocationAdjust, elementMovedListener);

        if (element.isLink()) {
            element.removePropertyChangeListener(LinkProperties.Up, elementMovedListener);
            element.removePropertyChangeListener(LinkProperties.Left, elementMovedListener);
            element.removePropertyChangeListener(LinkProperties.Down, elementMovedListener);
            element.removePropertyChangeListener(LinkProperties.Right, elementMovedListener);
        }

        if (element.getType() == ElementType.Jump || element.getType() == ElementType.Anchor) {
            element.removePropertyChangeListener(JumpProperties.JumpName, elementMovedListener);
        }
    }

    /**
     * Keeps locationCache in step with element edits and then fires structureChanged for every
     * watched property. A Parallel move clears every entry, any other move clears only the old and
     * new points, and a size change clears everything. Changes to link flags, location adjustment
     * or jump names leave the cache alone.
     */
    private PropertyChangeListener elementMovedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(ChartUIElement.Location.getName())) {
                    ChartUIElement element = (ChartUIElement) evt.getSource();
                    if (element.getType() == ElementType.Parallel) {
                        // invalidate the whole cache.
                        locationCache.invalidateAll();
                    } else {
                        // Example: moving a step from (1,2) to (1,3) drops the cached answers for
                        // those two cells, so the next find(1, 2) and find(1, 3) recompute.
                        Point oldLocation = (Point) evt.getOldValue();
                        Point newLocation = (Point) evt.getNewValue();
                        locationCache.invalidate(oldLocation);
                        locationCache.invalidate(newLocation);
                    }
                } else if (evt.getPropertyName().equals(ChartUIElement.Size.getName())) {
                    // a size change can affect any cell, so invalidate everything
                    locationCache.invalidateAll();
                }
                fireStructureChanged();
            }
        };

    /**
     * Registered by both constructors so the model's own additions and removals invalidate the
     * cache with the same rules as a move: a full clear for Parallel elements, otherwise the
     * element's location cell.
     */
    private ChartUIModelListener selfListener = new ChartUIModelListener() {
            @Override
            public void elementAdded(ChartUIElement element) {
                if (element.getType() == ElementType.Parallel) {
                    locationCache.invalidateAll();
                } else {
                    Point location = element.getLocation();
                    locationCache.invalidate(location);
                }
            }

            @Override
            public void elementRemoved(ChartUIElement element) {
                if (element.getType() == ElementType.Parallel) {
                    locationCache.invalidateAll();
                } else {
                    Point location = element.getLocation();
                    locationCache.invalidate(location);
                }
            }

            @Override
            public void structureChanged() {
                // ignore this
            }
        };

    /**
     * Looks the element up in elements, refuses unknown ids and begin steps, then removes it and
     * fires elementRemoved, which makes selfListener drop the cached entry for its location.
     */
    public void removeChartElement(UUID id) {
        Optional<ChartUIElement> element = find(id);
        if (!element.isPresent()) throw new IllegalArgumentException(String.format("No such element: %s", id));

        if (ChartCompiler.isBeginStep(element.get())) {
            throw new IllegalArgumentException("Cannot delete begin step.");
        }

        elements.remove(element.get());

        fireElementRemoved(element.get());
    }


    public float getZoom() {
        return zoom;
    }

    /**
     * Clamps the requested zoom to 0.15 through 3.0 before storing, e.g. 5 becomes 3.0 and 0.1
     * becomes 0.15. PropertyChangeSupport fires nothing when old and new values are equal, so
     * setting the current zoom reaches no listener, including child parallel sections.
     */
    public void setZoom(float zoom) {
        zoom = Math.max(0.15F, Math.min(3.0f, zoom));
        float old = this.zoom;
        this.zoom = zoom;

        changeSupport.firePropertyChange("zoom", old, zoom);
    }


    public Dimension getCanvasSize() {
        return canvasSize;
    }

    /**
     * A parallel section's virtual exit row sits at the canvas height, so a new height changes
     * what many cells resolve to and the whole cache is cleared; a top-level model keeps its
     * cache.
     */
    public void setCanvasSize(Dimension canvasSize) {
        Dimension old = this.canvasSize;
        this.canvasSize = canvasSize;

        changeSupport.firePropertyChange("canvasSize", old, canvasSize);

        if (isParallelSectionModel()) {
            locationCache.invalidateAll();
        }
    }

    /**
     * Builds a checksum over the elements, zoom, canvas size, mode, flags and all five scripts,
     * then folds the long result into an int by XOR-ing its high and low halves. The flags go in
     * as labelled strings such as hotEditable=true, so the same boolean in different slots
     * contributes different values.
     */
    public int hashCode() {
        List<Object> hashables = new ArrayList<Object>(elements);
        hashables.add(Float.valueOf(zoom));
        hashables.add(canvasSize);
        hashables.add(executionMode);
        hashables.add(String.format("hotEditable=%b", hotEditable));
        hashables.add(String.format("persistState=%b", persistState));
        hashables.add(String.format("redundantSync=%b", redundantSync));
        hashables.add(onAbortScript);
        hashables.add(onCancelScript);
        hashables.add(onStartScript);
        hashables.add(onStopScript);
        hashables.add(onRedundantFailoverScript);

        long crc = CRCUtil.crc(hashables);
        return (int)(crc ^ (crc >>> 32));
    }


    @Deprecated
    public List<ChartUIElement> getSFCElements() {
        return elements;
    }

    @Deprecated
    public void setSFCElements(List<ChartUIElement> elements) {
        this.elements = elements;
        for (ChartUIElement element : elements) {
            addStructureListeners(element, elementMovedListener);
        }
    }

    /**
     * Maps a cell to the element covering it, as found by find(x, y, null). Entries, empty results
     * included, persist until the listeners above or setCanvasSize invalidate them. Point keys
     * compare by value, so a fresh Point with the same coordinates hits the same entry.
     */
    private LoadingCache<Point, Optional<ChartUIElement>> locationCache =
            CacheBuilder.newBuilder()
            .concurrencyLevel(1) // force a lock.
            .build(new CacheLoader<Point, Optional<ChartUIElement>>() {
                @Override
                public Optional<ChartUIElement> load(@NotNull Point key) {
                    return find(key.x, key.y, null); // don't want to allow recursive caching.
                }
            });

    public void addChartUIModelListener(ChartUIModelListener listener) {
        listenerList.add(listener);
    }

    public void removeChartUIModelListener(ChartUIModelListener listener) {
        listenerList.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Named registration lets a listener follow one property such as zoom, as parallel sections do
     * with their parent.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public ChartExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ChartExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public boolean isHotEditable() {
        return hotEditable;
    }

    /**
     * These flags only feed the serialized attributes and hashCode; nothing else in this class
     * reads them.
     */
    public void setHotEditable(boolean hotEditable) {
        this.hotEditable = hotEditable;
    }

    public boolean isPersistState() {
        return persistState;
    }

    public void setPersistState(boolean persistState) {
        this.persistState = persistState;
    }

    public boolean isRedundantSync() {
        return redundantSync;
    }

    public void setRedundantSync(boolean redundantSync) {
        this.redundantSync = redundantSync;
    }

    public String getOnStartScript() {
        return onStartScript;
    }

    /**
     * Script setters store the text as given; toXml writes a script only when it is non-blank.
     */
    public void setOnStartScript(String onStartScript) {
        this.onStartScript = onStartScript;
    }

    public String getOnStopScript() {
        return onStopScript;
    }

    public void setOnStopScript(String onStopScript) {
        this.onStopScript = onStopScript;
    }

    public String getOnCancelScript() {
        return onCancelScript;
    }

    public void setOnCancelScript(String onCancelScript) {
        this.onCancelScript = onCancelScript;
    }

    public String getOnAbortScript() {
        return onAbortScript;
    }

    public void setOnAbortScript(String onAbortScript) {
        this.onAbortScript = onAbortScript;
    }

    public String getOnRedundantFailoverScript() {
        return onRedundantFailoverScript;
    }

    public void setOnRedundantFailoverScript(String onRedundantFailoverScript) {
        this.onRedundantFailoverScript = onRedundantFailoverScript;
    }
}
