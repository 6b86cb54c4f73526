/*
 * Empty package-private base for continue conditions that adds no behavior.
 */
package app.tasks;

abstract class TaskCheckerBase implements ContinueCondition {
}
