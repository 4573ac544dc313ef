/*
 * Collects the outcome of compiling a chart UI model: the problems reported, indexed by grid
 * point, and the root element definitions produced. Separate counters for ERROR and WARNING
 * entries let isSuccessful answer without a scan. A compile succeeds only with zero errors and at
 * least one root. getChartDefinition further requires exactly one root and wraps it with the
 * model. The order map is stored and returned as given and stays null until setOrder is called.
 */
package com.garvozo.sfc.uimodel;

import com.google.common.collect.ArrayListMultimap;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.definitions.ElementDefinition;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChartCompilationResults {
    private ChartUIModel model;
    private List<CompilationError> errors;
    private List<ElementDefinition> definitions;
    /**
     * Several errors may share one point; for a point with none, the Guava multimap returns an
     * empty list rather than null.
     */
    private ArrayListMultimap<Point, CompilationError> errorsByLocation;
    private int errorCount = 0;
    private int warningCount = 0;

    private Map<UUID, ChartCompiler.LinkOrder> order;


    public ChartCompilationResults(ChartUIModel model) {
        errors = new LinkedList<>();
        definitions = new LinkedList<>();
        errorsByLocation = ArrayListMultimap.create();
        this.model = model;
    }

    public void addError(CompilationError error) {
        errors.add(error);
        // The key is the error's own copy of its Point, and Point equality compares x and y, so
        // any Point with the same coordinates finds it.
        errorsByLocation.put(error.getLocation(), error);

        switch (error.getSeverity()) {
            case ERROR:
                errorCount++;
                break;

            case WARNING:
                warningCount++;
                break;

            default:
                break;
        }
    }

    public void addRootDefinition(ElementDefinition root) {
        definitions.add(root);
    }

    public boolean isSuccessful() {
        // For example, one warning plus one root gives true, while zero errors with no roots gives
        // false.
        return errorCount == 0 && definitions.size() > 0;
    }

    public int getErrorCount() { return errorCount; }
    public int getWarningCount() { return warningCount; }

    public ChartDefinition getChartDefinition() {
        if (!isSuccessful()) {
            throw new IllegalStateException("Cannot get a chart definition from failed compilation.");
        }

        // More than one root means the model compiled into several roots, and a single
        // ChartDefinition holds only one.
        if(definitions.size() != 1) {
            throw new IllegalStateException("Cannot get a chart definition from a parallel model.");
        }

        return new ChartDefinition(model, definitions.get(0));
    }

    public List<ElementDefinition> getRootDefinitions() {
        // Checks only ERROR entries, so a successful compile that has warnings still returns its
        // root definitions here.
        if (errorCount > 0) {
            return Collections.emptyList();
        }

        // Returns the internal list itself, so changes a caller makes show up in these results.
        return definitions;
    }

    public Map<UUID, ChartCompiler.LinkOrder> getOrder() {
        return order;
    }

    public void setOrder(Map<UUID, ChartCompiler.LinkOrder> order) {
        this.order = order;
    }

    public List<CompilationError> getErrors() {
        return errors;
    }

    public List<CompilationError> getErrorsAt(Point p) {
        return errorsByLocation.get(p);
    }

    /**
     * The constructors chain down to the three-argument one, which defaults the location to (0,0)
     * and the severity to ERROR.
     */
    public static class CompilationError {
        enum Severity {
            WARNING,
            ERROR,
        }

        private final Point location;
        private final String message;
        private final Severity severity;

        public CompilationError(String message) {
            this(message, new Point(0,0));
        }

        public CompilationError(String message, Point location) {
            this(message, location, Severity.ERROR);
        }

        public CompilationError(String message, Point location, Severity severity) {
            this.message = message;
            // The location is copied, so later changes to the caller's Point do not move this
            // error.
            this.location = new Point(location.x, location.y);
            this.severity = severity;
        }

        public Point getLocation() {
            return location;
        }

        public String getMessage() {
            return message;
        }

        public Severity getSeverity() {
            return severity;
        }

        public CompilationError translate(Point parentLocation) {
            // Shifts a location relative to a child into the parent's coordinates and returns a
            // new error, leaving this one unchanged; for example, (2,3) translated by (10,5) gives
            // (12,8).
            return new CompilationError(message, new Point(location.x + parentLocation.x, location.y + parentLocation.y), severity);
        }

        @Override
        public String toString() {
            // Prints the "Error at" label for every severity; for example, location (12,8) with
            // message x gives Error at (12,8): "x".
            return String.format("Error at (%d,%d): \"%s\"", location.x, location.y, message);
        }
    }
}
