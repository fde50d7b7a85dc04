/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.gui.components;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field with a button on its right. Whoever manages the component decides what the
 * button does.
 */
public class StringComponent extends JPanel {

    private final JTextField field = new JTextField(30);
    private final JButton button = new JButton("...");

    public StringComponent() {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    /** The tooltip shows over the text field. */
    @Override
    public void setToolTipText(String text) {
        field.setToolTipText(text);
    }

    public JButton getButton() {
        return button;
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }
}
