/*
 * A help page that shows the meat probe FAQ title and text strings.
 */
package com.quabevan.app;

public class MeatProbeFAQActivity extends HelpPageActivity {
    public MeatProbeFAQActivity() {
        super(R.string.help_probe_faq_title, R.string.help_probe_faq_text);
    }
}
