/*
 * A help page that shows the help_b1 title and text strings.
 */
package com.quabevan.app;

public class HelpB1Activity extends HelpPageActivity {
    public HelpB1Activity() {
        super(R.string.help_b1_title, R.string.help_b1_text);
    }
}
