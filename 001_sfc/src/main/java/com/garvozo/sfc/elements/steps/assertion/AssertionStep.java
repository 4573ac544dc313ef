/*
 * Checks a list of assertion rules from the step definition when the step activates. For each rule
 * it evaluates a parameter expression and a value expression against the step's scopes, then
 * compares the two results with the rule's operator. It stops at the first rule that fails. In
 * Abort mode a failure aborts the chart. In the other mode a failure writes TRUE to a chart-scope
 * flag variable, and a run where every rule passes writes FALSE to it.
 */
package com.garvozo.sfc.elements.steps.assertion;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.StepController;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.util.ChartScopeExpressionParseContext;
import com.garvozo.sfc.util.ScopeResolver;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssertionStep extends AbstractChartElement<StepDefinition>
        implements StepElement {

    /**
     * One parser is kept for the step and reused to parse both expressions of every rule.
     */
    private final ELParserHarness parserHarness = new ELParserHarness();

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Used to resolve scope references in the rule expressions, and to reach the chart scope that
     * holds the failure flag.
     */
    ScopeContext scope;
    String name;

    protected AssertionStep(ChartContext chartContext, StepDefinition definition, ScopeContext scopeContext) {
        super(chartContext, definition);
        scope = scopeContext;
        // Used only to label log lines and the abort message.
        name = definition.getProperties().get(AssertionStepProperties.Name);
    }

    /**
     * Runs the parsed expression once. A result with bad quality comes back as null, so the rule
     * is then compared through the string branch of activateStep.
     */
    protected Object execute(Expression expr) throws Exception {

        QualifiedValue qv = expr.execute();
        return qv.getQuality().isGood() ? qv.getValue() : null;
    }

    @Override
    public void activateStep(StepController context) {
        try {
            // With no rules configured the loop does not run and `failed` stays false. The flag is
            // then set to FALSE and "passed" is logged.
            AssertionRuleCollection rules = getDefinition().getProperties()
                    .getOrElse(AssertionStepProperties.ASSERTION_RULES, new AssertionRuleCollection());

            // Names in the rule expressions resolve through a ScopeResolver built over this step's
            // scope context and the chart's scope locator. Tag and expression-function lookups
            // come from the gateway context.
            ExpressionParseContext parseContext = new ChartScopeExpressionParseContext(
                    new ScopeResolver(scope, getChartContext().getScopeLocator()),
                    getChartContext().getGatewayContext().getTagManager(),
                    getChartContext().getGatewayContext().getExpressionFunctionFactory());

            FailureBehavior behavior = getDefinition().getProperties().getOrDefault(AssertionStepProperties.FAILURE_BEHAVIOR);

            // In Abort mode the flag name is null, so the blank checks below skip both the TRUE
            // and the FALSE writes, and no chart variable is touched.
            String failureFlag = behavior == FailureBehavior.Abort
                    ? null
                    : getDefinition().getProperties().getOrDefault(AssertionStepProperties.FAILURE_FLAG);
            boolean failed = false;
            for (AssertionRule r : rules) {
                Object pVal = null;
                Object vVal = null;
                try {
                    // If parsing or running fails, the error is logged and the chart is aborted.
                    // `pVal` stays null and the loop carries on with this rule.
                    pVal = execute(AssertionRuleCollection.parseRule(parserHarness, parseContext,
                            r.getParameterExpression(), true));
                } catch (Exception e) {
                    logger.error("Invalid assertion rule, error parsing parameter expression: {}",
                            r.getParameterExpression(), e);
                    getChartContext().abort(e);
                }
                try {
                    vVal = execute(AssertionRuleCollection.parseRule(parserHarness, parseContext,
                            r.getValueExpression(), false));
                } catch (Exception e) {
                    logger.error("Invalid assertion rule, error parsing value expression: {}",
                            r.getValueExpression(), e);
                    getChartContext().abort(e);
                }
                boolean comp = false;

                // The type of the parameter value alone picks the comparison. If pVal is Integer 5
                // and vVal is "5", both go through toNumber and are compared as numbers. If pVal
                // is the string "5", both sides are compared as strings.
                if (pVal != null && TypeUtilities.isNumber(pVal.getClass())) {
                    comp = r.getOperator().evaluate(TypeUtilities.toNumber(pVal), TypeUtilities.toNumber(vVal));
                } else {
                    comp = r.getOperator().evaluate(TypeUtilities.toString(pVal), TypeUtilities.toString(vVal));
                }

                logger.trace("[{}] Assertion: [{} {} {}] result: {}", name, pVal, r.getOperator(), vVal, comp);

                // The break below ends the loop at the first failing rule, so later rules are not
                // evaluated.
                if (!comp) {
                    logger.debug("[{}] Assertion failed: [{} {} {}]", name, pVal, r.getOperator(), vVal);
                    if (behavior == FailureBehavior.Abort) {
                        // The message names the step and shows each expression with its evaluated
                        // value in brackets on either side of the operator.
                        getChartContext().abort(new Exception(String.format(
                                "Assertion rule failed on step '%s'. Condition: %s[%s] %s %s[%s]",
                                name,
                                r.getParameterExpression(),
                                pVal,
                                r.getOperator(),
                                r.getValueExpression(),
                                vVal)));
                    } else if (!StringUtils.isBlank(failureFlag)) {
                        // In the non-abort mode with a non-blank flag name, the failure is
                        // recorded as TRUE in the chart scope. With a blank name it is only logged
                        // at debug level.
                        scope.getChartScope().setVariable(failureFlag, Boolean.TRUE);
                    }
                    failed = true;
                    break;
                }
            }
            if (!failed) {
                // Writing FALSE on success overwrites a TRUE left under the same flag name by an
                // earlier failed activation.
                if (!StringUtils.isBlank(failureFlag)) {
                    scope.getChartScope().setVariable(failureFlag, Boolean.FALSE);
                }
                logger.debug("[{}] Assertions passed.", name);
            }
        } catch (Exception e) {
            // Any other error during setup or the loop is logged at debug level only, then aborts
            // the chart.
            logger.debug("Error executing assertion step '{}'", name, e);
            getChartContext().abort(e);
        }
    }
}
