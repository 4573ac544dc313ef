// Stand-in for the host platform's palette entry of a component class, shown (name, icon, tool tip) as its bean info describes it.
package com.garvozo.vision.api.designer;

import java.beans.BeanInfo;

import javax.swing.JComponent;

public class JavaBeanPaletteItem {
    private final Class<? extends JComponent> beanClass;
    private final BeanInfo beanInfo;

    public JavaBeanPaletteItem(Class<? extends JComponent> beanClass, BeanInfo beanInfo) {
        this.beanClass = beanClass;
        this.beanInfo = beanInfo;
    }

    public Class<? extends JComponent> getBeanClass() {
        return beanClass;
    }

    public BeanInfo getBeanInfo() {
        return beanInfo;
    }
}
