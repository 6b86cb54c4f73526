package app.tasks;

/**
 * Asked before a task's or a check's callback runs: false when the screen it would update is gone.
 */
public interface ContinueCondition {

    boolean canContinue();
}
