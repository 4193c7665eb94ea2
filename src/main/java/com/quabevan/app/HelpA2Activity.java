/*
 * A help page that shows the help_a2 title and text strings.
 */
package com.quabevan.app;

public class HelpA2Activity extends HelpPageActivity {
    public HelpA2Activity() {
        super(R.string.help_a2_title, R.string.help_a2_text);
    }
}
