package widgets;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public abstract class TextFieldUtil {

    /**
     * One line of text whose keyboard action is "done", so the field's editor action fires.
     */
    public static void applyDefaults(EditText editText) {
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
