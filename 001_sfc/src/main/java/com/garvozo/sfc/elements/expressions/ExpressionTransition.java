/*
 * Implements a transition whose condition is an expression evaluated against chart scope. The
 * first activation parses the condition, plus a timeout expression when timeouts are enabled, and
 * a parse failure aborts the chart. On each activation the condition is connected so that updates
 * re-run executeExpression, which notifies the listener when the result has good quality and
 * coerces to true. If the condition is not already true and a timeout exists, the timeout
 * expression is evaluated once to get a delay in milliseconds, and a task is scheduled to set a
 * named chart-scope flag to true. Activation resets that flag to false. Deactivation shuts the
 * condition down, marks the transition inactive and cancels any pending timeout.
 */
package com.garvozo.sfc.elements.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.TransitionElement;
import com.garvozo.sfc.definitions.TransitionDefinition;
import com.garvozo.sfc.elements.SfcContextDecorator;
import com.garvozo.sfc.util.ChartScopeExpressionParseContext;
import com.garvozo.sfc.util.ScopeResolver;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.python.core.PyBoolean;

public class ExpressionTransition extends AbstractChartElement<TransitionDefinition> implements TransitionElement {

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());
    /**
     * Parsing happens at most once per instance, after which later activations reuse the parsed
     * expressions.
     */
    private volatile boolean firstActivation = true;
    /**
     * Holds the epoch milliseconds of the last activation, or -1 after deactivation. It starts at
     * 0, which executeExpression accepts because only negative values stop it, whereas setListener
     * requires a positive value.
     */
    private volatile long activatedAt;
    private volatile QualifiedValue mostRecentValue;

    private final AtomicReference<TransitionListener> listenerRef = new AtomicReference<>();
    /**
     * Holds the pending timeout task so deactivation can cancel it; getAndSet(null) lets only one
     * caller take and cancel it.
     */
    private final AtomicReference<ScheduledFuture> timeoutRef = new AtomicReference<>();

    private final ELParserHarness parserHarness = new ELParserHarness();

    private volatile Expression expression;
    private volatile Expression timeoutExpression;
    private ScopeContext scopeContext;

    public ExpressionTransition(ChartContext context, TransitionDefinition definition, ScopeContext scopeContext) {
        super(context, definition);
        this.scopeContext = scopeContext;
    }

    private Expression parseExpression(String expression) throws Exception {
        // References are resolved through a ScopeResolver built from this element's scope context
        // and the chart's scope locator, and the gateway's tag manager and expression function
        // factory are also provided.
        ExpressionParseContext parseContext = new ChartScopeExpressionParseContext(
                new ScopeResolver(scopeContext, getChartContext().getScopeLocator()),
                getChartContext().getGatewayContext().getTagManager(),
                getChartContext().getGatewayContext().getExpressionFunctionFactory());
        return parserHarness.parse(expression, parseContext);
    }

    /**
     * Synchronized together with the block in deactivateTransition, so an evaluation never runs at
     * the same time as shutdown.
     */
    private synchronized boolean executeExpression() {
        try {
            if (activatedAt < 0L) {
                logger.debugf("%s will not evaluate, transition is not active.", this);
                return false;
            }

            mostRecentValue = expression.execute();
            // Bad quality always counts as false. For example, a value of true with bad quality
            // gives no transition and no listener call.
            boolean transition = mostRecentValue.getQuality().isGood() ?
                    (boolean) TypeUtilities.coerce(mostRecentValue.getValue(), Boolean.class) :
                    false;

            logger.debugf("%s value=%s, transition=%s", toString(), mostRecentValue, transition);

            TransitionListener listener = listenerRef.get();
            if (transition && listener != null) {
                // The listener is called on the evaluating thread while this object's lock is
                // held.
                listener.onTransition(this);
            }
            return transition;
        } catch (Exception e) {
            // Any failure, such as a coercion error, is logged and counted as no transition
            // instead of being rethrown.
            logger.error(String.format("Error evaluating transition expression '%s'.", expression), e);
            return false;
        }
    }

    @Override
    public void setListener(TransitionListener listener) {
        logger.tracef("%s setListener() %s. ", toString(), listener == null ? "null" : "not null");
        listenerRef.set(listener);
        // When a listener is attached after activation, the condition is evaluated at once, so one
        // that is already true fires without waiting for a change.
        if (expression != null && listener != null && activatedAt > 0L) {
            executeExpression();
        }
    }

    @Override
    public void activateTransition() {
        logger.tracef("%s activate()", toString());
        activatedAt = System.currentTimeMillis();

        if (firstActivation) {
            try {
                expression = parseExpression(getDefinition().getExpression());
            } catch (Exception e) {
                logger.errorf("Error parsing expression '%s'; aborting chart.", getDefinition().getExpression(), e);
                getChartContext().abort(e);
                // Returning here leaves firstActivation true, so the next activation attempts to
                // parse again.
                return;
            }
            if (getDefinition().isTimeoutEnabled()) {
                try {
                    timeoutExpression = parseExpression(getDefinition().getTimeout());
                } catch (Exception e) {
                    logger.errorf("Error parsing timeout expression '%s'; aborting chart.", getDefinition().getTimeout(), e);
                    getChartContext().abort(e);
                    return;
                }
            }
            firstActivation = false;
        }
        if (timeoutExpression != null) {
            // Clears the timeout flag at the start of every activation, before the condition is
            // checked.
            setTimeoutFlagValue(false);
        }

        // The method reference is the update callback, so each change in the expression re-runs
        // executeExpression.
        expression.connect(new SfcContextDecorator(getChartContext()), this::executeExpression);
        expression.startup();

        // Not transitioned right away: evaluate the timeout once and schedule setting the flag
        if (!executeExpression() && timeoutExpression != null){

            // The timeout expression has no update callback. It is evaluated once here and is shut
            // down and disconnected in the finally block whatever the outcome, and errors during
            // that cleanup are ignored.
            timeoutExpression.connect(new SfcContextDecorator(getChartContext()),null);
            timeoutExpression.startup();
            Long timeout;
            try {
                // The result is taken as milliseconds; an expression that yields 5000 schedules
                // the flag to be set 5 seconds later.
                timeout = TypeUtilities.toLong(timeoutExpression.execute().getValue());
            } catch (Exception e){
                logger.errorf("Error executing timeout expression '%s'; aborting chart.", getDefinition().getTimeout(), e);
                getChartContext().abort(e);
                return;
            } finally {
                try {
                    timeoutExpression.shutdown();
                    timeoutExpression.disconnect();
                } catch (Exception e) {
                }
            }

            logger.debugf("Timeout delay scheduled at %s ms", timeout);
            ScheduledFuture<?> future =
                    ChartContext.SharedScheduler.schedule(new TransitionTimeout(timeout), timeout, TimeUnit.MILLISECONDS);
            timeoutRef.set(future);
        }

    }

    @Override
    public void deactivateTransition() {

        synchronized (this) {
            logger.tracef("%s unactivate()", toString());

            if (expression != null) {
                expression.shutdown();
                expression.disconnect();
            }
            activatedAt = -1L;
        }

        // This runs outside the lock. Using getAndSet makes a second deactivate find null and skip
        // the cancel.
        ScheduledFuture<?> future = timeoutRef.getAndSet(null);
        if (future != null) {
            // Passing false does not interrupt a task that is already running, so the flag can
            // still be set if the timeout is firing right now.
            future.cancel(false);
        }
    }

    @Override
    public void pauseTransition() {
        logger.tracef("%s pause()", toString());
        // Pausing only stops the expression: it stays connected, activatedAt keeps its value and
        // any pending timeout keeps running.
        if (expression != null) {
            expression.shutdown();
        }
    }

    @Override
    public void resumeTransition() {
        logger.tracef("%s resume()", toString());
        if (expression != null) {
            // After restarting, the condition is evaluated once, so a condition that became true
            // while paused fires immediately.
            expression.startup();
            executeExpression();
        }
    }

    @Override
    public QualifiedValue getMostRecentValue() {
        return mostRecentValue;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("id", getDefinition().getElementId())
                .append("expression", getDefinition().getExpression())
                .build();
    }

    protected void setTimeoutFlagValue(boolean value) {

        String flag = getDefinition().getFlag();
        // A blank flag name turns timeout flagging into a no-op, for both resetting and setting.
        if (StringUtils.isBlank(flag)) {
            logger.debug("Transition timeout flag name has not been specified, ignoring timeouts.");
            return;
        }

        logger.debugf("Setting transition flag '%s' to %s", flag, value);

        try {
            // The value is stored in chart scope as a Python boolean under the flag name. Any
            // Throwable is logged and not propagated.
            getChartContext().getChartScope().__setitem__(flag, new PyBoolean(value));
        } catch (Throwable t) {
            logger.errorf("Error setting flag '%s'.", flag, t);
        }
    }

    private class TransitionTimeout implements Runnable {

        public TransitionTimeout(Long timeout) {
            this.timeout = timeout;
        }

        /**
         * The timeout value is kept only for the log message; the delay itself is applied by the
         * scheduler.
         */
        Long timeout;

        @Override
        public void run() {
            logger.debugf("Transition timed out after %s ms", timeout);
            setTimeoutFlagValue(true);
        }
    }

}
