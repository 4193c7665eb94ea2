/*
 * A help page that shows the help_c1 title and text strings.
 */
package com.quabevan.app;

public class HelpC1Activity extends HelpPageActivity {
    public HelpC1Activity() {
        super(R.string.help_c1_title, R.string.help_c1_text);
    }
}
