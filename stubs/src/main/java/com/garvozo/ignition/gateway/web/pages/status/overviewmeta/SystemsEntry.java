// Stand-in for the host platform's entry in the status overview's systems list: name, line, link.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

public class SystemsEntry {
    private final String name;
    private final InfoLine line;
    private final String link;

    public SystemsEntry(String name, InfoLine line, String link) {
        this.name = name;
        this.line = line;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public InfoLine getLine() {
        return line;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return name + ": " + line + " (" + link + ")";
    }
}
