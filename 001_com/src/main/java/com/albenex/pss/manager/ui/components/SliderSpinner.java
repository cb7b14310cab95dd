package com.albenex.pss.manager.ui.components;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *         A slider and spinner so that if one is updated the other one reflects
 *         the new state.
 */
public class SliderSpinner
  extends JPanel {

  private static final long serialVersionUID = 1L;

  private SpinnerNumberModel model;
  private JSpinner spinner;
  private JSlider slider;

  public SliderSpinner(int min, int max, int current, int spinnerStep) {
    BoxLayout layout = new BoxLayout(this, BoxLayout.LINE_AXIS);
    setLayout(layout);

    model = new SpinnerNumberModel(current, min, max, spinnerStep);
    spinner = new JSpinner(model);
    
    slider = new JSlider(min, max, current);
    slider.setMinorTickSpacing((max-min)/10);
    
    model.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          int value = slider.getValue();
          int newValue = model.getNumber().intValue();
          if (value != newValue) {
            slider.setValue(newValue);
          }
        }
    });
    slider.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          int value = model.getNumber().intValue();
          int newValue = slider.getValue();
          if (value != newValue) {
            model.setValue(newValue);
          }
        }
    });

    add(spinner);
    add(slider);
  }

  public int getValue() {
    return slider.getValue();
  }
}
