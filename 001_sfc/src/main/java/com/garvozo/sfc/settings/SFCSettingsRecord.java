package com.garvozo.sfc.settings;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

/**
 * This class represents chart settings that can be configured via the
 * Gateway UI.
 */
public class SFCSettingsRecord extends PersistentRecord {

    /**
     * The table name "sfcsettings" is the persisted identity; renaming it would orphan existing
     * stored settings.
     */
    public static final RecordMeta<SFCSettingsRecord> META =
            new RecordMeta<>(SFCSettingsRecord.class, "sfcsettings");

    // Identity definition - the config page edits the single record with id 0.
    public static final IdentityField Id = new IdentityField(META);

    // Whether chart recording is enabled.
    public static final BooleanField ChartRecordingEnabled =
            new BooleanField(META, "rec_enabled").setDefault(false);

    // The maximum number of recordings per chart.
    public static final IntField RecordingsPerChart =
            new IntField(META, "rec_per_chart").setDefault(5);

    // How long a chart recording can exist before pruning.
    public static final IntField PruneAge =
            new IntField(META, "PruneAge").setDefault(7);

    // Time units for pruneAge
    public static final EnumField<TimeUnits> PruneAgeUnits =
            new EnumField<TimeUnits>(META, "PruneAgeUnits", TimeUnits.class).setDefault(TimeUnits.DAY);

    // Category
    public static final Category ChartRecording =
            new Category("SFCSettingsRecord.Category.Recording", 125)
                    .include(
                            ChartRecordingEnabled,
                            RecordingsPerChart,
                            PruneAge,
                            PruneAgeUnits
                    );

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public boolean isRecordingEnabled(){
        return getBoolean(ChartRecordingEnabled);
    }

    public int getMaxRecordingsPerChart(){
        return getInt(RecordingsPerChart);
    }

    /**
     * Converts the stored count and unit to milliseconds, e.g. 7 with DAY gives 7 * 86,400,000 =
     * 604,800,000 ms.
     */
    public Long getMaxAgeMS(){
        return TimeUnits.toMillis((double)getInt(PruneAge),getEnum(PruneAgeUnits));
    }
}
