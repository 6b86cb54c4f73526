package app.policy;

import app.tasks.ContinueCondition;

/**
 * A ContinueCondition whose isEnabled always returns true.
 */
public class AlwaysEnabledCheck implements ContinueCondition {
    @Override
    public boolean isEnabled() {
        return true;
    }
}
