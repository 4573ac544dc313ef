/*
 * Fills the chart scope with initial values when the begin step activates. Each configured input
 * is an expression with a name. The expression is evaluated only if that name is not already a key
 * in the chart scope, so values already present are kept and these expressions act as defaults.
 * Each expression is parsed, connected, started and executed once, then shut down and
 * disconnected. A parse or execution error is logged and aborts the chart.
 */
package com.garvozo.sfc.elements.steps.begin;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.StepController;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.SfcContextDecorator;
import com.garvozo.sfc.elements.steps.ExpressionParam;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.util.ChartScopeExpressionParseContext;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeginStep extends AbstractChartElement<StepDefinition> implements StepElement {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Shared by every input expression parsed in this step.
     */
    private final ELParserHarness parserHarness = new ELParserHarness();

    public BeginStep(ChartContext context, StepDefinition definition) {
        super(context, definition);
    }

    @Override
    public void activateStep(StepController controller) {

        PropertySet propertySet = getDefinition().getProperties();

        ExpressionParamCollection params =
                propertySet.getOrElse(BeginStepProperties.INPUTS, new ExpressionParamCollection());

        ExpressionParseContext parseContext = new ChartScopeExpressionParseContext(getChartContext(),
                getChartContext().getGatewayContext().getTagManager(),
                getChartContext().getGatewayContext().getExpressionFunctionFactory());

        // The stream is lazy, so the containsKey test runs for each parameter just before it is
        // evaluated. If the same name appears twice, the later entry is skipped once the earlier
        // one has set the variable.
        Stream<ExpressionParam> notInScope =
                params.stream().filter(p -> !getChartContext().getChartScope().containsKey(p.getName()));
        notInScope.forEach(param -> {

            String name = param.getName();
            String expression = param.getExpression();
            Expression exp = null;
            try {
                exp = parserHarness.parse(expression, parseContext);
                // The expression is connected through a decorator over the chart context and then
                // started before it executes. The finally block reverses both steps.
                exp.connect(new SfcContextDecorator(getChartContext()), null);
                exp.startup();
                QualifiedValue qv = exp.execute();
                // A bad-quality result still creates the variable, holding null.
                Object v = qv.getQuality().isGood() ? qv.getValue() : null;
                getChartContext().getChartScope().setVariable(name, v);
            } catch (Exception e) {
                logger.error("Error parsing expression: {}", expression, e);
                getChartContext().abort(e);
            } finally {
                // `exp` is null when parse throws, so only an expression that was actually parsed
                // gets shut down.
                if (exp != null) {
                    exp.shutdown();
                    exp.disconnect();
                }
            }
        });
    }
}
