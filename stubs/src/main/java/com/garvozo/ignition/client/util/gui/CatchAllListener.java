// Stand-in for the host platform's listener that answers every kind of change event with one onChange call.
package com.garvozo.ignition.client.util.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class CatchAllListener implements DocumentListener, ActionListener, ChangeListener, ItemListener,
    PropertyChangeListener {

    protected abstract void onChange();

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        onChange();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        onChange();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        onChange();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        onChange();
    }
}
