/*
 * Compiles a script to Jython code in exec mode, timing the compile with the script manager's
 * timer and wrapping any failure.
 */
package com.garvozo.sfc.util;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.script.ScriptManager;

import org.apache.commons.lang3.StringUtils;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;

public class PyCompiler {
    public static PyCode compile(ScriptManager manager, String script, String... nameComponents) throws Exception {
        // Name components join with dots, so "chart" and "step" give <Script name="chart.step">.
        String filename = String.format("<Script name=\"%s\">", StringUtils.join(nameComponents, "."));

        try (Timer.Context ignored = manager.beginCompileTimer()) {
            return Py.compile_flags(script, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
        } catch (Throwable t) {
            // Catching Throwable also turns Jython errors into a checked Exception, keeping the
            // original as its cause.
            throw new Exception("compilation error in " + filename, t);
        }
    }
}
