// Stand-in for the host platform's base of client components on a panel: started when shown, shut down when removed.
package com.garvozo.vision.api.client.components.model;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

public abstract class AbstractVisionPanel extends JPanel {
    /** The client the component runs in; set at startup. */
    protected ClientContext context;
    private volatile boolean running;
    private final Map<String, QualityCode> qualities = new ConcurrentHashMap<>();

    protected AbstractVisionPanel(LayoutManager layout) {
        super(layout);
    }

    /** What the host does when the component's window opens (on the event thread): then onStartup. */
    public void startupComponent(ClientContext context) {
        this.context = context;
        running = true;
        onStartup();
    }

    /** What the host does when the component's window closes or the component is removed: then onShutdown. */
    public void shutdownComponent() {
        running = false;
        onShutdown();
    }

    public boolean isComponentRunning() {
        return running;
    }

    protected void onStartup() {
    }

    protected void onShutdown() {
    }

    /** The quality of one of the component's data sources; while any is not good, a red frame is drawn over the component. */
    public void updateQuality(String key, QualityCode quality) {
        QualityCode old = qualities.put(key, quality);
        if (old != quality) {
            repaint();
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (qualities.values().stream().anyMatch(q -> !q.isGood())) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(220, 0, 0, 160));
            g2.setStroke(new BasicStroke(4));
            g2.drawRect(2, 2, getWidth() - 4, getHeight() - 4);
            g2.dispose();
        }
    }
}
