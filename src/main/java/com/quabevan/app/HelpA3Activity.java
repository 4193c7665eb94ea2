/*
 * A help page that shows the help_a3 title and text strings.
 */
package com.quabevan.app;

public class HelpA3Activity extends HelpPageActivity {
    public HelpA3Activity() {
        super(R.string.help_a3_title, R.string.help_a3_text);
    }
}
