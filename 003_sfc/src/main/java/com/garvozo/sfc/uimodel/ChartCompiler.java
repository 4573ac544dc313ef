/*
 * Checks a grid-based chart layout and builds a linked graph of element definitions from it,
 * reporting problems as errors or warnings in a ChartCompilationResults. compile first clears its
 * working maps, then follows either the single begin step of a standard chart or every branch top
 * of a parallel section. order walks link cells and stores a LinkOrder of per-edge directions for
 * each reached cell. createDefinition then follows those directions recursively to link each
 * element's definition to its successors. A fixed series of whole-model checks runs afterwards;
 * parallel blocks are compiled by nested compiler instances whose errors are shifted into this
 * grid's coordinates.
 */
package com.garvozo.sfc.uimodel;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.StepRegistry;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.ParallelDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.definitions.TransitionDefinition;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.virtual.VirtualStepProperties;
import com.garvozo.sfc.uimodel.ChartCompilationResults.CompilationError;
import com.garvozo.sfc.uimodel.ChartCompilationResults.CompilationError.Severity;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import static com.garvozo.sfc.uimodel.ChartCompilationResults.CompilationError.Severity.ERROR;
import static com.garvozo.sfc.uimodel.ChartCompilationResults.CompilationError.Severity.WARNING;
import static com.garvozo.sfc.uimodel.ChartUIModel.getConnectivity;
import static com.garvozo.sfc.uimodel.LinkDirection.Any;
import static com.garvozo.sfc.uimodel.LinkDirection.In;
import static com.garvozo.sfc.uimodel.LinkDirection.None;
import static com.garvozo.sfc.uimodel.LinkDirection.Out;

/**
 * Inspect a ChartUIModel and produce a ChartCompilationResults.
 * If there are no errors, then the Chart may be converted to a runtime chart.
 */
public class ChartCompiler {

  /**
   * Used to verify declared Step types against the on-system step registry.
   */
  private final StepRegistry registry;
  /**
   * The ChartUIModel to compile.
   * This may be a chart, or a parallel.
   */
  private final ChartUIModel model;
  /**
   * The final results of the compilation process.
   */
  private ChartCompilationResults results;
  /** Working map where elements are paired to order relationships temporarily. */
  private Map<UUID, LinkOrder> order = new HashMap<>();
  /** Working set of definitions for elements */
  private Map<UUID, ElementDefinition> definitions = new HashMap<>();
  /** Set of elements which are not remotely connected to the chart */
  private Set<UUID> unconnectedSet = new HashSet<>();
  /** Flag that can be set to prevent parallel blocks from having their sub-models compiled. */
  private boolean compileParallels = true;
  /** Flag that controls whether to add virtual elements to the final chart */
  private boolean addVirtualElements = false;
  /** Virtual step UUIDs used in previous compilations, keyed by their next element ids */
  private Map<String, UUID> previousVirtualElements = new HashMap<>();

  /**
   * Prepare a compiler instance.
   *
   * @param model    the ChartUIModel to compile.
   * @param registry on-system registry to verify the existence of step types.
   */
  public ChartCompiler(ChartUIModel model, StepRegistry registry) {
    // With this constructor virtual elements are off and previousVirtualElements stays empty.
    this(model, registry, false);
  }

  /**
   * Turns virtual elements on and lets virtual steps reuse ids. The map is keyed by the
   * comma-joined ids of a virtual step's successors, so a virtual step leading to the same targets
   * keeps its UUID across compilations.
   */
  public ChartCompiler(ChartUIModel model, StepRegistry registry, Map<String, UUID> previousVirtualElements) {
    this(model, registry, true);
    // Assigned after delegation, replacing the empty default map with the caller's map.
    this.previousVirtualElements = previousVirtualElements;
  }

  public ChartCompiler(ChartUIModel model, StepRegistry registry, boolean addVirtualElements) {
    this.model = model;
    this.registry = registry;
    this.addVirtualElements = addVirtualElements;
  }


  /**
   * When false, parallel blocks get an empty root list and their child models are neither compiled
   * nor checked.
   */
  public boolean isCompileParallels() {
    return compileParallels;
  }

  public void setCompileParallels(boolean compileParallels) {
    this.compileParallels = compileParallels;
  }

  public boolean isAddVirtualElements() { return addVirtualElements; }

  public void setAddVirtualElements(boolean addVirtualElements) {
    this.addVirtualElements = addVirtualElements;
  }

  /**
   * Compile the chart.  This process has side-effects such as:
   * <ol>
   * <li>Virtual elements may be inserted.</li>
   * <li>Warnings may be added to results object.</li>
   * </ol>
   *
   * @return the results of the compilation process.
   */
  public ChartCompilationResults compile() {
    // The order, definitions and unconnectedSet working state is reset on every call.
    results = new ChartCompilationResults(model);
    order.clear();
    definitions.clear();
    unconnectedSet.clear();

    // A parallel section model has one or more branch tops instead of a begin step, so it takes a
    // separate entry path.
    if (model.isParallelSectionModel()) {
      compileParallel();
    } else {
      compileStandard();
    }
    // This must precede the later checks. It relies on the order map filled above, and it fills
    // unconnectedSet, which addError reads to downgrade problems on unconnected elements to
    // warnings.
    checkUnconnectedElements();
    checkJumpsAndAnchors();
    checkCollisions();
    checkSyntax();
    checkStepValidity();

    return results;
  }

  private void compileStandard() {
    // tryFind returns only the first matching element, so just one begin step becomes the root.
    Optional<ChartUIElement> begin = Iterables.tryFind(model.getChartElements(), FIND_BEGIN);

    if (!begin.isPresent()) {
      results.addError(new CompilationError("No begin step."));
    } else {
      // Ordering must come before createDefinition, because walk reads each link's LinkOrder from
      // the order map.
      order(begin);
      results.setOrder(order);
      ElementDefinition def = createDefinition(begin.get());
      results.addRootDefinition(def);
    }

    // Runs whether or not a begin step was found.
    checkParallelExitPaths();
  }

  private void compileParallel() {
    // All branches are ordered into the one shared order map before any definition is built, so
    // walk can see directions set from any branch.
    List<ChartUIElement> begins = model.findParallelBegins();
    if (begins.isEmpty()) {
      results.addError(new CompilationError("Parallel has no branches."));
    } else {
      for (ChartUIElement element : begins) {
        order(Optional.of(element));
      }
      results.setOrder(order);

      for (ChartUIElement element : begins) {
        ElementDefinition definition = createDefinition(element);
        // A branch passes only if some definition reachable from its root is a step with factory
        // id end-step. The predicate is applied depth first.
        ElementDefinition endStep = search(definition, new HashSet<UUID>(), new Predicate<ElementDefinition>() {
          public boolean apply(ElementDefinition input) {
            return input.getElementType() == ElementDefinition.ElementType.Step &&
                "end-step".equals(((StepDefinition) input).getFactoryId());
          }
        });

        // The error is placed at the branch's column on row 0 of the section.
        if (endStep == null) {
          results.addError(
              new CompilationError(
                  "Cannot reach parallel bottom from this branch.",
                  new Point(element.getLocation().x, 0)));
        }

        results.addRootDefinition(definition);
      }
    }

    // Uses the root definitions just added, so it must run after the loop above.
    checkParallelCollisions();
    checkForEndSteps();
  }

  /**
   * Depth-first pre-order search that returns the first definition matching the clause, or null.
   * The caller owns visited, and each id is added before testing, so cycles terminate and each
   * definition is tested once. checkParallelCollisions reads visited after the search.
   */
  private ElementDefinition search(ElementDefinition def, Set<UUID> visited, Predicate<ElementDefinition> clause) {
    if (visited.contains(def.getElementId())) {
      return null;
    }
    visited.add(def.getElementId());

    if (clause.apply(def)) {
      return def;
    }

    for (ElementDefinition next : def.getNextElements()) {
      ElementDefinition hit = search(next, visited, clause);
      if (hit != null) {
        return hit;
      }
    }
    return null;
  }

  private ElementDefinition createDefinition(ChartUIElement e) {
    // Memoises definitions so each UI element yields a single definition object, however many
    // predecessors reach it.
    if (definitions.containsKey(e.getId())) {
      return definitions.get(e.getId());
    }

    ElementDefinition definition;
    switch (e.getType()) {
      case Step:
        definition = new StepDefinition(e.getId(), e);
        break;

      case Transition:
        // These property values may be null; they go into the TransitionDefinition unchanged, and
        // syntax is checked separately in checkSyntax.
        String expression = (String) e.getOrDefault(TransitionProperties.Expression);

        boolean timeoutEnabled = e.getNonNull(TransitionProperties.TimeoutEnabled, false);
        String timeout = (String) e.getOrDefault(TransitionProperties.TimeoutDelay);
        String flag = (String) e.getOrDefault(TransitionProperties.TimeoutFlag);

        definition = new TransitionDefinition(
            e.getId(), expression, timeoutEnabled, timeout, flag);
        break;

      case Parallel:
        // Nesting is reported, but the definition is still built so compilation can continue.
        if (model.isParallelSectionModel()) {
          results.addError(
              new CompilationError("Parallel sections cannot nest", e.getLocation()));
        }

        // Remains empty when parallel compilation is disabled.
        List<ElementDefinition> parallelRoots = Collections.emptyList();
        if (isCompileParallels()) {
          ChartUIModel parallelModel = (ChartUIModel) e.get(ParallelProperties.Children);

          Dimension elementSize = e.getSize();
          // The child canvas is two rows shorter than the block. Its compiler uses the canvas
          // height to find the last row, where unconnected link bottoms drain out. For example, a
          // block 4 wide and 10 high gives a 4 by 8 child canvas whose last row is 7.
          parallelModel.setCanvasSize(new Dimension(elementSize.width, elementSize.height - 2));

          // The three-argument constructor is used, so previousVirtualElements starts empty here
          // and virtual steps inside the block get random ids.
          ChartCompiler parallelCompiler =
              new ChartCompiler(parallelModel, registry, addVirtualElements);
          ChartCompilationResults parallelResults = parallelCompiler.compile();
          for (CompilationError error : parallelResults.getErrors()) {
            // translate offsets each child error by the block's location, so it points at the
            // right cell of the outer grid.
            results.addError(error.translate(e.getLocation()));
          }
          parallelRoots = parallelResults.getRootDefinitions();
        }

        boolean cancelEnabled = e.getNonNull(ParallelProperties.EnableCancelCondition, false);
        String cancelExpression = (String) e.getOrDefault(ParallelProperties.CancelCondition);

        definition = new ParallelDefinition(e.getId(), parallelRoots, cancelEnabled, cancelExpression);
        break;

      default:
        throw new IllegalStateException("Unexpected element type: " + e.getType());
    }

    // Stored before successors are followed, so a path that cycles back to this element gets this
    // same instance instead of recursing without end.
    definitions.put(e.getId(), definition);
    boolean addVtran = false;
    boolean addVstep = false;
    List<ElementDefinition> nextDefs;
    // End steps get an empty successor list. Every other element must reach at least one element,
    // otherwise it gets a dead-end error.
    if (!isEndStep(e)) {
      List<ChartUIElement> next = findReachable(e);
      nextDefs = new ArrayList<>(next.size());
      if (next.isEmpty()) {
        results.addError(new CompilationError("Dead end.", e.getLocation()));
      } else {
        // Want to track any element and transitions separately
        int elementCount = 0;
        ChartUIElement nextElement = null;
        List<ChartUIElement> transitions = new ArrayList<>();

        // Splits successors into transitions and everything else. Only the count and the last
        // non-transition element are kept, since only the single-element case uses it.
        for (ChartUIElement element : next) {
          if (element.getType() == ElementType.Transition) {
            transitions.add(element);
          } else {
            elementCount++;
            nextElement = element;
          }
        }

        // Exactly one non-transition successor and no transitions. A step followed by a step, or
        // by a parallel, sets addVtran. A transition followed by one transition sets addVstep.
        // Step then transition, or transition then step, adds nothing.
        if (elementCount == 1 && transitions.isEmpty()) {
          ElementDefinition nextDef = createDefinition(nextElement);
          nextDefs.add(nextDef);

          if (definition.getElementType() == ElementDefinition.ElementType.Transition) {
            addVstep = nextDef.getElementType() == ElementDefinition.ElementType.Transition;
          } else {
            addVtran = nextDef.getElementType() != ElementDefinition.ElementType.Transition;
          }
        } else if (elementCount == 0 && transitions.size() > 0) {
          for (ChartUIElement transition : transitions) {
            nextDefs.add(createDefinition(transition));
          }

          addVstep = definition.getElementType() == ElementDefinition.ElementType.Transition;
        } else {
          // Covers two or more non-transition successors, or a mix of transitions and other
          // elements. nextDefs stays empty in that case.
          results.addError(
              new CompilationError(
                  "Elements may only lead to another element or group of transitions.",
                  e.getLocation()
              ));
        }
      }
    } else {
      nextDefs = new ArrayList<>(0);
    }

    // The virtual element takes over the real successors and becomes this definition's sole
    // successor.
    if (addVirtualElements && (addVstep || addVtran)) {
      ElementDefinition vElement = null;
      if (addVstep) {
        // Builds the reuse key from successor ids in nextDefs order, for example "idA,idB".
        // Swapping the order of those successors would produce a different key and therefore a new
        // id.
        StringBuilder builder = new StringBuilder();
        for (ElementDefinition nextDef : nextDefs) {
          if (builder.length() > 0) {
            builder.append(",");
          }
          builder.append(nextDef.getElementId().toString());
        }
        String nextDefIds = builder.toString();
        UUID vElementId = previousVirtualElements.getOrDefault(nextDefIds, UUID.randomUUID());
        vElement =
            new StepDefinition(
                vElementId,
                BasicPropertySet.of(
                    new PropertyValue(ChartStepProperties.FactoryId, "action-step"),
                    new PropertyValue(ChartStepProperties.Name, "virtual-"+vElementId.toString()),
                    new PropertyValue(VirtualStepProperties.NextElementIds, nextDefIds)
                ));
      }else {
        // Virtual transitions always get a fresh id. Their condition is the constant "true" and
        // timeout is disabled.
        UUID vElementId = UUID.randomUUID();
        vElement = new TransitionDefinition(vElementId, "true", false, "", "");
      }
      vElement.setNextElements(nextDefs);
      definition.setNextElements(Arrays.asList(vElement));
    }else{
      definition.setNextElements(nextDefs);
    }

    return definition;
  }

  /**
   * Collects the non-link elements reachable from start's outgoing cell, passing through link
   * cells and jumps. Start is pre-marked visited, so a link path returning to it reports a cycle
   * instead of gathering it.
   */
  private List<ChartUIElement> findReachable(ChartUIElement start) {
    Set<UUID> visited = new HashSet<>();
    visited.add(start.getId());
    List<ChartUIElement> gather = new LinkedList<>();

    Optional<ChartUIElement> element = nextElement(start);

    if (element.isPresent()) {
      walk(element.get(), visited, gather);
    }

    return gather;
  }

  private void walk(ChartUIElement element, Set<UUID> visited, List<ChartUIElement> gather) {
    // A jump is not a successor itself. The walk continues from the element below its matching
    // anchor; a missing anchor silently ends the path, and checkJumpsAndAnchors reports it.
    if (element.getType() == ElementType.Jump) {
      Optional<ChartUIElement> anchor = findAnchor(element);
      if (anchor.isPresent()) {
        Optional<ChartUIElement> next = nextElement(anchor.get());

        if (next.isPresent()) {
          walk(next.get(), visited, gather);
        }
      }

      return;
    }
    else if (element.getType() == ElementType.Anchor) {
      // Reaching an anchor by a link path, rather than through a jump, is rejected.
      results.addError(
          new CompilationError("Illegal anchor location.", element.getLocation()));
      return;
    }
    else if (element.getType() == ElementType.Note) {
      results.addError(
          new CompilationError("Illegal element type.", element.getLocation()));
      return;
    }
    else if (!element.isLink()) {
      // Steps, transitions and parallels end the walk here and become successors.
      gather.add(element);
      return;
    }
    else {
      // visited holds link ids only (plus start), so reaching a link twice within one
      // findReachable call counts as a cycle.
      if (visited.contains(element.getId())) {
        results.addError(
            new CompilationError("Link creates a cycle.", element.getLocation()));
        return;
      }

      visited.add(element.getId());
      // The LinkOrder is read as stored by order(), which already walked these cells.
      LinkOrder o = order.get(element.getId());
      Point location = element.getLocation();

      // A remaining Any edge means flow could not resolve the link's direction.
      if (o.anyCount() > 0) {
        //dead-link or undirected link.
        results.addError(
            new CompilationError("Link has ambiguous direction.", element.getLocation()));
      }
      else if (o.outCount() == 0) {
        results.addError(
            new CompilationError("Link is a dead-end.", element.getLocation()));
      }
      else {
        // Out edges are followed in the order top, left, bottom, right, which fixes the order of
        // the gathered list and thus of nextDefs.
        if (o.top().out()) {
          walk(model.find(location.x, location.y - 1).get(), visited, gather);
        }
        if (o.left().out()) {
          walk(model.find(location.x - 1, location.y).get(), visited, gather);
        }
        if (o.bottom().out()) {
          walk(model.find(location.x, location.y + 1).get(), visited, gather);
        }
        if (o.right().out()) {
          walk(model.find(location.x + 1, location.y).get(), visited, gather);
        }
      }
    }
  }

  /**
   * Scans the row directly beneath each parallel block and counts cells whose top edge takes flow
   * in from the block.
   */
  private void checkParallelExitPaths() {
    for (ChartUIElement parallel : Iterables.filter(model.getChartElements(), ElementType.Parallel.matcher)) {
      Dimension size = parallel.getSize();
      Point location = parallel.getLocation();

      int bottomY = location.y + size.height;

      int bottomExitCount = 0;

      // Every exit after the first is reported at its own cell. For example, a block 3 wide with
      // exits under columns 0 and 2 yields one error, at column 2.
      for (int x = location.x; x < location.x + size.width; x++) {
        if (model.getConnectivityAt(x, bottomY, Edge.Top).in()) {
          if (++bottomExitCount > 1) {
            results.addError(
                new CompilationError(
                    "Only 1 path may exit from beneath a parallel block.",
                    new Point(x, bottomY)));
          }
        }
      }
    }
  }

  /**
   * Only called for parallel section models.
   */
  private void checkForEndSteps() {
    for (ChartUIElement element : model.getChartElements()) {
      if (element.getType() == ElementType.Step &&
          "end-step".equals(element.get(ChartStepProperties.FactoryId))) {
        results.addError(
            new CompilationError("End steps not allowed inside parallel block.", element.getLocation())
        );
      }
    }
  }

  /** Flags every non-note element that was never reached while ordering as unconnected. */
  private void checkUnconnectedElements() {
    for (ChartUIElement element : model.getChartElements()) {
      if (element.getType() != ElementType.Note && !order.containsKey(element.getId())) {
        results.addError(
            new CompilationError(
                "This element is not connected to the chart.",
                element.getLocation(),
                Severity.WARNING));

        // Recorded so addError reports later problems on this element as warnings instead of
        // errors.
        unconnectedSet.add(element.getId());
      }
    }
  }

  /**
   * Searches each branch root with a fresh visited set and flags any definition already seen in an
   * earlier branch. Each branch's ids are merged only after its own search, so a loop within one
   * branch is not flagged. Every shared element past a join is reported. For example, if branches
   * A and B both reach step S, S and everything after it are flagged while B is searched.
   */
  private void checkParallelCollisions() {
    final Set<UUID> all = new HashSet<>();

    // The visitor always returns false, so search never stops early and visits the whole branch.
    Predicate<ElementDefinition> visitor = new Predicate<ElementDefinition>() {
      public boolean apply(ElementDefinition input) {
        if (all.contains(input.getElementId())) {
          Optional<ChartUIElement> uiElement = model.find(input.getElementId());
          Point location;
          if (uiElement.isPresent()) {
            location = uiElement.get().getLocation();
          } else {
            // Falls back to the origin when no UI element in the model has that id.
            location = new Point(0, 0);
          }

          results.addError(
              new CompilationError("Parallel paths may not join.", location));
        }

        return false;
      }
    };

    for (ElementDefinition start : results.getRootDefinitions()) {
      Set<UUID> ids = new HashSet<>();
      search(start, ids, visitor);
      all.addAll(ids);
    }
  }

  private void checkCollisions() {
    // Maps every grid cell to the ids of all elements whose rectangle covers it.
    Multimap<Point, UUID> multimap = ArrayListMultimap.create();
    for (ChartUIElement element : model.getChartElements()) {
      Point location = element.get(ChartUIElement.Location);
      // Size defaults to one cell. For example, a parallel at (4,1) sized 2 by 3 covers x 4 to 5
      // and y 1 to 3.
      Dimension size = (Dimension) element.getNonNull(ChartUIElement.Size, new Dimension(1, 1));

      for (int x = location.x; x < location.x + size.width; x++) {
        for (int y = location.y; y < location.y + size.height; y++) {
          Point p = new Point(x, y);
          multimap.put(p, element.getId());
        }
      }
    }

    // One error per shared cell, with the number of overlapping elements. These always use the
    // default severity, even for unconnected elements.
    for (Point p : multimap.keySet()) {
      int count = multimap.get(p).size();

      if (count > 1) {
        results.addError(
            new CompilationError(String.format("%d elements overlap in this cell.", count), p));
      }
    }
  }

  /**
   * Errors on elements listed in unconnectedSet are downgraded to warnings, so that set must be
   * filled before this is used.
   */
  private void addError(ChartUIElement element, String message) {
    CompilationError.Severity severity =
        unconnectedSet.contains(element.getId()) ? WARNING : ERROR;

    results.addError(new CompilationError(message, element.getLocation(), severity));
  }

  /**
   * Matches anchors whose jump name equals the given name.
   */
  private class FindAnchor implements Predicate<ChartUIElement> {

    String anchorName;

    /**
     * A null name is rejected at construction with NullPointerException.
     */
    public FindAnchor(String anchorName) {
      this.anchorName = anchorName;

      if (anchorName == null) {
        throw new NullPointerException();
      }
    }

    public boolean apply(ChartUIElement input) {
      return
          input.getType() == ElementType.Anchor &&
              anchorName.equals(input.getOrDefault(JumpProperties.JumpName));
    }
  }

  /**
   * Checks each distinct jump name once. The name needs exactly one anchor; several jumps sharing
   * one anchor are allowed. It then flags anchors whose name no jump uses.
   */
  private void checkJumpsAndAnchors() {
    Set<String> jumpsFound = new HashSet<>();

    for (ChartUIElement jump : Iterables.filter(model.getChartElements(), ElementType.Jump.matcher)) {
      String name = (String) jump.getOrDefault(JumpProperties.JumpName);
      boolean newJumpName = jumpsFound.add(name);

      if (newJumpName) {
        Iterable<ChartUIElement> matchingAnchors =
            Iterables.filter(model.getChartElements(), new FindAnchor(name));

        int size = Iterables.size(matchingAnchors);
        if (size == 0) {
          addError(jump, "No matching anchor.");
        } else if (size > 1) {
          Iterator<ChartUIElement> dupes = matchingAnchors.iterator();
          // The first matching anchor in element order is kept; every later one is flagged.
          dupes.next();

          while (dupes.hasNext()) {
            ChartUIElement element = dupes.next();
            addError(element, "Duplicate Anchor.");
          }
        }
      }
    }

    for (ChartUIElement anchor : Iterables.filter(model.getChartElements(), ElementType.Anchor.matcher)) {
      String name = (String) anchor.getOrDefault(JumpProperties.JumpName);
      if (!jumpsFound.contains(name)) {
        addError(anchor, "No matching jump.");
      }
    }
  }

  /**
   * For every transition, both the condition and the timeout delay must parse. Because blank
   * expressions are rejected, a blank delay is reported even when timeout is disabled.
   */
  private void checkSyntax() {
    for (ChartUIElement transition : Iterables.filter(model.getChartElements(), ElementType.Transition.matcher)) {
      try {
        checkExpressionSyntax((String) transition.getOrDefault(TransitionProperties.Expression));
      } catch (Exception e) {
        addError(transition, String.format("Invalid transition expression. (%s)", e.getMessage()));
      }

      try {
        checkExpressionSyntax((String) transition.getOrDefault(TransitionProperties.TimeoutDelay));
      } catch (Exception e) {
        addError(transition, String.format("Invalid timeout delay expression. (%s)", e.getMessage()));
      }

      // An enabled timeout also needs a non-blank flag name.
      if ((boolean) transition.getNonNull(TransitionProperties.TimeoutEnabled, false) &&
          StringUtils.isBlank((String) transition.getOrDefault(TransitionProperties.TimeoutFlag))) {
        addError(transition, "Timeout enabled, but no timeout flag defined.");
      }
    }
  }

  // Shared parser and placeholder context, used only to check expression syntax.
  private static ELParserHarness _parser = new ELParserHarness();
  /**
   * Static and shared by all compilers. The placeholder context lets parsing succeed for any tag
   * path and any function name, so only syntax is judged.
   */
  private static ExpressionParseContext _parseContext = new DummyExpressionParseContext();

  /**
   * Null or blank input raises IllegalArgumentException; any other failure comes from the parser.
   * Normal return means the text parsed.
   */
  public static void checkExpressionSyntax(String expression) throws Exception {
    if (StringUtils.isBlank(expression)) {
      throw new IllegalArgumentException("Expression cannot be blank.");
    }

    _parser.parse(expression, _parseContext);
  }

  /**
   * Each step's factory id is looked up in the registry. A known delegate validates the step and
   * writes into results directly, without the unconnected downgrade that addError applies.
   */
  private void checkStepValidity() {
    for (ChartUIElement step : Iterables.filter(model.getChartElements(), ElementType.Step.matcher)) {
      String factoryId = (String) step.get(ChartStepProperties.FactoryId);

      Optional<? extends StepDelegate> delegate = registry.getStepFactory(factoryId);
      if (delegate.isPresent()) {
        StepDelegate stepDelegate = delegate.get();
        stepDelegate.validate(step, results);
      } else {
        addError(step, String.format("Step type  \"%s\" unknown", factoryId));
      }
    }
  }

  /**
   * Recursively assigns a LinkOrder to each reachable cell, skipping absent or already ordered
   * ones. A link's sides start as the opposite of what each neighbour's facing side says. For
   * example, a neighbour above whose bottom is Out makes this top In. The order is stored before
   * neighbours are recursed into, so they read it and the recursion cannot loop back.
   */
  private void order(Optional<ChartUIElement> maybeElement) {
    if (maybeElement.isPresent() && !order.containsKey(maybeElement.get().getId())) {
      ChartUIElement element = maybeElement.get();
      UUID id = element.getId();
      ElementType type = element.getType();
      if (type == ElementType.Link) {
        Point location = element.getLocation();
        // Vertical links default to allowed and horizontal ones to disallowed. Horizontal
        // neighbours are only considered when they are links.
        boolean allowUp = element.getNonNull(LinkProperties.Up, true);
        boolean allowLeft = element.getNonNull(LinkProperties.Left, false);
        boolean allowDown = element.getNonNull(LinkProperties.Down, true);
        boolean allowRight = element.getNonNull(LinkProperties.Right, false);

        Optional<ChartUIElement> topE, bottomE, leftE, rightE;
        topE = bottomE = leftE = rightE = Optional.absent();

        if (allowUp) {
          topE = model.find(location.x, location.y - 1);
        }

        if (allowDown) {
          bottomE = model.find(location.x, location.y + 1);
        }

        if (allowLeft) {
          leftE = model.find(location.x - 1, location.y, ElementType.Link);
        }

        if (allowRight) {
          rightE = model.find(location.x + 1, location.y, ElementType.Link);
        }

        LinkOrder o = new LinkOrder(
            getOrder(topE).bottom().opposite(),
            getOrder(leftE).right().opposite(),
            getOrder(bottomE).top().opposite(),
            getOrder(rightE).left().opposite());
        if(model.isParallelSectionModel()) {
          // Inside a parallel section, a link on row 0 with nothing above is fed from the section
          // top. A link on the last canvas row with nothing below drains to the bottom; with
          // canvas height 8 that is row 7.
          if(!topE.isPresent() && location.y==0){
            o.setTop(LinkDirection.In);
          }

          if(!bottomE.isPresent() && location.y==model.getCanvasSize().height-1){
            o.setBottom(LinkDirection.Out);
          }
        }
        o.flow();
        // Stored before recursion so neighbours computing their own order see this link's
        // provisional directions.
        order.put(id, o);

        if (o.top().exists()) {
          order(topE);
        }
        if (o.left().exists()) {
          order(leftE);
        }
        if (o.bottom().exists()) {
          order(bottomE);
        }

        if (o.right().exists()) {
          order(rightE);
        }
        // Second pass: neighbours ordered during the recursion may now give definite directions
        // where the first pass saw only raw connectivity. update overwrites all four sides, so the
        // parallel edge overrides and flow are applied again.
        o.update(
            getOrder(topE).bottom().opposite(),
            getOrder(leftE).right().opposite(),
            getOrder(bottomE).top().opposite(),
            getOrder(rightE).left().opposite());
        if(model.isParallelSectionModel()) {
          if(!topE.isPresent() && location.y==0){
            o.setTop(LinkDirection.In);
          }

          if(!bottomE.isPresent() && location.y==model.getCanvasSize().height-1){
            o.setBottom(LinkDirection.Out);
          }
        }
        o.flow();

      }
      else {
        // Non-link elements take their order from their own connectivity and continue to the
        // element they lead to.
        LinkOrder o = calculateOrder(element);

        order.put(id, o);
        order(nextElement(element));
      }
    }
    else {
      return;
    }
  }

  /**
   * Prefers the stored order. For unordered elements it computes one from connectivity without
   * storing it, and for an absent neighbour it returns EMPTY, whose sides are all None.
   */
  private LinkOrder getOrder(Optional<ChartUIElement> element) {
    if (element.isPresent()) {
      LinkOrder o = order.get(element.get().getId());
      return o != null ? o : calculateOrder(element.get());
    }

    return LinkOrder.EMPTY;
  }

  /**
   * Only links can connect sideways; every other element gets None on its left and right.
   */
  private LinkOrder calculateOrder(ChartUIElement element) {
    LinkDirection top = getConnectivity(element, Edge.Top);
    LinkDirection bottom = getConnectivity(element, Edge.Bottom);
    LinkDirection left = LinkDirection.None;
    LinkDirection right = LinkDirection.None;

    if (element.isLink()) {
      left = getConnectivity(element, Edge.Left);
      right = getConnectivity(element, Edge.Right);
    }

    return new LinkOrder(top, left, bottom, right);
  }

  /**
   * Returns the single cell an element flows into. Steps, transitions and anchors lead to the cell
   * below; a parallel leads to the first column, left to right, under the block whose top edge
   * takes flow in; a jump leads to its anchor.
   */
  private Optional<ChartUIElement> nextElement(ChartUIElement element) {
    Point location = element.getLocation();
    switch (element.getType()) {
      // Non-end steps have no break and fall through to the shared cell-below logic.
      case Step:
        if (isEndStep(element)) {
          return Optional.absent();
        }

      case Transition:
        // Fall through
      case Anchor:
        Optional<ChartUIElement> down = model.find(location.x, location.y + 1);

        if (down.isPresent() && down.get().isLink()) {
          ChartUIElement downLink = down.get();
          // A link below that disallows Up cannot receive flow from above, so the element has no
          // next cell.
          if (!(boolean) downLink.getNonNull(LinkProperties.Up, true)) {
            return Optional.absent();
          }
        }

        return down;

      case Parallel:
        Dimension size = element.getSize();

        int bottomY = location.y + size.height;

        for (int x = location.x; x < location.x + size.width; x++) {
          if (model.getConnectivityAt(x, bottomY, Edge.Top).in()) {
            return model.find(x, bottomY);
          }
        }

        return Optional.absent();

      case Jump:
        return findAnchor(element);

      case Note:
        return Optional.absent();

      default:
        throw new IllegalArgumentException("Unhandled type: " + element.getType());
    }
  }

  /**
   * Returns the first anchor in element order with the jump's name, or absent when none exists.
   */
  private Optional<ChartUIElement> findAnchor(ChartUIElement jump) {
    String name = (String) jump.getOrDefault(JumpProperties.JumpName);

    return Iterables.tryFind(model.getChartElements(), new FindAnchor(name));
  }

  public static boolean isEndStep(ChartUIElement element) {
    if (element.getType() == ElementType.Step) {
      String factoryId = element.get(ChartStepProperties.FactoryId);
      return "end-step".equals(factoryId);
    }
    return false;
  }

  public static boolean isBeginStep(ChartUIElement element) {
    if (element.getType() == ElementType.Step) {
      String factoryId = element.get(ChartStepProperties.FactoryId);
      return "begin-step".equals(factoryId);
    }
    return false;
  }

  /**
   * Null-tolerant, unlike isBeginStep, so it can be used on collections that may contain nulls.
   */
  public static final Predicate<ChartUIElement> FIND_BEGIN = new Predicate<ChartUIElement>() {
    public boolean apply(ChartUIElement input) {
      return input != null &&
          input.getType() == ElementType.Step &&
          "begin-step".equals(input.get(ChartStepProperties.FactoryId));
    }
  };

  /**
   * Holds the flow direction of a cell's four edges, indexed by T, L, B and R. Mutable; order()
   * refines instances in place.
   */
  public static class LinkOrder {
    /**
     * Shared instance returned by getOrder for absent neighbours, so callers only read it.
     */
    private static final LinkOrder EMPTY = new LinkOrder(None, None, None, None);

    public static final int T = 0;
    public static final int L = 1;
    public static final int B = 2;
    public static final int R = 3;

    private final LinkDirection[] dirs = {None, None, None, None};

    public LinkOrder(LinkDirection top, LinkDirection left, LinkDirection bottom, LinkDirection right) {
      update(top, left, bottom, right);
    }

    public void update(LinkDirection top, LinkDirection left, LinkDirection bottom, LinkDirection right) {
      dirs[T] = top;
      dirs[L] = left;
      dirs[B] = bottom;
      dirs[R] = right;
    }

    public LinkDirection top() {
      return dirs[T];
    }

    public void setTop(LinkDirection dir) {
      dirs[T] = dir;
    }

    public LinkDirection left() {
      return dirs[L];
    }

    public LinkDirection bottom() {
      return dirs[B];
    }

    public void setBottom(LinkDirection bottom) {
      dirs[B] = bottom;
    }

    public LinkDirection right() {
      return dirs[R];
    }

    /**
     * Counts edges whose direction reports exists.
     */
    public int count() {
      int c = 0;
      for (int d = 0; d < 4; d++) {
        if (dirs[d].exists()) {
          c++;
        }
      }

      return c;
    }

    public int anyCount() {
      int c = 0;
      for (int d = 0; d < 4; d++) {
        if (dirs[d] == Any) {
          c++;
        }
      }

      return c;
    }

    public int inCount() {
      int c = 0;
      for (int d = 0; d < 4; d++) {
        if (dirs[d] == In) {
          c++;
        }
      }
      return c;
    }

    public int outCount() {
      int c = 0;
      for (int d = 0; d < 4; d++) {
        if (dirs[d] == Out) {
          c++;
        }
      }
      return c;
    }

    /**
     * Resolves Any edges from the known ones. First, an Any top with a definite bottom becomes its
     * opposite, and the reverse. Then, if exactly one Any remains and the others are all In, it
     * becomes Out; if they are all Out, it becomes In. For example, top In, left Any, bottom None
     * and right None gives left Out.
     */
    public void flow() {
      if (dirs[T] == Any && dirs[B].exists() && dirs[B] != Any) {
        dirs[T] = dirs[B].opposite();
      }

      if (dirs[B] == Any && dirs[T].exists() && dirs[T] != Any) {
        dirs[B] = dirs[T].opposite();
      }

      int anyIdx = -1;
      int inCount = 0;
      int outCount = 0;

      // find the any
      for (int d = 0; d < 4; d++) {
        if (dirs[d] == Any) {
          // With two or more Any edges the direction stays ambiguous, and walk will report it.
          if (anyIdx >= 0) {
            return;
          }
          anyIdx = d;
        } else if (dirs[d] == In) {
          inCount++;
        } else if (dirs[d] == Out) {
          outCount++;
        }
      }

      // When In and Out are mixed, or neither is present, the Any edge is left unchanged.
      if (anyIdx >= 0) {
        if (inCount > 0 && outCount == 0) {
          dirs[anyIdx] = Out;
        } else if (outCount > 0 && inCount == 0) {
          dirs[anyIdx] = In;
        }
      }
    }
  }

  /** Parse context that resolves bound paths and unknown functions to placeholders, for syntax checks. */
  public static class DummyExpressionParseContext implements ExpressionParseContext {
    /**
     * Every bound path parses to the same Good-quality constant, so tag paths never fail the
     * syntax check.
     */
    public Expression createBoundExpression(String path) throws RuntimeException {
      return new ConstantExpression(new Object(), QualityCode.Good);
    }

    public FunctionFactory getFunctionFactory() {
      return dummyFunctionFactory;
    }

    /**
     * Known names come from the shared default factory; any other name gets a do-nothing function,
     * so an unknown function name never fails parsing.
     */
    private FunctionFactory dummyFunctionFactory = new FunctionFactory() {
      FunctionFactory defaultFunctions = DefaultFunctionFactory.getSharedInstance();

      private Function dummyFunction = new BaseFunction() {
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
          return new BasicQualifiedValue(new Object());
        }

        public void initArgs(Expression[] args) {

        }

        public Class<?> getType() {
          return Object.class;
        }

        public String getArgDocString() {
          return "";
        }
      };

      public Function getFunction(String name) {
        Function function = defaultFunctions.getFunction(name);
        if (function != null) {
          return function;
        }

        return dummyFunction;
      }

      // Listing names and categories is not supported by this factory; each query returns an empty
      // set.
      public Set<String> getFunctionNames() {
        return Collections.emptySet();
      }

      public Set<String> getCategories() {
        return Collections.emptySet();
      }

      public Set<String> getFunctionsInCategory(String name) {
        return Collections.emptySet();
      }
    };
  }


}
