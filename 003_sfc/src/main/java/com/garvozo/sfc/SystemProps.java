package com.garvozo.sfc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProp;

import java.util.List;

/**
 * All SFC system properties defined in one place,
 * to aid in consistency, documentation, and utility.
 * All descriptions should correspond to display names of i18n fields
 */
public class SystemProps {

    static {
        // The bundle is registered in a static block so the i18n description keys below resolve
        // before any property is read.
        BundleUtil.get().addBundle("sfc", SystemProps.class, "sfc-common");
    }

    /**
     * Default is 10000; the name suggests milliseconds, but the unit is not enforced here.
     */
    public static final SystemProp<Integer> STATUS_REMOVAL_DELAY =
        SystemProp.forInteger("ignition.sfc.statusRemovalDelay",
            "ignition.sfc.statusremovaldelay",
            "sfc.props.desc.statusRemovalDelay",
            10000);

    public static final SystemProp<Integer> REDUNDANT_PEER_DELAY =
        SystemProp.forInteger("ignition.sfc.redundantPeerDelay",
            "ignition.sfc.redundantpeerdelay",
            "sfc.props.desc.redundantPeerDelay",
            5000);

    private SystemProps() {}

    /**
     * Each new property must also be added to this list to be picked up by callers of get().
     */
    public static List<SystemProp<?>> get() {
        return List.of(
            STATUS_REMOVAL_DELAY,
            REDUNDANT_PEER_DELAY
        );
    }

}
