package com.garvozo.sfc.util;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.BoundTagExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.TagListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.MonitoredScopeLifecycle;
import com.garvozo.sfc.api.PyChartScope;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.python.core.PyObject;

/**
 * Parse context for parsing expressions/script local variables
 */
public class ChartScopeExpressionParseContext implements ExpressionParseContext {
    private final ScopeResolver scopeResolver;
    private final TagManager tagManagerBase;
    private final FunctionFactory functionFactory;

    public ChartScopeExpressionParseContext(ChartContext context, TagManager tagManagerBase, FunctionFactory functionFactory) {
        this(new ScopeResolver(context), tagManagerBase, functionFactory);
    }

    public ChartScopeExpressionParseContext(ScopeResolver scopeResolver, TagManager tagManagerBase, FunctionFactory functionFactory) {
        this.scopeResolver = scopeResolver;
        this.tagManagerBase = tagManagerBase;
        this.functionFactory = functionFactory;
    }

    /**
     * Creates expression references using the following logic:
     * <ol>
     * <li>If path begins with [ attempt to parse the path into a TagPath
     * <ol>
     * <li> If this fails, proceed with a chart keyed value
     * <li> If the path is valid, return a reference to the tag</li>
     * </ol>
     * <li>Peel off the last token of the path (everything from the last period to the end) as the key</li>
     * <li>If the path has no period, attempt to resolve the entire path as a base scope
     * <ol>
     * <li> If found, the key becomes ""</li>
     * <li> Otherwise the scope defaults to "chart"</li>
     * </ol>
     * <li>Otherwise resolve the leading part of the scope (everything to the first period) as the base scope
     * <ol>
     * <li>If the base scope supports sub-scopes, each remaining part is resolved through a chain of ObservableScopeExpressions</li>
     * <li>Otherwise the remainder of the scope is prepended to the key</li>
     * </ol>
     * <li> Return an expression that reads the key from the resolved scope</li>
     * <li> If no scope could be resolved, throw an exception</li>
     * </ol>
     *
     * @param path the path reference in the script
     * @return an expression that will dynamically access the value
     * @throws RuntimeException
     */
    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        // Blank paths are rejected up front because the later split logic would produce an empty
        // key with no scope.
        if (StringUtils.isBlank(path))
            throw new IllegalArgumentException("Empty expression reference.");

        /**
         * see if it's a tag path first
         */
        if (path.trim().startsWith("[")) {
            return attemptTagReference(path);
        }

        // Only a separator past index 0 splits the path; a leading period such as ".x" is treated
        // as a whole key in the default scope.
        int keySeparator = path.lastIndexOf('.');
        String key = keySeparator > 0 ? path.substring(keySeparator + 1) : path;
        String fullScope = keySeparator > 0 ? path.substring(0, keySeparator) : null;
        PyChartScope resolvedScope = null;

        //If there's no attempt to address the chart scope node with local variables (chart.x or similar) then try
        // to check against local-local scopes (like recursionScope or something that's treatAsRootAlias).
        if (fullScope == null) {
            // A bare name is first tried as a scope itself, so "chart" alone yields the whole
            // scope with an empty key.
            resolvedScope = scopeResolver.resolveBaseScope(path);
            if (resolvedScope != null)
                key = "";
            else
                fullScope = "chart";
        }

        Expression retExpr = null;

        if (resolvedScope == null) {
            // Example: "chart.a.b.c" gives fullScope "chart.a.b" and parts [chart, a, b] with key
            // "c".
            String[] fullScopeParts = fullScope.split("\\.");

            resolvedScope = scopeResolver.resolveBaseScope(fullScopeParts[0]);

            if (resolvedScope != null) {
                //Scopes with sub-scopes are addressed through a chain of expressions; otherwise the rest of the path becomes part of the key
                if (resolvedScope.supportsSubScopes() && !(fullScopeParts.length == 1)) {
                    // Builds a chain that is re-resolved at runtime: base scope, then one link per
                    // sub-scope name, then the key read at the end.
                    retExpr = new ObservableScopeExpression(null, resolvedScope);

                    for (int i = 1; i < fullScopeParts.length; i++)
                        retExpr = new ObservableScopeExpression(fullScopeParts[i], retExpr);
                }
                else {
                    // Without sub-scope support, "s.a.b.c" reads the flat key "a.b.c" from scope
                    // s.
                    String k = fullScopeParts.length > 1 ? StringUtils.join(fullScopeParts, ".", 1, fullScopeParts.length) + "." : "";
                    key = k + key;
                }
            }
        }

        if (retExpr == null && resolvedScope != null) {
            retExpr = new ObservableScopeExpression(key, resolvedScope);
        }
        else if(retExpr != null)
            retExpr = new ObservableScopeExpression(key, retExpr);
        else
            throw new IllegalArgumentException("Unable to locate the scope for reference '" + path + "'");

        return retExpr;
    }

    protected Expression attemptTagReference(String path) {
        try {
            TagPath tagPath = TagPathParser.parse(path);
            // Blocks until the tag read completes so the listener starts with a current value and
            // quality.
            QualifiedValue tagValue = tagManagerBase.readAsync(
                    Collections.singletonList(tagPath),
                    SecurityContext.systemContext()).join().get(0);
            TagListener listener = new TagListener(tagPath, tagValue.getValue(), tagValue.getQuality());
            BoundTagExpression expression = new BoundTagExpression(tagPath);
            expression.setTagListenerDelegate(listener);
            return expression;
        } catch (Exception ex) {
            // Anything starting with "[" that fails to parse or read falls back to a literal key
            // in the chart scope.
            return new ObservableScopeExpression(path, scopeResolver.resolve("chart"));
        }
    }

    @Override
    public FunctionFactory getFunctionFactory() {
        return functionFactory;
    }

    private static class ObservableScopeExpression extends AbstractExpression implements PyChartScope.ScopeObserver {
        private static final QualifiedValue NOT_FOUND = QualifiedValue.REFERENCE_NOT_FOUND.derive();
        private Expression parent;
        private PyChartScope scope;
        private final String key; //The key to read from the scope
        private volatile boolean started = false;

        /**
         * A leading "chart." is stripped so keys built from full paths still match entries in the
         * chart scope.
         */
        private ObservableScopeExpression(String key) {
            if (key != null && key.startsWith("chart.")) {
                key=key.substring(6);
            }
            this.key = key;
        }

        private ObservableScopeExpression(String key, Expression parent) {
            this(key);
            this.parent = parent;
        }

        private ObservableScopeExpression(String key, PyChartScope scope) {
            this(key);
            setScope(scope);
        }

        /**
         * Swapping scopes moves the observer registration and stop/start lifecycle calls, so an
         * old scope never keeps notifying this expression.
         */
        protected synchronized void setScope(PyChartScope newScope) {
            if (scope == newScope)
                return;

            if (scope != null) {
                scope.removeScopeObserver(this);
                scopeLifecycleEvent(false);
            }

            scope = newScope;

            if (scope != null)
                scope.addScopeObserver(this);

            // Only a started expression restarts the new scope and tells its listener, so setting
            // a scope before startup stays silent.
            if (started) {
                scopeLifecycleEvent(true);
                if (updateListener != null)
                    updateListener.childInteractionUpdated();
            }
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            if (parent != null) {
                // Each parent update re-reads the parent's value as the new scope, keeping the
                // chain live when intermediate scopes are replaced.
                parent.connect(context, () -> {
                    try {
                        setScope((PyChartScope)parent.execute().getValue());
                    }
                    catch (Exception ex) {
                        LogManager.getLogger(ObservableScopeExpression.class).error("Error retrieving parent scope.", ex);
                    }
                });
            }

            super.connect(context, updateListener);
        }

        /**
         * Large numeric types become long or double so expression code receives standard types;
         * BigInteger values beyond long range lose their high bits.
         */
        public static Object toUsableType(Object obj) {
            Object ret = obj;
            if (obj == null)
                ret = null;
            else if (ret instanceof BigInteger)
                ret = ((BigInteger)ret).longValue();
            else if (ret instanceof BigDecimal)
                ret = ((BigDecimal)ret).doubleValue();

            return ret;
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            // Lazily resolves from the parent on first execution, since connect only reacts to
            // later updates.
            if (parent != null && this.scope == null) {
                //Take the scope from the parent expression if it hasn't been resolved yet
                Object v = parent.execute().getValue();
                if (!(v == null || v instanceof PyChartScope)) {
                    throw new ExpressionException(String.format("Illegal type for addressed element. Expected scope dictionary for key '%s', received '%s'", key, v.getClass().getSimpleName()));
                }
                setScope((PyChartScope)v);
            }
            // A blank key means the scope itself is the value; a missing key yields
            // REFERENCE_NOT_FOUND rather than null.
            if (this.scope == null || !(StringUtils.isBlank(key) || scope.containsKey(key)))
                return NOT_FOUND;
            else {
                Object value = StringUtils.isBlank(key) ? scope : ObservableScopeExpression.toUsableType(scope.get(key));
                // Values already carrying quality are returned unchanged so their quality is kept.
                if (value instanceof QualifiedValue)
                    return (QualifiedValue)value;
                else
                    return new BasicQualifiedValue(value);
            }
        }

        @Override
        public Class<?> getType() {
            Object o = this.scope == null ? null : ObservableScopeExpression.toUsableType(scope.get(key));
            return o == null ? Object.class : o.getClass();
        }

        @Override
        public String getOpName() {
            return "ChartScope<key=" + key + ">";
        }

        @Override
        public void startup() {
            // Set before the parent starts so scope changes it triggers during startup are
            // forwarded.
            started = true;

            super.startup();
            if (parent != null)
                parent.startup();
            scopeLifecycleEvent(true);
        if (updateListener != null)
            updateListener.childInteractionUpdated();
        }

        @Override
        public void shutdown() {
            started = false;

            if (parent != null)
                parent.shutdown();

            // Stops the scope after the parent so the chain shuts down from the outside in.
            scopeLifecycleEvent(false);
            super.shutdown();
        }

        protected void scopeLifecycleEvent(boolean started) {
            if (scope != null && scope instanceof MonitoredScopeLifecycle) {
                MonitoredScopeLifecycle msl = (MonitoredScopeLifecycle)scope;
                if (started)
                    msl.start();
                else
                    msl.stop();
            }
        }

        @Override
        public void observe(String key, PyObject value) {
            boolean notify = Objects.equals(this.key, key);

            // A blank key reports that the whole observed value was replaced, so the new value is
            // adopted as the scope and listeners always update.
            if (StringUtils.isBlank(key)) {
                setScope((PyChartScope)value);
                notify = true;
            }
            if (started && updateListener != null && notify)
                updateListener.childInteractionUpdated();
        }
    }
}
