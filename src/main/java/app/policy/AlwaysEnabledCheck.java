package app.policy;

import app.tasks.ContinueCondition;

/**
 * A ContinueCondition whose canContinue always returns true.
 */
public class AlwaysEnabledCheck implements ContinueCondition {
    @Override
    public boolean canContinue() {
        return true;
    }
}
