/*
 * A help page that shows the help_b2 title and text strings.
 */
package com.quabevan.app;

public class HelpB2Activity extends HelpPageActivity {
    public HelpB2Activity() {
        super(R.string.help_b2_title, R.string.help_b2_text);
    }
}
