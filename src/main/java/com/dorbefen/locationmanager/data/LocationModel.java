/*
 * One stored location row: its database id and its JSON text.
 */
package com.dorbefen.locationmanager.data;

public record LocationModel(long id, String json) {
}
