/*
 * Reuses the widget configuration screen unchanged under another activity class.
 */
package tk.beldavio.ical.widget;

public class ModifyWidgetActivity extends ConfigureWidgetActivity {

}
