/*
 * A help page that shows the help_a1 title and text strings.
 */
package com.quabevan.app;

public class HelpA1Activity extends HelpPageActivity {
    public HelpA1Activity() {
        super(R.string.help_a1_title, R.string.help_a1_text);
    }
}
