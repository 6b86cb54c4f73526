package support;

import android.widget.EditText;

public abstract class EditTextUtil {

    /**
     * Removes the error shown on the field.
     */
    public static void clearError(EditText editText) {
        editText.setError(null);
    }
}
