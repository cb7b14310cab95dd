/*
 * Marker for UiComponents that are windows; UiDialog and UiFrame both return themselves from
 * getWindow().
 */
package com.albenex.pss.manager.ui.components;

public interface UiWindow extends UiComponent {
}
