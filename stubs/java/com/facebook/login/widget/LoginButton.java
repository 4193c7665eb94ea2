// Plain stand-in for the Facebook SDK's LoginButton, written for this project (not the real SDK):
// an ordinary Button usable in layouts.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
