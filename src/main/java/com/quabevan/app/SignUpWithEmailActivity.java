/*
 * Registers a new email account. onCreate reads companyId and two routing flags from the shared
 * preferences and wires the sign-up button, whose handler checks the agreement box and the fields
 * before any network call. A valid form shows a progress dialog and calls requestAccountCheck,
 * which posts the email to an account-exists endpoint. On an accepted result it builds the apply
 * body with an identifier from generateIdentify and passes it to createAccount. createAccount
 * posts that body and, on success, stores the account in the preferences and opens the next screen
 * chosen by the flags read in onCreate. Every failure after the dialog appears dismisses it.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the values read from preferences and the one progress dialog that both
 * request methods dismiss; Volley delivers both requests' callbacks on the main thread, so they
 * can touch these views and the dialog directly.
 */
public class SignUpWithEmailActivity extends AppCompatActivity {

    private Button signUpButton;
    private CheckBox agreeCheckBox;
    private TextView agreementTextView;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    /**
     * Drives two separate choices: the endpoint pair (1 against any other value) and the agreement
     * wording (0 against any other value).
     */
    int companyId;
    private SharedPreferences sharedPreferences;
    /**
     * Set only when a submission passes validation; every callback checks it for null and
     * isShowing before dismissing.
     */
    private ProgressDialog progressDialog;
    /**
     * A copy taken in onCreate; createAccount routes by this copy and clears the stored key, never
     * this field.
     */
    private boolean shouldGoToGrantPermission;
    private boolean goBackToBridgeSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_with_email);

        sharedPreferences = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // An absent key yields 1, which selects the first endpoint pair and, being non-zero, the
        // second agreement wording.
        companyId = sharedPreferences.getInt("CompanyIden", 1);

        // Both routing flags are read once here, so changes to the stored keys after onCreate do
        // not affect where a successful sign-up goes.
        shouldGoToGrantPermission = sharedPreferences.getBoolean("ShouldGoToGrantPermission", false);
        goBackToBridgeSetting = sharedPreferences.getBoolean("GoBackToBridgeSetting", false);

        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox_act_swemail2);

        agreementTextView = (TextView) findViewById(R.id.textView_signup_with_email2);
        // Must run after companyId is read above, because setAgreementText picks its wording and
        // link behaviour from it.
        setAgreementText(agreementTextView);

        signUpButton = (Button) findViewById(R.id.act_swemail_button_1);
        // A null transformation drops the theme's all-caps styling, so the label shows as written.
        signUpButton.setTransformationMethod(null);

        nameEditText = (EditText) findViewById(R.id.act_swemail_til1_edt1);
        emailEditText = (EditText) findViewById(R.id.act_swemail_til2_edt1);
        // An absent extra gives null, which TextView shows as an empty field.
        emailEditText.setText(getIntent().getStringExtra("email")); // from LoginActivity_n1's "Register custom account"
        passwordEditText = (EditText) findViewById(R.id.act_swemail_til3_edt1);
        confirmPasswordEditText = (EditText) findViewById(R.id.act_swemail_til4_edt1);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is validated or sent until the agreement box is ticked; otherwise an
                // alert explains why.
                if(agreeCheckBox.isChecked()) {
                    String name = nameEditText.getText().toString();
                    String email = emailEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    String confirmedPassword = confirmPasswordEditText.getText().toString();

                    // Only the first failing check is reported, in this order: empty email,
                    // password, confirmation, name, then email format, then mismatch; so a blank
                    // name with a malformed email reports the blank name.
                    if (email.equals("")) {
                        Toast.makeText(SignUpWithEmailActivity.this, "Please input your email.",
                                Toast.LENGTH_SHORT).show();
                    } else if (password.equals("")) {
                        Toast.makeText(SignUpWithEmailActivity.this, "Please input your password.",
                                Toast.LENGTH_SHORT).show();
                    } else if (confirmedPassword.equals("")) {
                        Toast.makeText(SignUpWithEmailActivity.this,
                                "Please input your password again into the confirm password space.",
                                Toast.LENGTH_SHORT).show();
                    } else if (name.equals("")) {
                        Toast.makeText(SignUpWithEmailActivity.this,
                                "Please input your name.",
                                Toast.LENGTH_SHORT).show();
                    } else if (!isValidEmail(email)) {
                        Toast.makeText(SignUpWithEmailActivity.this,
                                "Invalid email.",
                                Toast.LENGTH_SHORT).show();
                    } else if (!password.equals(confirmedPassword)) {
                        Toast.makeText(SignUpWithEmailActivity.this,
                                "Your password is not confirmed. Please input the same password in both spaces.",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Indeterminate and kept in the field so whichever callback ends the flow
                        // can dismiss it.
                        progressDialog = ProgressDialog.show(SignUpWithEmailActivity.this, "Please Wait...", "Creating your account...", true);

                        String url;
                        // companyId 1 picks the first endpoint, any other value, including 0, the
                        // second; createAccount's choice mirrors this rule.
                        if (companyId == 1) {
                            url = "https://account-check-a.example/AccountExist";
                        } else {
                            url = "https://account-check-b.example/AccountExist";
                        }

                        String postData;
                        // JSONObject.quote adds the surrounding quotes and escapes quotes and
                        // backslashes, so the hand-built text stays valid JSON when
                        // requestAccountCheck parses it back.
                        postData = "{\n" +
                                "\t\"Account\":" + JSONObject.quote(email) + ",\n" +
                                "\t\"Class\":0\n" +
                                "}";

                        // Name and password are not part of this check; they ride along so the
                        // follow-up apply request can be built from them.
                        requestAccountCheck(url, postData, name, email, password);
                    }
                } else {
                    // companyId 0 shows one product's wording; every other value, including the
                    // default 1, shows the other. The empty OK handler lets the button just close
                    // the dialog, and setCancelable(false) makes it the only way out.
                    if (companyId == 0) {
                        new AlertDialog.Builder(SignUpWithEmailActivity.this)
                                .setTitle("Terms & Conditions and Privacy Statement not agreed")
                                .setMessage("You have to agree the The GrillPin’s Terms & Conditions and Privacy Statement before sign up.")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                    } else {
                        new AlertDialog.Builder(SignUpWithEmailActivity.this)
                                .setTitle("Terms & Conditions and Privacy Statement not agreed")
                                .setMessage("You have to agree the The RoastDart’s Terms & Conditions and Privacy Statement before sign up.")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                    }
                }
            }
        });


    }

    //validating email
    public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }



    /**
     * First network step: posts postData to url and, on an accepted result, hands name, account
     * and password to createAccount; every other outcome ends the flow with the progress dialog
     * dismissed.
     */
    private void requestAccountCheck(final String url, final String postData, final String name, final String account, final String password) {
        try {
            // A fresh request queue is created on each call rather than shared.
            RequestQueue queue = Volley.newRequestQueue(this);

            // Parses the hand-built text back into a JSONObject; malformed text lands in the outer
            // catch, which only dismisses the dialog.
            JSONObject jsonObject = new JSONObject(postData);

            // With a non-null body Volley's JsonObjectRequest sends a POST and parses the reply as
            // a JSON object; a reply that is not JSON reaches the error listener.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Jordan", "Volley response --> " + response.toString());
                            try {
                                // A missing or non-integer Result throws JSONException, handled
                                // below by dismissing the dialog with no toast.
                                int responseCode = response.getInt("Result");

                                // Results 0 and 2 both let sign-up continue; any other value, for
                                // example 1, is reported as an existing account.
                                if (responseCode == 0 || responseCode == 2) {
                                    // Four random digits plus a seconds count, built locally;
                                    // createAccount later stores the Identify the server returns,
                                    // not this one.
                                    String identify = generateIdentify();

                                    String url;
                                    if (companyId == 1) {
                                        url = "https://account-apply-a.example/ApplyAccount";
                                    } else {
                                        url = "https://account-apply-b.example/ApplyAccount";
                                    }

                                    String postData;
                                    // Unlike the check body, Class goes as the string "0"; the
                                    // password travels in the TID field and the identifier is
                                    // inserted without quote().
                                    postData = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                            "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                            "\t\"Class\":\"0\",\n" +
                                            "\t\"Name\":" + JSONObject.quote(name) + ",\n" +
                                            "\t\"Identify\":\"" + identify + "\"\n" +
                                            "}";

                                    createAccount(url, postData, name, account, password);
                                } else {
                                    // The toast and dismissal are the whole handling; the form
                                    // keeps its input so the user can change it and submit again.
                                    Toast.makeText(SignUpWithEmailActivity.this,
                                            "Account already exists.",
                                            Toast.LENGTH_SHORT).show();

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }


                        }


                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Covers timeouts, connection failures and error status replies; the
                            // user sees the dialog close with no message.
                            Log.d("Jordan", "There is a volley error --> " + error.toString());

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }) {
            };
            // Skips Volley's response cache so each check reaches the server.
            jsonObjReq.setShouldCache(false);

            // 20000 ms timeout, 0 retries, backoff multiplier 1.0: a single attempt that gives up
            // after 20 seconds without a reply.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    1.0F));

            queue.add(jsonObjReq);
            Log.d("Jordan", "Volley post --> " + postData);
        } catch (JSONException e1) {
            e1.printStackTrace();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Second network step: posts the apply body and, on Result 1, dismisses the dialog, saves the
     * session and leaves this screen; on any other result or failure it dismisses the dialog and
     * stays.
     */
    private void createAccount(final String url, final String postData, final String name, final String account, final String password) {
        try {
            RequestQueue queue = Volley.newRequestQueue(this);

            JSONObject jsonObject = new JSONObject(postData);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Jordan", "Volley response --> " + response.toString());
                            try {
                                int responseCode = response.getInt("Result");

                                // Only 1 counts as success here, whereas the check step accepts 0
                                // and 2.
                                if (responseCode == 1) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    Toast.makeText(SignUpWithEmailActivity.this,
                                            "Account has been successfully created.",
                                            Toast.LENGTH_SHORT).show();

                                    // Read after the dialog is dismissed and the success toast
                                    // shown; a missing Identify throws, skipping the saves and
                                    // navigation below.
                                    String identify = response.getString("Identify");

                                    // Each value goes through its own editor and apply call,
                                    // written to disk asynchronously; all six are saved before any
                                    // navigation starts.
                                    sharedPreferences.edit().putString("userAccount", account).apply();
                                    sharedPreferences.edit().putString("userPassword", password).apply();
                                    sharedPreferences.edit().putBoolean("dontAskForLogin", true).apply();
                                    sharedPreferences.edit().putString("userIdentify", identify).apply();
                                    sharedPreferences.edit().putString("userName", name).apply();
                                    sharedPreferences.edit().putInt("userAccountType", 0).apply();

                                    // Routes by the flags captured in onCreate, checked in order:
                                    // grant-permission, then bridge setting, else FirstActivity;
                                    // every branch leaves ShouldGoToCheckApp1 stored as true.
                                    if (shouldGoToGrantPermission) {
                                        sharedPreferences.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        sharedPreferences.edit().putBoolean("ShouldGoToGrantPermission", false).apply();

                                        Intent intent = new Intent();
                                        // ShouldGoToGrantPermission was cleared just above, so the
                                        // next onCreate of this screen reads false.
                                        intent.setClass(SignUpWithEmailActivity.this, PermissionSettingActivity1.class);

                                        // 清空任务栈
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    } else if (goBackToBridgeSetting) {
                                        sharedPreferences.edit().putBoolean("GoBackToBridgeSetting", false).apply();

                                        //還原變量
                                        boolean value = sharedPreferences.getBoolean("ShouldGoToCheckApp1", true);

                                        // The old value was read just above, before this
                                        // overwrite, so the branch below still follows it while
                                        // the stored flag becomes true.
                                        sharedPreferences.edit().putBoolean("ShouldGoToCheckApp1", true).apply();

                                        // True, which is also the result when the key was absent,
                                        // goes to MSSetupC2; false goes to
                                        // BridgeSettingActivity_n1.
                                        if (value) {
                                            Intent intent = new Intent();
                                            intent.setClass(SignUpWithEmailActivity.this,
                                                    MSSetupC2.class);
                                            startActivity(intent);

                                            // Closing this screen here means Back from the next
                                            // one does not return to the filled-in form.
                                            finish();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.setClass(SignUpWithEmailActivity.this,
                                                    BridgeSettingActivity_n1.class);

                                            Bundle bundle = new Bundle();
                                            // Passes the literal text "null_list" under the key
                                            // apListJson.
                                            bundle.putString("apListJson", "null_list");
                                            intent.putExtras(bundle);

                                            startActivity(intent);

                                            finish();
                                        }
                                    } else {
                                        // With neither flag set, FirstActivity is opened with
                                        // CLEAR_TOP, which, when FirstActivity is already in the
                                        // task, removes every activity above it, this one
                                        // included.
                                        sharedPreferences.edit().putBoolean("ShouldGoToCheckApp1", true).apply();

                                        Intent intent = new Intent(SignUpWithEmailActivity.this,
                                                FirstActivity.class);

                                        // 清空舊 activity
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                } else {
                                    // Any Result other than 1, for example 0 or 2, is reported as
                                    // a failed creation.
                                    Toast.makeText(SignUpWithEmailActivity.this,
                                            "Account creation failed.",
                                            Toast.LENGTH_SHORT).show();

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Jordan", "There is a volley error --> " + error.toString());

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }) {
            };
            jsonObjReq.setShouldCache(false);

            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    1.0F));

            queue.add(jsonObjReq);
            // The posted body holds the password, so only the target is logged
            Log.d("Jordan", "Volley post --> " + url);
        } catch (JSONException e1) {
            e1.printStackTrace();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Builds a decimal identifier: four random digits followed by the whole seconds elapsed since
     * a fixed offset.
     */
    private String generateIdentify() {
        SecureRandom rand = new SecureRandom();

        // r1 always has exactly four digits, because nextInt(9000) gives 0 to 8999 and 1000 is
        // added.
        int r1;
        String r2;

        // Get a random number in 1000~9999
        r1 = rand.nextInt(9000) + 1000;

        // Integer division drops the milliseconds, for example 5999 ms gives 5 s.
        long unixTimeLong = System.currentTimeMillis() / 1000L;
        long timeDiff = unixTimeLong - 1483228800; // Rebase the current unixTime value

        r2 = Long.toString(timeDiff); // Get mutable part of the identity

        // int plus String joins text rather than adding: r1 4821 and timeDiff 12345678 give
        // "482112345678", and the result grows as timeDiff gains digits.
        return r1+r2;
    }


    /**
     * Builds the agreement line as one spannable: a fixed prefix, each link phrase appended and
     * then covered by a ClickableSpan whose start is the phrase length back from the current end,
     * plus a black colour span starting at offset 46.
     */
    private void setAgreementText(TextView agreementTextView) {
        if (companyId == 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder("I agree to the GrillPin's");
            sb.append("Terms and Conditions");

            // Range example: the 25-character prefix plus the 20-character phrase gives length 45,
            // so this span covers 25 to 45.
            sb.setSpan(new ClickableSpan() {
                           @Override
                           public void onClick(View widget) {
                               // Read at click time; in this branch it hands the terms address to
                               // whatever app handles ACTION_VIEW.
                               if (companyId == 0) {
                                   Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("https://www.grill-vendor.example/terms-conditions"));
                                   startActivity(intent);
                               } else {
                                   Toast.makeText(getApplicationContext(), "Terms and Conditions Clicked",
                                           Toast.LENGTH_SHORT).show();
                               }
                           }
                       },
                    sb.length() - "Terms and Conditions".length(), sb.length(),
                    0);

            // Appended before the colour span so that span's end, taken from sb.length(), includes
            // these five characters.
            sb.append(" and ");

            //Color code Android #ff000000 black, #ffffffff white
            sb.setSpan(new ForegroundColorSpan(0xff000000), 46, sb.length(),
                    0);

            // Its span is computed after this append, giving 50 to 67 here for the 17-character
            // phrase.
            sb.append("Privacy Statement");

            sb.setSpan(new ClickableSpan() {
                           @Override
                           public void onClick(View widget) {
                               if (companyId == 0) {
                                   Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("https://www.grill-vendor.example/privacy-policy"));
                                   startActivity(intent);
                               } else {
                                   Toast.makeText(getApplicationContext(), "Privacy Statement Clicked",
                                           Toast.LENGTH_SHORT).show();
                               }
                           }
                       },
                    sb.length() - "Privacy Statement".length(), sb.length(), 0);

            // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
            agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // SPANNABLE keeps the builder's spans on the displayed text.
            agreementTextView.setText(sb, TextView.BufferType.SPANNABLE);
        } else {
            // Same construction with a 26-character prefix, so the terms span covers 26 to 46;
            // with companyId non-zero at click time the link taps fall to the toast branches.
            SpannableStringBuilder sb = new SpannableStringBuilder("I agree to the RoastDart's");
            sb.append("Terms and Conditions");

            sb.setSpan(new ClickableSpan() {
                           @Override
                           public void onClick(View widget) {
                               if (companyId == 0) {
                                   Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("https://www.grill-vendor.example/terms-conditions"));
                                   startActivity(intent);
                               } else {
                                   Toast.makeText(getApplicationContext(), "Terms and Conditions Clicked",
                                           Toast.LENGTH_SHORT).show();
                               }
                           }
                       },
                    sb.length() - "Terms and Conditions".length(), sb.length(),
                    0);

            sb.append(" and ");

            //Color code Android #ff000000 black, #ffffffff white
            sb.setSpan(new ForegroundColorSpan(0xff000000), 46, sb.length(),
                    0);

            sb.append("Privacy Statement");

            sb.setSpan(new ClickableSpan() {
                           @Override
                           public void onClick(View widget) {
                               if (companyId == 0) {
                                   Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("https://www.grill-vendor.example/privacy-policy"));
                                   startActivity(intent);
                               } else {
                                   Toast.makeText(getApplicationContext(), "Privacy Statement Clicked",
                                           Toast.LENGTH_SHORT).show();
                               }
                           }
                       },
                    sb.length() - "Privacy Statement".length(), sb.length(), 0);

            agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());

            agreementTextView.setText(sb, TextView.BufferType.SPANNABLE);
        }
    }
}
