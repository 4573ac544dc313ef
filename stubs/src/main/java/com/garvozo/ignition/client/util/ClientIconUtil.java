// Stand-in for the host platform's client icon lookup by name: the stand-in's vector icons.
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.icons.VectorIcons;

import javax.swing.Icon;

public class ClientIconUtil {
    private ClientIconUtil() {
    }

    public static Icon getIcon(String name) {
        return VectorIcons.get(name);
    }
}
