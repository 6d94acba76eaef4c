/*
 * Declares the single name accessor shared by database model objects.
 */
package com.eltefen.dbmsstruct.model;

public interface DbObject {
  String getName();
}
