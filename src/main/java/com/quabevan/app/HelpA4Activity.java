/*
 * A help page that shows the help_a4 title and text strings.
 */
package com.quabevan.app;

public class HelpA4Activity extends HelpPageActivity {
    public HelpA4Activity() {
        super(R.string.help_a4_title, R.string.help_a4_text);
    }
}
