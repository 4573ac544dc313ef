// Stand-in for the host platform's one line of text in a status overview entry, possibly a warning.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

public class InfoLine {
    private final String text;
    private final boolean warning;

    public InfoLine(String text, boolean warning) {
        this.text = text;
        this.warning = warning;
    }

    @Override
    public String toString() {
        return warning ? "! " + text : text;
    }
}
