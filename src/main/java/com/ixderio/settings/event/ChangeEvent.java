package com.ixderio.settings.event;

import com.ixderio.settings.Setting;

/**
 * The <code>ChangeEvent</code> is used to notify of a change in a {@link Setting} value.
 * 
 * <p>A ChangeEvent object source is the {@link Setting} that has changed.
 * <p>Though the <code>ChangeEvent</code> object has no explicit attributes, it has a <code>value</code> that is the value of the {@link Setting} when the change was effected.
 */
public class ChangeEvent {
  private Setting itsSource;
  private Object itsValue;

  /**
   * Source and value are kept as given, null included, and can't be replaced afterwards because
   * both setters are private.
   */
  public ChangeEvent(Setting aSource, Object aValue) {
    this.setSource(aSource);
    this.setValue(aValue);
  }

  public Setting getSource() {
    return this.itsSource;
  }

  private void setSource(Setting aSource) {
    this.itsSource = aSource;
  }

  public Object getValue() {
    return this.itsValue;
  }

  private void setValue(Object aValue) {
    this.itsValue = aValue;
  }
}
