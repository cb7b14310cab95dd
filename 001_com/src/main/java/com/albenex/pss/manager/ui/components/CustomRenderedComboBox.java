package com.albenex.pss.manager.ui.components;

import java.awt.Component;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Custom rendered JComboBox.
 * 
 * Subclasses must provide a String representation of the value to be rendered
 * via the toString(T) method.
 *
 * <T> The type of object from which the String representation for rendering is
 * derived. <E> The type of entries in the drop-down list.
 *
 */
public abstract class CustomRenderedComboBox<T, E> extends JComboBox<E> {

    private static final long serialVersionUID = 1L;

    public CustomRenderedComboBox(Class<T> valueClass) {
        super();
        setRenderer(valueClass);
    }

    public CustomRenderedComboBox(Class<T> valueClass, final ComboBoxModel<E> aModel) {
        super(aModel);
        setRenderer(valueClass);
    }

    public CustomRenderedComboBox(Class<T> valueClass, final E[] items) {
        super(items);
        setRenderer(valueClass);
    }

    public CustomRenderedComboBox(Class<T> valueClass, final Vector<E> items) {
        super(items);
        setRenderer(valueClass);
    }

    /**
     * Builds the renderer used by every constructor. Overriding it changes how all entries are
     * drawn, since the default renderer is replaced.
     */
    protected void setRenderer(Class<T> valueClass) {
        setRenderer(new Renderer(valueClass));
    }

    /**
     * Returns the text shown for a value. Never called with null.
     */
    protected abstract String toString(T value);

    protected class Renderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;
        private Class<T> valueClass;

        public Renderer(Class<T> valueClass) {
            this.valueClass = valueClass;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Called first so colours, selection state and the default text are set before the
            // text is replaced.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Values that are null or not of the value class keep the default text from the
            // superclass call, so the cast in render is only reached for matching values.
            if (value != null && valueClass.isAssignableFrom(value.getClass())) {
                setText(render(value));
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        protected String render(Object value) {
            return CustomRenderedComboBox.this.toString((T) value);
        }
    }
}
