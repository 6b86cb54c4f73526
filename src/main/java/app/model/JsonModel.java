/*
 * Marker type combining BaseModel and Contract for JSON-backed models.
 */
package app.model;

import app.util2.Contract;

public interface JsonModel extends BaseModel, Contract {
}
