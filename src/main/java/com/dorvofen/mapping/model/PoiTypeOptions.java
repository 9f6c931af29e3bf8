/*
 * Fluent holder pairing a description string with a long id; each setter returns this, so calls
 * chain.
 */
package com.dorvofen.mapping.model;

public class PoiTypeOptions {
  private String description;
  private long id;

  public PoiTypeOptions description(String description) {
    this.description = description;
    return this;
  }

  public PoiTypeOptions id(long id) {
    this.id = id;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public long getId() {
    return id;
  }
}
