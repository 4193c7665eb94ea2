/*
 * Bridge FAQ help page; HelpPageActivity shows the two string resources passed in.
 */
package com.quabevan.app;

public class BridgeFAQActivity extends HelpPageActivity {
    public BridgeFAQActivity() {
        super(R.string.help_bridge_faq_title, R.string.help_bridge_faq_text);
    }
}
