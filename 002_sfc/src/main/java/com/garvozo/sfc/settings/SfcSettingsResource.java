/*
 * Immutable record of the SFC chart-recording settings, stored as a singleton config resource with
 * its own type id, defaults and an OpenAPI route group. getMaxAgeMS turns the prune age and its
 * unit into milliseconds.
 */
package com.garvozo.sfc.settings;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;

public record SfcSettingsResource(
        boolean chartRecordingEnabled,
        int recordingsPerChart,
        int pruneAge,
        TimeUnits pruneAgeUnits
)
{
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.sfc", "chart-settings");

    /**
     * These defaults (recording off, 5 per chart, 7 days) match the defaults of the columns in
     * SFCSettingsRecord.
     */
    public static final SfcSettingsResource DEFAULT_SETTINGS = new SfcSettingsResource(false, 5, 7, TimeUnits.DAY);

    /**
     * Marked as a singleton, so only one settings instance exists, and DEFAULT_SETTINGS is used as
     * its default config.
     */
    public static final ResourceTypeMeta<SfcSettingsResource> META =
            ResourceTypeMeta.newBuilder(SfcSettingsResource.class)
                    .resourceType(RESOURCE_TYPE)
                    .singleton()
                    .categoryNameKey("sfc.resource.category")
                    .defaultConfig(DEFAULT_SETTINGS)
                    .buildRouteDelegate(routes ->
                            routes.openApiGroupName("SFC Module")
                                    .openApiTagName("sfc-config")
                                    .configSchema(SfcSettingsResource.class))
                    .build();

    public long getMaxAgeMS()
    {
        // Unlike the Long in SFCSettingsRecord, this returns a primitive long, for example seven
        // days in milliseconds with the default settings.
        return TimeUnits.toMillis((double) pruneAge, pruneAgeUnits);
    }
}
