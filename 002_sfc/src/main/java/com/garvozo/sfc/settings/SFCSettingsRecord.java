/*
 * Persistent SFC settings row in the table "sfcsettings", which holds whether chart recording is
 * on, how many recordings each chart keeps, and the age limit for pruning. The typed getters read
 * the static field descriptors, and the age and its unit are combined into milliseconds.
 */
package com.garvozo.sfc.settings;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import simpleorm.dataset.SFieldFlags;

public class SFCSettingsRecord  extends PersistentRecord
{
    public static final RecordMeta<SFCSettingsRecord> META = new RecordMeta<>( SFCSettingsRecord.class, "sfcsettings" );

    public static final IdentityField Id = new IdentityField( META );

    /**
     * The column names ("rec_enabled", "rec_per_chart") differ from the Java field names, so keep
     * them as they are or stored rows will no longer map.
     */
    public static final BooleanField ChartRecordingEnabled = new BooleanField( META, "rec_enabled", new SFieldFlags[0] )
            .setDefault( false );

    /**
     * The default keeps 5 recordings per chart, the same as DEFAULT_SETTINGS in
     * SfcSettingsResource.
     */
    public static final IntField RecordingsPerChart = new IntField( META, "rec_per_chart", new SFieldFlags[0] )
            .setDefault( 5 );

    public static final IntField PruneAge = new IntField( META, "PruneAge", new SFieldFlags[0] )
            .setDefault( 7 );

    public static final EnumField<TimeUnits> PruneAgeUnits = new EnumField<>( META, "PruneAgeUnits", TimeUnits.class, new SFieldFlags[0] )
            .setDefault( TimeUnits.DAY );

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }

    public boolean isRecordingEnabled()
    {
        return getBoolean( ChartRecordingEnabled );
    }

    public int getMaxRecordingsPerChart()
    {
        return getInt( RecordingsPerChart );
    }

    /**
     * The int age is widened to double and converted with its unit; with the defaults, 7 and DAY,
     * this is seven days in milliseconds. The result is a boxed Long, not a primitive.
     */
    public Long getMaxAgeMS()
    {
        return TimeUnits.toMillis( (double) getInt( PruneAge ), (TimeUnits) getEnum( PruneAgeUnits ));
    }
}
