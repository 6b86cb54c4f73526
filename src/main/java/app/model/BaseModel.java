package app.model;

/**
 * The root type of the models; it declares no members.
 */
public interface BaseModel {
}
