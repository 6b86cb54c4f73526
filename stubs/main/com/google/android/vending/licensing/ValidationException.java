/*
 * Stand-in for Google Play licensing (LVL), which no registry serves: thrown when an obfuscated
 * value cannot be turned back, because it was changed or belongs to another app, device or key.
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
