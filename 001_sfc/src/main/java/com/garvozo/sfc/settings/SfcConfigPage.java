/*
 * Adds a gateway settings page under its own menu category and builds a record edit form bound to
 * the settings record with id 0, which is looked up through the gateway persistence interface when
 * the page is built. The page takes its menu location from the tab definition, so the tab and the
 * page report the same place.
 */
package com.garvozo.sfc.settings;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

/**
 * Config page for the SFC module settings within the gateway UI.
 */
public class SfcConfigPage extends RecordEditForm {

    public static final ConfigCategory SFC_CATEGORY =
            new ConfigCategory("sfc", "sfc.Config.MenuTitle", 700);

    /**
     * The tab ties the category, the page class and its search terms together; getMenuLocation
     * below delegates to it.
     */
    public static final IConfigTab CONFIG_TAB = DefaultConfigTab.builder()
            .category(SFC_CATEGORY)
            .name("sfc")
            .i18n("sfc.Config.Settings.MenuTitle")
            .page(SfcConfigPage.class)
            .terms("sfc", "sequential", "function", "charts")
            .build();

    public SfcConfigPage(IConfigPage configPage) {
        // The record is fetched once, at construction, so the form edits the row with id 0 as it
        // is at that moment; the cast fails if the running Wicket application is not an
        // IgnitionWebApp.
        super(
                configPage,
                null, // no description model for this form
                new LenientResourceModel("sfc.Config.Settings.MenuTitle"),
                ((IgnitionWebApp)Application.get()) // This call gets the gateway context for persistence
                        .getContext()
                        .getPersistenceInterface()
                        .find(SFCSettingsRecord.META, 0L) // Find the settings record with id 0.
        );
    }


    @Override
    public Pair<String, String> getMenuLocation() {
        return CONFIG_TAB.getMenuLocation();
    }
}
