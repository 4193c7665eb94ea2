/*
 * A help page that shows the help_b4 title and text strings.
 */
package com.quabevan.app;

public class HelpB4Activity extends HelpPageActivity {
    public HelpB4Activity() {
        super(R.string.help_b4_title, R.string.help_b4_text);
    }
}
