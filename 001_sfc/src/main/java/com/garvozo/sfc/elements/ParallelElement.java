/*
 * Runs a parallel block as a step. On activation it starts each branch's first element on its own
 * ExecutionContext, then gives the step controller one work item that waits on all the branch
 * completion futures together. An optional cancel expression is parsed once in the constructor,
 * stays connected while the block runs, and sends CancelRequested into every branch when it
 * evaluates true. Pause, resume and cancel are fanned out to every element of each branch through
 * that branch's own queue. startElementIds and executionContexts are filled by activateStep and
 * read by that fan-out, so before the first activation no branch receives any event.
 */
package com.garvozo.sfc.elements;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.ChartElement;
import com.garvozo.sfc.api.elements.StepController;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.util.PausableFutureStepWork;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.ParallelDefinition;
import com.garvozo.sfc.fsm.element.ElementEvent;
import com.garvozo.sfc.util.ChartScopeExpressionParseContext;
import com.garvozo.sfc.util.ElementDefinitions;
import com.garvozo.sfc.util.ScopeResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ParallelElement represents a collection of parallel branches. Each branch is
 * managed separately and the completion of all branches conditions the completion
 * of the parallel element itself.
 */
public class ParallelElement implements StepElement {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ELParserHarness parserHarness = new ELParserHarness();
    /**
     * Maps each branch's start element id to the ExecutionContext created for it in the last
     * activation. The fan-out looks up each branch's context here.
     */
    private final Map<UUID, ExecutionContext> executionContexts = new HashMap<>();
    /**
     * Empty when the cancel condition is disabled or blank. When parsing fails, this holds a
     * constant false expression instead.
     */
    private final Optional<Expression> expression;
    /**
     * Start ids of the current activation, cleared at the start of every activateStep. Their order
     * sets the branch index used in context names and the order in which ChartBranch lists are
     * built.
     */
    private final List<UUID> startElementIds = new ArrayList<>();

    private ParallelDefinition definition;
    private ChartContext chartContext;
    private ScopeContext scopeContext;
    /**
     * Restored start ids. When non-empty they replace the definition's start elements on
     * activation.
     */
    private List<UUID> persistedElements = new ArrayList<>();
    /**
     * Kept so resumeStep can hand the same work item, wrapping the same combined future, to the
     * controller again.
     */
    private PausableFutureStepWork waitForBranchCompletion;
    private MDCUtils.MDCDetails logDetails;

    public ParallelElement(ChartContext context, ParallelDefinition definition, ScopeContext scopeContext, MDCUtils.MDCDetails logDetails) {
        this.definition = definition;
        this.chartContext = context;
        this.scopeContext = scopeContext;
        this.logDetails = logDetails;

        if (definition.isCancelConditionEnabled() && !StringUtils.isBlank(definition.getCancelConditionExpression())) {
            expression = Optional.of(parseExpression(definition.getCancelConditionExpression()));
        } else {
            expression = Optional.empty();
        }
    }

    /**
     * Adds a persisted start element. If any have been added they are used on activation,
     * otherwise the start elements of the definition are used.
     *
     * @param persistedElement the id of the persisted start element
     */
    public void addPersistedElement(UUID persistedElement) {
        persistedElements.add(persistedElement);
    }

    public ChartContext getChartContext() {
        return chartContext;
    }

    public ScopeContext getScopeContext() {
        return scopeContext;
    }

    @Override
    public ParallelDefinition getDefinition() {
        return definition;
    }

    /**
     * The parse context resolves scope references through this element's scope and the chart's
     * scope locator, and resolves tags and functions through the gateway. Any parse error is
     * logged and replaced by a constant false with Good quality, so a malformed condition never
     * cancels the block.
     */
    private Expression parseExpression(String expression) {
        ExpressionParseContext parseContext = new ChartScopeExpressionParseContext(
            new ScopeResolver(
                getScopeContext(),
                getChartContext().getScopeLocator()
            ),
            getChartContext().getGatewayContext().getTagManager(),
            getChartContext().getGatewayContext().getExpressionFunctionFactory());

        try {
            return parserHarness.parse(expression, parseContext);
        } catch (Exception e) {
            logger.error("Error parsing expression: {}", expression, e);
            return new ConstantExpression(false, QualityCode.Good);
        }
    }

    /**
     * The listener given to connect re-evaluates the expression. When the result is true, it sends
     * CancelRequested to all branches without waiting for their queues.
     */
    private void connectCancelExpression() {
        expression.ifPresent(e -> {
            e.connect(
                new SfcContextDecorator(chartContext),
                () -> {
                    if (execute(e)) {
                        logger.debug("Cancel condition met; cancelling executors...");
                        distributeEventToBranches(ElementEvent.CancelRequested, false);
                    }
                }
            );

            e.startup();

            logger.debug("Cancel condition present and initiated.");
        });
    }

    private void disconnectCancelExpression() {
        expression.ifPresent(e -> {
            e.disconnect();
            e.shutdown();

            logger.debug("Cancel condition shutdown.");
        });
    }

    /**
     * Coerces the expression's value to Boolean. An ExpressionException counts as false, so an
     * evaluation error never triggers a cancel.
     */
    private boolean execute(Expression expression) {
        try {
            QualifiedValue value = expression.execute();
            logger.debug("Expression evaluated: {}", value);
            return (boolean) TypeUtilities.coerce(value.getValue(), Boolean.class);
        } catch (ExpressionException e) {
            logger.error("Error evaluating expression '{}'.", expression, e);
            return false;
        }
    }

    //Step Element stuff

    @Override
    public void activateStep(StepController context) {
        // Cleared first so ids from an earlier activation do not carry into this activation or
        // into the branch fan-out.
        startElementIds.clear();
        // Checked once before anything starts. With no condition configured this is false.
        boolean cancelled = expression.map(this::execute).orElse(false);

        if (!cancelled) {
            // Make sure the cancel condition is connected.
            connectCancelExpression();

            if (!persistedElements.isEmpty()) {
                startElementIds.addAll(persistedElements);
            } else {
                for (ElementDefinition def : getDefinition().getStartElements()) {
                    startElementIds.add(def.getElementId());
                }
            }

            // Contexts from an earlier activation are dropped, and each start id gets a fresh
            // context named by its index. The size is read before the put, so the third branch
            // becomes parallel-branch[2].
            executionContexts.clear();
            for (int i = 0; i < startElementIds.size(); i++) {
                ChartElement element = getChartContext().getElement(startElementIds.get(i));
                ExecutionContext ec = new ExecutionContext(ChartContext.SharedExecutor, logDetails, String.format("parallel-branch[%d]", executionContexts.size()));
                // Every start element must be an ElementContainer, or this cast throws.
                ElementContainer container = (ElementContainer) element;

                executionContexts.put(startElementIds.get(i), ec);
                container.getStateContext().handleEvent(ElementEvent.ActivateRequested, ec);
            }

            List<CompletableFuture<ChartElement>> futures = executionContexts.values().stream().map(ExecutionContext::completionFuture)
                .collect(Collectors.toList());

            // allOf completes only when every branch's completion future has completed. With three
            // branches, the step work stays unfinished until the last of the three completes.
            // stepWorkCompleted is passed as the callback that disconnects the cancel condition.
            waitForBranchCompletion = new PausableFutureStepWork(
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])),
                this::stepWorkCompleted);
            context.execute(waitForBranchCompletion);
        } else {
            // In this path no branch is started and no step work is given to the controller. Only
            // completion futures left in executionContexts from a previous activation are
            // completed; on a first activation the map is empty and nothing happens.
            logger.debug("Cancel condition met; notifying listeners...");
            executionContexts.values().forEach(ec -> ec.completionFuture().complete(this));
        }
    }
    protected void stepWorkCompleted() {
        logger.debug("Parallel block step work has completed, will deactivate cancel condition if appropriate.");
        disconnectCancelExpression();
    }

    @Override
    public void deactivateStep() {
        // NO-OP
    }

    @Override
    public void cancelStep() {
        // The cancel condition is disconnected before the event goes out, so it cannot send a
        // second CancelRequested. The call then blocks until every branch queue has processed the
        // event.
        processShutdownEvent(ElementEvent.CancelRequested);
    }

    @Override
    public void resumeStep(StepController context) {
        // Branches are resumed, and their queues confirmed, before the cancel condition is
        // reconnected and the stored step work is run again.
        distributeEventToBranches(ElementEvent.ResumeRequested, true);
        connectCancelExpression();
        context.execute(waitForBranchCompletion);
    }

    @Override
    public void pauseStep() {
        // Waits for all branch queues to process the pause. The cancel condition stays connected
        // while paused.
        distributeEventToBranches(ElementEvent.PauseRequested, true);
    }

    protected void processShutdownEvent(ElementEvent eventType) {
        disconnectCancelExpression();
        distributeEventToBranches(eventType, true);
    }

    /**
     * Distributes the given event to each branch. There may be multiple elements that need to receive the event.
     *
     * @param event             the event.
     * @param waitForCompletion if true, the method blocks (up to ten minutes) until the event is sent to all branches.
     */
    protected void distributeEventToBranches(ElementEvent event, boolean waitForCompletion) {
        // Starts at 1 - n permits for n branches, so the single acquire below succeeds only after
        // all n releases. With three branches it starts at -2 and reaches 1 after the third
        // release; with no branches it starts at 1 and returns at once. The branch list is built
        // again for the loop, walking the definitions a second time.
        Semaphore wait = new Semaphore(-1 * (getAllBranchedElements().size() - 1));

        //Send the event through each branch's own work queue
        getAllBranchedElements().forEach(branch -> {
            // Delivery runs on each branch's own queue, under that branch's context lock, and
            // never on the caller's thread.
            branch.getContext().getQueue().submit(() -> {
                //Hold the branch lock while the event is delivered to its elements
                branch.getContext().lock();
                try {
                    branch.getElements().forEach(element -> {
                        ElementContainer container = (ElementContainer) element;
                        container.getStateContext().handleEvent(event, branch.getContext());
                    });
                } finally {
                    branch.getContext().unlock();
                }

                // The release is submitted only after delivery finishes, so it sits in the queue
                // behind any work the handlers added to that queue during delivery.
                branch.getContext().getQueue().submit(() -> {
                    //Release once the branch queue has processed the event
                    wait.release();
                    logger.trace("Branch '{}' has processed event '{}'",branch.hashCode(), event);
                }, "release parallel semaphore");

            }, event.name());
        });

        // When not waiting, as from the cancel listener, the releases still happen but nothing
        // acquires them.
        if(waitForCompletion) {
            try {
                // Blocks for at most ten minutes. On timeout or interrupt the method returns
                // anyway.
                wait.tryAcquire(10, TimeUnit.MINUTES);
                logger.debug("Sucessfully distributed event '{}' to all branches", event);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Rebuilt on every call from startElementIds. There is one ChartBranch per start id, holding
     * that branch's ExecutionContext and the element for every definition that
     * ElementDefinitions.walk returns from its start definition.
     */
    private List<ChartBranch> getAllBranchedElements() {
        List<ChartBranch> branches = Lists.newArrayList();

        for (int i = 0; i < startElementIds.size(); i++) {
            ElementDefinition startDefinition = getChartContext().getElement(startElementIds.get(i)).getDefinition();
            ChartBranch branch = new ChartBranch(executionContexts.get(startElementIds.get(i)));
            branches.add(branch);

            ElementDefinitions.walk(startDefinition).forEach(d -> {
                ChartElement element = getChartContext().getElement(d.getElementId());
                branch.add(element);
            });
        }

        return branches;
    }

    /**
     * Pairs one branch's ExecutionContext with the elements that receive fanned-out events.
     * Instances live only for one distributeEventToBranches call.
     */
    protected class ChartBranch {
        private List<ChartElement> elements;
        private ExecutionContext context;

        public ChartBranch(ExecutionContext context) {
            this.context = context;
            elements = Lists.newArrayList();
        }

        public void add(ChartElement element) {
            elements.add(element);
        }

        public List<ChartElement> getElements() {
            return elements;
        }

        public ExecutionContext getContext() {
            return context;
        }
    }
}
