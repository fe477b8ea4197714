package com.soldanor.ls_proxy;

import java.util.HashMap;

/**
 * Contains all the data of an event received from the server.
 * Contains UpdateData instances mapped to field names.
 * Each UpdateData contains a value and eventually an updated value.
 * The latter will be null when data has not been changed.
 */
class ItemUpdateEvent implements UpdateEvent {
  /**
   * String to UpdateData mappings.
   */
  private HashMap values = new HashMap();

  /**
   * The update target.
   */
  private final Item item;

  /**
   * Initializes the object
   */
  ItemUpdateEvent(Item it) {
    item = it;
  }

  /**
   * Writes the value for a named field and saves the same value as an updated value.
   */
  void setChanged(String name, String value) {
    // A later call for the same name replaces the earlier entry.
    values.put(name, new UpdateData(value, true));
  }

  /**
   * Writes the value for a named field and sets null as an updated value.
   */
  void setUnchanged(String name, String value) {
    values.put(name, new UpdateData(value, false));
  }

  /**
   * Returns the target item for the event.
   */
  public Item getItem(){
    return item;
  }

  /**
   * Gets the value for a given field.
   * @return the value for the field; null if there is no such value or the field does not exist.
   */
  public String getValue(String fieldName) {
    UpdateData ud = (UpdateData)values.get(fieldName);
    // Returns null both for an absent field and for a field whose value is null.
    return ud==null? null : ud.value;
  }

  /**
   * Gets the updated value for a given field.
   * @return the updated value for the field; null if the requested field has not changed or does
   * not exist.
   */
  public String getUpdatedValue(String fieldName) {
    UpdateData ud = (UpdateData)values.get(fieldName);
    return ud==null? null : ud.updatedValue;
  }

  /**
   * Returns the names of all the containing fields.
   */
  public String[] getFieldNames() {
    // Names come out in HashMap iteration order, which is unspecified.
    return (String[])values.keySet().toArray(new String[0]);
  }

  /**
   * Gets a string that describes the event for log purposes.
   */
  public String toString() {
    return "update for " + getItem() + " with values " + values;
  }

  /**
   * Holds the data for a single field.
   */
  private static class UpdateData {
    /**
     * The field value.
     */
    public String value;
    /**
     * The updated value, or null if the field has not changed.
     */
    public String updatedValue;

    /**
     * Initializes the object.
     * @param value the field value.
     * @param changed whether the field has been changed or not.
     */
    public UpdateData(String value, boolean changed) {
      this.value = value;
      // If value is null, a changed field and an unchanged field look the same through
      // getUpdatedValue.
      this.updatedValue = changed? value : null;
    }

    /**
     * Gets a string that describes the object for log purposes.
     */
    public String toString() {
      // A changed value prints bare and an unchanged one in parentheses: value "12" prints as 12
      // or (12).
      return updatedValue!=null? updatedValue : '(' + value + ')';
    }

  }

}
