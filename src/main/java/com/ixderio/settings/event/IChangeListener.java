package com.ixderio.settings.event;

/**
 * Interface for client that need to be informed of changes to Settings.<br>
 */
public interface IChangeListener {
  /**
   * Callback when value changes for the associated {@link com.ixderio.settings.Setting}.
   * 
   * @param aChangeEvent
   *          The {@link ChangeEvent} object.
   */
  public void valueChanged(ChangeEvent aChangeEvent);
}
