// Stand-in for the host platform's named gateway web tab (e.g. a status page section).
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.markup.html.panel.Panel;

public interface INamedTab {
    String getName();

    String getCategoryName();

    /** The i18n key of the tab's title. */
    String getTitleKey();

    Panel getPanel(String panelId);

    Iterable<String> getSearchTerms();
}
