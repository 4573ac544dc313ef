// Stand-in for the host platform's gateway config tab: its place in the config menu and its panel.
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public interface IConfigTab {
    String getName();

    ConfigCategory getCategory();

    String getTitleKey();

    Iterable<String> getSearchTerms();

    /** (category name, tab name). */
    Pair<String, String> getMenuLocation();

    /** A new panel for the tab, shown on the given config page. */
    Panel getPanel(IConfigPage configPage);
}
