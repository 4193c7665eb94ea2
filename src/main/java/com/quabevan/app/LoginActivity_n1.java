/*
 * Drives the account screen: with no stored account it shows a two-page Log In / Sign Up pager,
 * otherwise a signed-in layout for changing the password, signing out or deleting the account.
 * Email, Google and Facebook logins all run the same chain of Volley POSTs, each started from the
 * previous response listener: an existence check, then either an account-info login or an account
 * application. The fields account, tid, displayName and accountClass carry the identity between
 * those steps, and loginType tells onActivityResult which SDK gets a sign-in result. Success,
 * sign-out and deletion all write the SharedPreferences keys that onCreate reads to pick the
 * screen.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server call follows one pattern: build a JSON body, queue it with no cache and no retry,
 * then in each listener dismiss the progress dialog its flow opened before acting on the integer
 * Result field. A missing Result makes getInt throw JSONException, which each listener catches and
 * treats as a failure.
 */
public class LoginActivity_n1 extends AppCompatActivity {
    /**
     * Read from the CompanyIden preference with a default of 1. The value 1 selects the first host
     * of every endpoint pair and any other value the second. Separately, the terms links open in a
     * browser only when the value is 0.
     */
    int companyId;
    private SharedPreferences prefs;
    private boolean keepScreenOn;
    /**
     * Both are read once in onCreate and consulted only after a successful login, to decide where
     * to go next. The grant-permission route is checked first and wins when both are set.
     */
    private boolean shouldGoToGrantPermission;
    private boolean goBackToBridgeSetting;

    /**
     * Obtained from VolleyQueueHolder in onCreate; every request method adds to it, so none of
     * them may run before onCreate.
     */
    RequestQueue requestQueue;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * These views belong to the pager pages and are assigned only when LoginPagerAdapter inflates
     * a page. They stay null while the signed-in layout is shown, because the pager is never set
     * up in that case.
     */
    private Button loginButton;
    private EditText loginEmail;
    private EditText loginPassword;
    private EditText signUpEmail;
    private RelativeLayout googleLoginLayout;
    private RelativeLayout facebookLoginLayout;
    private RelativeLayout emailSignUpLayout;
    private RelativeLayout googleSignUpLayout;
    private RelativeLayout facebookSignUpLayout;
    private TextView termsText;

    /**
     * Views of the signed-in layout. onCreate fills accountEmail with the stored account and, for
     * Google or Facebook accounts, makes the three password fields unfocusable.
     */
    private RelativeLayout loggedInLayout;
    private EditText accountEmail;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button actionButton;
    private TextView titleText;
    private TextView firstHintText;
    private TextView secondHintText;
    private TextView thirdHintText;
    private ImageView deleteAccountButton;

    /**
     * onActivityResult forwards Facebook results to callbackManager. loginManager is the SDK
     * instance that startFacebookLogin registers its callback on against this same
     * callbackManager.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;

    private GoogleSignInClient googleSignInClient;
    /**
     * Passed to startActivityForResult with the Google sign-in intent. onActivityResult parses a
     * Google result only when this code comes back and loginType is 2.
     */
    private final int googleSignInRequestCode = 9030;

    /**
     * passwordDialog serves the password change, deleteDialog the deletion and loginDialog every
     * login chain, so no flow dismisses another's dialog. Every dismiss is guarded by a null and
     * isShowing check.
     */
    ProgressDialog passwordDialog;
    ProgressDialog deleteDialog;
    ProgressDialog loginDialog;
    /**
     * The Google or Facebook button sets this to 2 or 1 just before starting that SDK's sign-in.
     * It stays 0 until one is pressed, and while it is 0 onActivityResult passes results to
     * neither SDK.
     */
    int loginType = 0; // 1: Facebook, 2: Google
    /**
     * Social-login state shared by the chained requests. The sign-in callback fills account, tid
     * and displayName, the check step builds its body from them, and the login or creation step
     * stores them in preferences. accountClass is 2 for Google and 1 for Facebook, and -1 until
     * one of them starts.
     */
    int accountClass = -1;
    String account = "";
    String tid = "";
    String displayName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        // The SDK is set up before the layout is inflated and before the CallbackManager and
        // LoginManager below are obtained.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login_n1);

        // The application context is passed, so the queue holder is not handed this activity.
        requestQueue = VolleyQueueHolder.getInstance(getApplicationContext()).getQueue();

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        loggedInLayout = (RelativeLayout)findViewById(R.id.rLayout_havelog_1);
        titleText = (TextView)findViewById(R.id.toolbar_actln1_title);
        firstHintText = (TextView)findViewById(R.id.textView_act_havelog_1);
        secondHintText = (TextView)findViewById(R.id.textView_act_havelog_2);
        thirdHintText = (TextView)findViewById(R.id.textView_act_havelog_3);
        actionButton = (Button)findViewById(R.id.act_have_loggedin_button_1);
        toolbar = (Toolbar) findViewById(R.id.toolbar_actlogin_n1_1);
        accountEmail = (EditText) findViewById(R.id.account_setting2_til1_edt1s);
        oldPassword = (EditText) findViewById(R.id.account_setting2_til2_edt1s);
        newPassword = (EditText) findViewById(R.id.account_setting2_til3_edt1s);
        confirmPassword = (EditText) findViewById(R.id.account_setting2_til4_edt1s);
        deleteAccountButton = (ImageView)findViewById(R.id.image_account_setting2_1s);

        setSupportActionBar(toolbar);
        // The home arrow enabled here is handled in onOptionsItemSelected. The toolbar's built-in
        // title is hidden because titleText shows the heading.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // All account state lives in the sharedVariables file. The keys read here are the same
        // ones the login, sign-out and delete paths write.
        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        companyId = prefs.getInt("CompanyIden", 1);

        shouldGoToGrantPermission = prefs.getBoolean("ShouldGoToGrantPermission", false);
        goBackToBridgeSetting = prefs.getBoolean("GoBackToBridgeSetting", false);
        // SwitchToPager2 is a one-shot request to open on the Sign Up page; it is cleared further
        // down once it has been honored.
        boolean shouldGoToPager2 = prefs.getBoolean("SwitchToPager2", false);

        // Keep screen on during cooking
        keepScreenOn = prefs.getBoolean("screenOnDuringCook", true);
        // The window flag is set or cleared each time the screen is created, so a change to the
        // preference applies on the next visit. The preference defaults to on when the key is
        // missing.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // userAccountType selects the screen. -1, which is also the default for a missing key,
        // shows the login pager; 0 is email, 1 Facebook and 2 Google; any other value falls to the
        // generic signed-in branch. It is final because the action-button listener reads it later.
        final int userAccountType = prefs.getInt("userAccountType", -1);
        prefs.getString("userName", "Name");
        // The stored account, shown in the signed-in layout's email field. It is final because
        // nothing reads it after this method.
        final String originUserAccount = prefs.getString("userAccount", "Email");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.d)
                .b()
                .build();
        // The same client starts the Google sign-in intent in startGoogleSignIn and is used again
        // by signOutGoogle.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Only this branch creates the tabs and the pager. viewPager is used later only by flows
        // that start from its pages, so it is never touched while it is null.
        if (userAccountType == -1) {
            // Login or Sign Up
            tabLayout = (TabLayout) findViewById(R.id.aln1_tabs);
            tabLayout.addTab(tabLayout.newTab().setText("Log In"));
            tabLayout.addTab(tabLayout.newTab().setText("Sign Up"));
            // The first child of the TabLayout is checked to be a LinearLayout before dividers are
            // drawn between the tabs; any other child just leaves the tabs without dividers. The
            // divider is a 2 by 1 pixel gray drawable with 20 pixels of divider padding.
            View slidingTabStrip = tabLayout.getChildAt(0);
            if (slidingTabStrip instanceof LinearLayout) {
                LinearLayout tabStrip = (LinearLayout) slidingTabStrip;
                tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(getResources().getColor(R.color.colorGray1));
                drawable.setSize(2, 1);
                tabStrip.setDividerPadding(20);
                tabStrip.setDividerDrawable(drawable);
            }

            viewPager = (ViewPager) findViewById(R.id.aln1_viewpager);
            final LoginPagerAdapter loginPagerAdapter = new LoginPagerAdapter();
            viewPager.setAdapter(loginPagerAdapter);
            // The two listeners keep tab and page in step both ways: swiping the pager moves the
            // tab indicator, and tapping a tab moves the pager.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
            titleText.setText("Account Settings");
            loggedInLayout.setVisibility(View.GONE);

            if (shouldGoToPager2) {
                // The flag is written back to false before the switch, so the next visit opens on
                // Log In again unless some other screen sets it.
                prefs.edit().putBoolean("SwitchToPager2", false).apply();
                viewPager.setCurrentItem(1);
            }

        } else if (userAccountType == 0){
            // Email
            titleText.setText("Account Settings");
            // Email accounts keep the password fields editable, so typing there turns the action
            // button into the SAVE path.
            accountEmail.setText(originUserAccount);
            loggedInLayout.setVisibility(View.VISIBLE);
        } else if (userAccountType == 2){
            // Google
            titleText.setText("Account Settings");
            accountEmail.setText(originUserAccount);
            // For Google accounts the three password fields become unfocusable and take no typed
            // input. Their text watchers then never fire from typing, so the action button keeps
            // its layout label.
            oldPassword.setFocusable(false);
            oldPassword.setFocusableInTouchMode(false);
            newPassword.setFocusable(false);
            newPassword.setFocusableInTouchMode(false);
            confirmPassword.setFocusable(false);
            confirmPassword.setFocusableInTouchMode(false);
            loggedInLayout.setVisibility(View.VISIBLE);
        } else if (userAccountType == 1){
            // Facebook
            titleText.setText("Account Settings");
            accountEmail.setText(originUserAccount);
            // Facebook accounts get the same lock on the password fields as the Google branch.
            oldPassword.setFocusable(false);
            oldPassword.setFocusableInTouchMode(false);
            newPassword.setFocusable(false);
            newPassword.setFocusableInTouchMode(false);
            confirmPassword.setFocusable(false);
            confirmPassword.setFocusableInTouchMode(false);
            loggedInLayout.setVisibility(View.VISIBLE);
        } else {
            // An unrecognised account type gets the email-style layout with editable password
            // fields.
            titleText.setText("Account Settings");
            accountEmail.setText(originUserAccount);
            loggedInLayout.setVisibility(View.VISIBLE);
        }

        // The button's current label decides the action. A label containing OUT signs out, one
        // containing SAVE submits a password change, and any other label does nothing. The text
        // watchers below switch the label to SAVE on the first edit of a password field.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionButton.getText().toString().contains("OUT")) {
                    // Google and Facebook sign-outs go through their SDK helpers; every other
                    // type, including 0, clears the preferences directly here.
                    if (userAccountType == 2) {
                        signOutGoogle();
                    } else if (userAccountType == 1) {
                        signOutFacebook();
                    } else {
                        // Resets the seven keys that mark a signed-in user to their logged-out
                        // values, ending with userAccountType -1. The screen then restarts from
                        // its own intent, and the new onCreate reads -1 and shows the login pager.
                        // The no-animation flag keeps the swap from showing a transition.
                        prefs.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
                        prefs.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
                        prefs.edit().putBoolean("dontAskForLogin", false).apply();
                        prefs.edit().putString("userIdentify", "0").apply();
                        prefs.edit().putString("userName", "---").apply();
                        prefs.edit().putInt("recipeIndex", 0).apply();
                        prefs.edit().putInt("userAccountType", -1).apply();
                        Intent i = getIntent();
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(i);
                    }
                }
                else if (actionButton.getText().toString().contains("SAVE")) {
                    // The old password is checked against the locally stored one before any
                    // request is sent. The request goes out only when all three fields are filled,
                    // the old one matches and the new one equals its confirmation. Example: with
                    // abc stored, the entries abc, xyz, xyz send it, while abc, xyz, xy shows the
                    // not-confirmed toast.
                    String currentPassword = oldPassword.getText().toString();
                    String changePassword = newPassword.getText().toString();
                    String changePasswordCon = confirmPassword.getText().toString();
                    String correctPassword = prefs.getString("userPassword", "MeatStickUserDoesNotLogin");

                    if (!currentPassword.equals("") && !changePassword.equals("") && !changePasswordCon.equals("")) {
                        if (currentPassword.equals(correctPassword)) {
                            if (changePassword.equals(changePasswordCon)) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    // The body sends the stored account and name with fixed
                                    // address and phone values. OldTID and NewTID carry the old
                                    // and new passwords.
                                    jsonObject.put("Account", prefs.getString("userAccount", "MeatStickUserDoesNotLogin"));
                                    jsonObject.put("OldTID", currentPassword);
                                    jsonObject.put("NewTID", changePassword);
                                    jsonObject.put("NewName", prefs.getString("userName", "---"));
                                    jsonObject.put("Address", "Taipei");
                                    jsonObject.put("PhoneNumber", "55501234");

                                    // The dialog is shown before the request is queued.
                                    // changePassword dismisses it on each outcome it handles, and
                                    // the catch here only prints.
                                    passwordDialog = ProgressDialog.show(LoginActivity_n1.this, "Please Wait...", "Update account information...", true);
                                    String url = "https://modify-account.example/ModifyAccountInfo";
                                    changePassword(url, jsonObject.toString(), changePassword);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(LoginActivity_n1.this, "Password is not confirmed.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity_n1.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity_n1.this, "Please fill in all of the fields.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only after Yes in a non-cancelable confirmation; No just closes
                // the dialog.
                new AlertDialog.Builder(LoginActivity_n1.this)
                        .setTitle("Delete Account")
                        .setMessage("Your account will be deleted permanently. Do you really want to delete your account?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        // Any change in the old, new or confirm field relabels the action button SAVE, which
        // switches its click from sign-out to password change. No code in this class sets the
        // label back.
        oldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                actionButton.setText("SAVE");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                actionButton.setText("SAVE");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                actionButton.setText("SAVE");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The grant-permission request is one-shot: it is cleared whenever this screen is
        // destroyed, whether or not a login succeeded. A later visit therefore redirects to the
        // permission screen only if another screen sets the flag again.
        prefs.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // loginType, set by the button that started sign-in, routes the result. A Google result is
        // parsed only when it carries its own request code. A Facebook result is handed whole to
        // callbackManager, which invokes the callback registered in startFacebookLogin.
        if (loginType == 2) {
            if (requestCode == googleSignInRequestCode) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            }
        } else if (loginType == 1) {
            // Facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when the sign-in task did not succeed; the flow then ends with
     * a toast showing the status code, and no dialog has been opened yet. On success, three values
     * from the signed-in account are copied into displayName, account and tid, and the existence
     * check starts with class 2.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.d("GOOGLE_INFO", "Display Name: " + account.e() + ", Email: " + account.c());

            displayName = account.e();
            this.account = account.c();
            tid = account.a();

            // companyId 1 picks the first host and any other value the second. Every endpoint in
            // the login chains repeats this same choice.
            String url = companyId == 1 ? "https://account-exist-1.example/AccountExist" :
                    "https://account-exist-2.example/AccountExist";
            accountClass = 2;
            // The body is built as text, with JSONObject.quote escaping the account, and is parsed
            // back into a JSONObject inside checkGoogleAccount. For an account x it reads
            // {"Account":"x","Class":2}.
            String jsonContent = "{\n" +
                    "\t\"Account\":" + JSONObject.quote(this.account) + ",\n" +
                    "\t\"Class\":" + accountClass + "\n" +
                    "}";
            // This dialog stays up across the whole chain. It is dismissed only when a later step
            // fails or when the final login or creation step succeeds.
            loginDialog = ProgressDialog.show(LoginActivity_n1.this, "Please Wait...", "Login...", true);
            checkGoogleAccount(url, jsonContent, accountClass);
        } catch (ApiException e) {
            Log.d("APPLOG-1", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(LoginActivity_n1.this, "Login failed. Please try again: " + e.getStatusCode(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the stored account, password and identity. On Result 1 it clears the seven sign-in
     * keys and finishes. Any other Result shows a failure toast, and a network error only
     * dismisses the dialog and logs.
     */
    private void deleteAccount() {
        deleteDialog = ProgressDialog.show(LoginActivity_n1.this, "Please Wait...", "Deleting account from cloud...", true);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Account", prefs.getString("userAccount", "Email"));
            jsonObject.put("TID", prefs.getString("userPassword", "MeatStickUserDoesNotLogin"));
            jsonObject.put("Identify", prefs.getString("userIdentify", "0"));

            String url = "https://delete-account.example/DeleteAccount";

            // With a non-null JSON body, Volley sends this request as a POST. A reply that is not
            // a JSON object goes to the error listener rather than to onResponse.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());

                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Account deletion successfully.", Toast.LENGTH_SHORT).show();
                                    prefs.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
                                    prefs.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
                                    prefs.edit().putBoolean("dontAskForLogin", false).apply();
                                    prefs.edit().putString("userIdentify", "0").apply();
                                    prefs.edit().putString("userName", "---").apply();
                                    prefs.edit().putInt("recipeIndex", 0).apply();
                                    prefs.edit().putInt("userAccountType", -1).apply();

                                    // Unlike sign-out, deletion closes this screen without
                                    // restarting it.
                                    finish();
                                } else {
                                    if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Account deletion failed.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            // Caching is off, and the retry policy allows a single attempt with a 20000 ms timeout
            // and zero retries, so a slow server fails once and the error listener runs. Every
            // request in this class uses these same settings.
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * First step of the Google chain. Result 1 or 2 means the account is known and leads to
     * loginExistingGoogleAccount with the stored tid. Any other number leads to
     * createGoogleAccount with a fresh identity. A missing Result, a bad body or a network error
     * dismisses the login dialog and calls signOutGoogle, which also clears the stored sign-in and
     * restarts the screen.
     */
    private void checkGoogleAccount(String url, String jsonString, final int accountClass) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");

                                if (result == 1 || result == 2) {
                                    // Account exist

                                    String url = companyId == 1 ? "https://account-info-1.example/MyAccountInfo" :
                                            "https://account-info-2.example/MyAccountInfo";
                                    // RecipeIndex is always sent as 1, and Class is the number
                                    // passed in, which is 2 on this path. The login dialog is left
                                    // open for the next request.
                                    String jsonContent = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                            "\t\"TID\":" + JSONObject.quote(tid) + ",\n" +
                                            "\t\"Class\":" + accountClass + ",\n" +
                                            "\t\"RecipeIndex\":1\n" +
                                            "}";
                                    loginExistingGoogleAccount(url, jsonContent, accountClass);
                                } else {
                                    // Account does not exist

                                    String mIdentity = generateIdentity();
                                    String url = companyId == 1 ? "https://apply-account-1.example/ApplyAccount":
                                            "https://apply-account-2.example/ApplyAccount";
                                    // For a new account, Class is the string "2" rather than a
                                    // number, Name is the Google display name and Identify is the
                                    // locally generated string, for example "482112345678".
                                    String jsonContent = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                            "\t\"TID\":" + JSONObject.quote(tid) + ",\n" +
                                            "\t\"Class\":\"2\",\n" +
                                            "\t\"Name\":" + JSONObject.quote(displayName) + ",\n" +
                                            "\t\"Identify\":\"" + mIdentity + "\"\n" +
                                            "}";
                                    createGoogleAccount(url, jsonContent, accountClass);
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                                signOutGoogle();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                            signOutGoogle();
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            signOutGoogle();
        }
    }

    /**
     * Final step for a known Google account. On Result 1, identify and name come from the
     * response's AccountInfo object and are stored with the Google account and tid, and
     * userAccountType becomes 2. Any other Result shows the incorrect-password toast and signs out
     * of Google.
     */
    private void loginExistingGoogleAccount(String url, String jsonString, final int accountClass) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Login successfully.", Toast.LENGTH_SHORT).show();

                                    // A Result of 1 without an AccountInfo object, Identify or
                                    // Name throws JSONException after the success toast. The catch
                                    // below then dismisses and signs out before any preference is
                                    // written.
                                    String identify = response.getJSONObject("AccountInfo").getString("Identify");
                                    String name = response.getJSONObject("AccountInfo").getString("Name");

                                    prefs.edit().putString("userAccount", account).apply();
                                    prefs.edit().putString("userPassword", tid).apply();
                                    // dontAskForLogin becomes true here, while every sign-out and
                                    // deletion path sets it back to false.
                                    prefs.edit().putBoolean("dontAskForLogin", true).apply();
                                    prefs.edit().putString("userIdentify", identify).apply();
                                    prefs.edit().putString("userName", name).apply();
                                    prefs.edit().putInt("userAccountType", accountClass).apply();

                                    // Post-login navigation. A pending grant-permission request
                                    // opens PermissionSettingActivity1 and clears that request,
                                    // without calling finish here. Otherwise a bridge-setting
                                    // return opens MSSetupC2 or BridgeSettingActivity_n1, and in
                                    // the plain case the screen just closes. Every branch leaves
                                    // ShouldGoToCheckApp1 true.
                                    if (shouldGoToGrantPermission) {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        prefs.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
                                        Intent i = new Intent();
                                        i.setClass(LoginActivity_n1.this, PermissionSettingActivity1.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    } else if (goBackToBridgeSetting) {
                                        prefs.edit().putBoolean("GoBackToBridgeSetting", false).apply();
                                        // The old ShouldGoToCheckApp1 is read before it is reset,
                                        // so it picks the target exactly once. A stored false
                                        // opens BridgeSettingActivity_n1 with apListJson set to
                                        // null_list, while true or a missing key opens MSSetupC2.
                                        // Either way the next read returns true.
                                        boolean shouldGoToCheckApp = prefs.getBoolean("ShouldGoToCheckApp1", true);
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        if (shouldGoToCheckApp) {
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, MSSetupC2.class);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            // Go to bridge setting activity
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, BridgeSettingActivity_n1.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("apListJson", "null_list");
                                            i.putExtras(mBundle);
                                            startActivity(i);
                                            finish();
                                        }
                                    } else {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        finish();
                                    }
                                } else {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                                    signOutGoogle();
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                                signOutGoogle();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                            signOutGoogle();
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
            signOutGoogle();
        }
    }

    /**
     * The reset and restart run in the completion listener, which fires whether the client task
     * succeeds or fails, so the local sign-in is cleared either way. Because the listener is bound
     * to this activity, the Tasks API drops it if the activity stops before completion.
     */
    private void signOutGoogle() {
        googleSignInClient.b()
                .addOnCompleteListener(LoginActivity_n1.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        prefs.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
                        prefs.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
                        prefs.edit().putBoolean("dontAskForLogin", false).apply();
                        prefs.edit().putString("userIdentify", "0").apply();
                        prefs.edit().putString("userName", "---").apply();
                        prefs.edit().putInt("recipeIndex", 0).apply();
                        prefs.edit().putInt("userAccountType", -1).apply();

                        Intent i = getIntent();
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        // As in the email sign-out, the restarted screen reads userAccountType -1
                        // and shows the login pager.
                        startActivity(i);
                    }
                });
    }

    /**
     * The Facebook SDK logout returns at once, so the seven keys are reset and the screen is
     * restarted synchronously, without waiting on a task.
     */
    private void signOutFacebook() {
        loginManager.logOut();
        prefs.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
        prefs.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
        prefs.edit().putBoolean("dontAskForLogin", false).apply();
        prefs.edit().putString("userIdentify", "0").apply();
        prefs.edit().putString("userName", "---").apply();
        prefs.edit().putInt("recipeIndex", 0).apply();
        prefs.edit().putInt("userAccountType", -1).apply();
        Intent i = getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(i);
    }

    /**
     * Registers a new Google account. On Result 1 it stores the top-level Identify of the
     * response, not an AccountInfo object, together with the Google display name, then runs the
     * same post-login navigation. Any other Result, a parse failure or a network error dismisses
     * the dialog and signs out of Google.
     */
    private void createGoogleAccount(String url, String jsonString, final int accountClass) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Login Successfully.", Toast.LENGTH_SHORT).show();

                                    String identify = response.getString("Identify");

                                    prefs.edit().putString("userAccount", account).apply();
                                    prefs.edit().putString("userPassword", tid).apply();
                                    prefs.edit().putBoolean("dontAskForLogin", true).apply();
                                    prefs.edit().putString("userIdentify", identify).apply();
                                    // The name stored is the one from the sign-in account, because
                                    // the creation response supplies no name.
                                    prefs.edit().putString("userName", displayName).apply();
                                    prefs.edit().putInt("userAccountType", accountClass).apply();

                                    if (shouldGoToGrantPermission) {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        prefs.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
                                        Intent i = new Intent();
                                        i.setClass(LoginActivity_n1.this, PermissionSettingActivity1.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    } else if (goBackToBridgeSetting) {
                                        prefs.edit().putBoolean("GoBackToBridgeSetting", false).apply();
                                        boolean shouldGoToCheckApp = prefs.getBoolean("ShouldGoToCheckApp1", true);
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        if (shouldGoToCheckApp) {
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, MSSetupC2.class);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            // Go to bridge setting activity
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, BridgeSettingActivity_n1.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("apListJson", "null_list");
                                            i.putExtras(mBundle);
                                            startActivity(i);
                                            finish();
                                        }
                                    } else {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        finish();
                                    }
                                } else {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Account creation failed.", Toast.LENGTH_SHORT).show();
                                    signOutGoogle();
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                                signOutGoogle();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                            signOutGoogle();
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
            signOutGoogle();
        }
    }

    /**
     * Builds an identity from a random number in 1000..9999, which always has four digits,
     * followed by the current Unix seconds minus a fixed offset. Example: a random 4821 and a
     * difference of 12345678 give 482112345678. Two calls within the same second differ only if
     * their random parts differ.
     */
    private String generateIdentity() {
        Random rand = new Random();
        int temp = rand.nextInt(9000) + 1000;
        long unixTime = System.currentTimeMillis() / 1000L - 1483228800L;
        return temp + Long.toString(unixTime);
    }

    /**
     * The result comes back in onActivityResult under googleSignInRequestCode. Callers set
     * loginType to 2 first so that it reaches handleSignInResult.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, googleSignInRequestCode);
    }

    /**
     * Asks for three read permissions and registers the callback on the shared LoginManager. The
     * result arrives later, through onActivityResult forwarding to callbackManager, so the
     * callback is in place before it is needed even though it is registered after login starts.
     */
    private void startFacebookLogin() {
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        permissionNeeds.add("user_friends");

        loginManager.logInWithReadPermissions(LoginActivity_n1.this, permissionNeeds);
        loginManager.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                LoginResult loginResult = (LoginResult) o;
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                // The login's access token is used for a Graph me request limited to the id, name
                // and email fields. Its callback parses those fields and starts
                // checkFacebookAccount with class 1.
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    displayName = object.getString("name");
                                    account = object.getString("email");
                                    // The id is read as a long and turned back into text, so a
                                    // non-numeric id, like a missing email, throws JSONException.
                                    // That is only printed, and no dialog is left open because the
                                    // login dialog is shown only after these reads.
                                    tid = String.valueOf(object.getLong("id"));

                                    Log.d("APPLOG-1", "FB Login success: name -> " + displayName + ", account -> " + account);

                                    String url = companyId == 1 ? "https://account-exist-1.example/AccountExist" :
                                            "https://account-exist-2.example/AccountExist";
                                    accountClass = 1;
                                    String jsonContent = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                            "\t\"Class\":" + accountClass + "\n" +
                                            "}";
                                    loginDialog = ProgressDialog.show(LoginActivity_n1.this, "Please Wait...", "Login...", true);
                                    checkFacebookAccount(url, jsonContent, accountClass);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                Bundle params = new Bundle();
                params.putString("fields", "id,name,email");
                graphRequest.setParameters(params);
                graphRequest.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error only log. No dialog has been shown yet on this path, so there
                // is nothing to dismiss.
                Log.d("APPLOG-1", "FB Login: User cancel.");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("APPLOG-1", "FB Login: Error --> " + error.toString());
            }
        });
    }

    /**
     * Mirrors checkGoogleAccount with class 1, except that failures only dismiss the dialog and
     * log. Nothing on this path signs out of Facebook or resets preferences.
     */
    private void checkFacebookAccount(String url, String jsonString, final int accountClass) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());

                            try {
                                int result = response.getInt("Result");

                                if (result == 1 || result == 2) {
                                    // Account exist

                                    String url = companyId == 1 ? "https://account-info-1.example/MyAccountInfo" :
                                            "https://account-info-2.example/MyAccountInfo";
                                    String jsonContent = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                            "\t\"TID\":" + JSONObject.quote(tid) + ",\n" +
                                            "\t\"Class\":" + accountClass + ",\n" +
                                            "\t\"RecipeIndex\":1\n" +
                                            "}";
                                    loginExistingFacebookAccount(url, jsonContent, accountClass);
                                } else {
                                    // Account does not exist

                                    String mIdentity = generateIdentity();
                                    String url = companyId == 1 ? "https://apply-account-1.example/ApplyAccount":
                                            "https://apply-account-2.example/ApplyAccount";
                                    // As in the Google creation body, Class is sent as the string
                                    // "1" while the existence and login bodies send it as a
                                    // number.
                                    String jsonContent = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                            "\t\"TID\":" + JSONObject.quote(tid) + ",\n" +
                                            "\t\"Class\":\"1\",\n" +
                                            "\t\"Name\":" + JSONObject.quote(displayName) + ",\n" +
                                            "\t\"Identify\":\"" + mIdentity + "\"\n" +
                                            "}";
                                    createFacebookAccount(url, jsonContent, accountClass);
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + jsonString);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Same as the Google login step, but with userAccountType 1. A Result other than 1 shows the
     * password toast and leaves the Facebook session and the stored preferences untouched.
     */
    private void loginExistingFacebookAccount(String url, String jsonString, final int accountClass) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Login successfully.", Toast.LENGTH_SHORT).show();

                                    // AccountInfo must hold Identify and Name. If either is
                                    // missing, the catch dismisses the dialog after the success
                                    // toast, and no preference is written.
                                    String identify = response.getJSONObject("AccountInfo").getString("Identify");
                                    String name = response.getJSONObject("AccountInfo").getString("Name");

                                    prefs.edit().putString("userAccount", account).apply();
                                    prefs.edit().putString("userPassword", tid).apply();
                                    prefs.edit().putBoolean("dontAskForLogin", true).apply();
                                    prefs.edit().putString("userIdentify", identify).apply();
                                    prefs.edit().putString("userName", name).apply();
                                    prefs.edit().putInt("userAccountType", accountClass).apply();

                                    if (shouldGoToGrantPermission) {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        prefs.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
                                        Intent i = new Intent();
                                        i.setClass(LoginActivity_n1.this, PermissionSettingActivity1.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    } else if (goBackToBridgeSetting) {
                                        prefs.edit().putBoolean("GoBackToBridgeSetting", false).apply();
                                        boolean shouldGoToCheckApp = prefs.getBoolean("ShouldGoToCheckApp1", true);
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        if (shouldGoToCheckApp) {
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, MSSetupC2.class);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            // Go to bridge setting activity
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, BridgeSettingActivity_n1.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("apListJson", "null_list");
                                            i.putExtras(mBundle);
                                            startActivity(i);
                                            finish();
                                        }
                                    } else {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        finish();
                                    }
                                } else {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Same as createGoogleAccount for class 1, except that no failure signs out or restarts the
     * screen.
     */
    private void createFacebookAccount(String url, String jsonString, final int accountClass) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Login Successfully.", Toast.LENGTH_SHORT).show();

                                    String identify = response.getString("Identify");

                                    prefs.edit().putString("userAccount", account).apply();
                                    prefs.edit().putString("userPassword", tid).apply();
                                    prefs.edit().putBoolean("dontAskForLogin", true).apply();
                                    prefs.edit().putString("userIdentify", identify).apply();
                                    prefs.edit().putString("userName", displayName).apply();
                                    prefs.edit().putInt("userAccountType", accountClass).apply();

                                    if (shouldGoToGrantPermission) {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        prefs.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
                                        Intent i = new Intent();
                                        i.setClass(LoginActivity_n1.this, PermissionSettingActivity1.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    } else if (goBackToBridgeSetting) {
                                        prefs.edit().putBoolean("GoBackToBridgeSetting", false).apply();
                                        boolean shouldGoToCheckApp = prefs.getBoolean("ShouldGoToCheckApp1", true);
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        if (shouldGoToCheckApp) {
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, MSSetupC2.class);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            // Go to bridge setting activity
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, BridgeSettingActivity_n1.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("apListJson", "null_list");
                                            i.putExtras(mBundle);
                                            startActivity(i);
                                            finish();
                                        }
                                    } else {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        finish();
                                    }
                                } else {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Account creation failed.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * First step of email login. Result 1 continues to loginWithEmail with the typed password as
     * TID. Result 2 means the email is known only from a Google or Facebook login and offers to
     * register it. Any other Result reports a missing account. The dialog stays up only on the
     * Result 1 path.
     */
    private void checkEmailAccount(String url, String jsonString, final int accountClass, final String email, final String password) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    // Account exists -> Log in

                                    String url = companyId == 1 ? "https://account-info-1.example/MyAccountInfo" :
                                            "https://account-info-2.example/MyAccountInfo";
                                    // The typed email and password are sent as Account and TID,
                                    // and Class is the 0 passed in from the login button.
                                    String jsonContent = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(email) + ",\n" +
                                            "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                            "\t\"Class\":" + accountClass + ",\n" +
                                            "\t\"RecipeIndex\":1\n" +
                                            "}";
                                    loginWithEmail(url, jsonContent, accountClass, email, password);
                                } else if (result == 2) {
                                    // The positive button only closes the dialog and leaves the
                                    // user on Log In to choose a social button. The negative one
                                    // moves the pager to Sign Up and opens
                                    // SignUpWithEmailActivity, passing the typed email as the
                                    // email extra.
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    // Email only known from a Facebook/Google login
                                    new AlertDialog.Builder(LoginActivity_n1.this)
                                            .setTitle("Password not Confirmed!")
                                            .setMessage("This email has not been registered yet, but it has been logged in with Facebook/Google before. Please login with Facebook/Google account or register this email to link with your Facebook/Google account.")
                                            .setCancelable(false)
                                            .setPositiveButton("Login with Google/Facebook", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setNegativeButton("Register custom account", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Fill in email
                                                    viewPager.setCurrentItem(1);
                                                    startActivity(new Intent(LoginActivity_n1.this, SignUpWithEmailActivity.class).putExtra("email", email));
                                                }
                                            }).show();
                                } else {
                                    // Account does not exist
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Account does not exist.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + jsonString);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Final step of email login. On Result 1 the typed email and password are stored as account
     * and password with type 0, along with identify and name from AccountInfo, and the shared
     * post-login navigation runs. Any other Result reports an incorrect password and changes
     * nothing.
     */
    private void loginWithEmail(String url, String jsonString, final int accountClass, final String email, final String password) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());
                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Login successfully.", Toast.LENGTH_SHORT).show();

                                    String identify = response.getJSONObject("AccountInfo").getString("Identify");
                                    String name = response.getJSONObject("AccountInfo").getString("Name");

                                    prefs.edit().putString("userAccount", email).apply();
                                    prefs.edit().putString("userPassword", password).apply();
                                    prefs.edit().putBoolean("dontAskForLogin", true).apply();
                                    prefs.edit().putString("userIdentify", identify).apply();
                                    prefs.edit().putString("userName", name).apply();
                                    prefs.edit().putInt("userAccountType", accountClass).apply();

                                    if (shouldGoToGrantPermission) {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        prefs.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
                                        Intent i = new Intent();
                                        i.setClass(LoginActivity_n1.this, PermissionSettingActivity1.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    } else if (goBackToBridgeSetting) {
                                        prefs.edit().putBoolean("GoBackToBridgeSetting", false).apply();
                                        boolean shouldGoToCheckApp = prefs.getBoolean("ShouldGoToCheckApp1", true);
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        if (shouldGoToCheckApp) {
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, MSSetupC2.class);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            // Go to bridge setting activity
                                            Intent i = new Intent();
                                            i.setClass(LoginActivity_n1.this, BridgeSettingActivity_n1.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("apListJson", "null_list");
                                            i.putExtras(mBundle);
                                            startActivity(i);
                                            finish();
                                        }
                                    } else {
                                        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();
                                        finish();
                                    }
                                } else {
                                    if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * On Result 1 only userPassword is replaced, so the next old-password check in the SAVE branch
     * compares against the new value, and the screen then closes. Other results, parse failures
     * and network errors leave the stored password unchanged.
     */
    private void changePassword(String url, String jsonString, final String newPassword) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AppLog", "Volley response --> " + response.toString());

                            try {
                                int result = response.getInt("Result");
                                if (result == 1) {
                                    if (passwordDialog != null && passwordDialog.isShowing()) passwordDialog.dismiss();

                                    Toast.makeText(LoginActivity_n1.this, "Modify password successfully.", Toast.LENGTH_SHORT).show();
                                    prefs.edit().putString("userPassword", newPassword).apply();
                                    finish();
                                } else {
                                    if (passwordDialog != null && passwordDialog.isShowing()) passwordDialog.dismiss();
                                    Toast.makeText(LoginActivity_n1.this, "Modify password failed.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (passwordDialog != null && passwordDialog.isShowing()) passwordDialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (passwordDialog != null && passwordDialog.isShowing()) passwordDialog.dismiss();
                            Log.d("AppLog", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {};
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

            Log.d("AppLog", "Volley post --> " + url);

        } catch (JSONException e) {
            if (passwordDialog != null && passwordDialog.isShowing()) passwordDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Builds one sentence with two tappable phrases. Each ClickableSpan is placed by measuring
     * back from the builder's end right after its phrase is appended, so each phrase must match
     * the string used in its length call.
     */
    private void setupTermsText(TextView textView) {
        SpannableStringBuilder builder = new SpannableStringBuilder("By logging in, I agree to the ");

        // Terms & Conditions click event area
        builder.append("Terms and Conditions");
        ClickableSpan termsClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Click event of terms and conditions
                if (companyId == 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.product-site.example/terms-conditions"));
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Terms and Conditions Clicked", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Set click event on terms and conditions text
        builder.setSpan(termsClick, builder.length() - "Terms and Conditions".length(), builder.length(), 0);

        // Create privacy statement text
        builder.append(" and ");
        // The offset 50 is the 30-character prefix plus the 20-character Terms and Conditions.
        // This black span therefore covers exactly the five characters of " and " just appended,
        // from 50 to 55.
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 50, builder.length(), 0);
        builder.append("Privacy Statement");

        // Privacy Statement click event area
        ClickableSpan privacyClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Click event of privacy statement
                if (companyId == 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.product-site.example/privacy-policy"));
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Privacy Statement Clicked", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Set click event on privacy statement text
        builder.setSpan(privacyClick, builder.length() - "Privacy Statement".length(), builder.length(), 0);

        // Apply spannable to textView
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The movement method set just above is what lets the spans receive taps. Passing
        // SPANNABLE keeps the spans on the stored text.
        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Supplies exactly two pages: Log In at position 0 and Sign Up at 1. Each page's view is also
     * its key object, which is why isViewFromObject is an identity check and destroyItem casts the
     * key back to a View.
     */
    class LoginPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tabs built in onCreate carry their own labels and are linked to the pager only
            // through selection listeners.
            return "Item " + (position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View target;
            if (position == 0) {
                // The view is added to the container by hand because it is inflated with
                // attachToRoot false. The activity fields are rebound on every instantiation, so
                // they point at the latest inflated page.
                target = getLayoutInflater().inflate(R.layout.pager_log_in, container, false);
                container.addView(target);

                loginButton = target.findViewById(R.id.pager_login_button_1);
                // Clearing the transformation method makes the button show its text exactly as
                // set, with no theme-applied change such as all caps.
                loginButton.setTransformationMethod(null);
                loginEmail = target.findViewById(R.id.pager_login_til1_edt1);
                loginPassword = target.findViewById(R.id.pager_login_til2_edt1);
                googleLoginLayout = target.findViewById(R.id.relative_layout_pager_login3);
                facebookLoginLayout = target.findViewById(R.id.relative_layout_pager_login4);
                termsText = target.findViewById(R.id.textView_p_login2);
                // The terms sentence is rebuilt each time this page is created, so its spans
                // always read the current companyId.
                setupTermsText(termsText);

                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = loginEmail.getText().toString();
                        String password = loginPassword.getText().toString();

                        // An empty email or password does nothing at all. Otherwise the toast and
                        // the dialog appear and the existence check runs with class 0 and the raw
                        // typed values.
                        if (!email.equals("") && !password.equals("")) {
                            Toast.makeText(LoginActivity_n1.this, "Login... Please wait.", Toast.LENGTH_SHORT).show();
                            loginDialog = ProgressDialog.show(LoginActivity_n1.this, "Please Wait...", "Login...", true);
                            String url = companyId == 1 ? "https://account-exist-1.example/AccountExist" :
                                    "https://account-exist-2.example/AccountExist";
                            String jsonContent = "{\n" +
                                    "\t\"Account\":" + JSONObject.quote(email) + ",\n" +
                                    "\t\"Class\":0\n" +
                                    "}";
                            checkEmailAccount(url, jsonContent, 0, email, password);
                        }
                    }
                });

                googleLoginLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // loginType must be set before sign-in starts, because onActivityResult
                        // reads it to route the result.
                        loginType = 2;
                        startGoogleSignIn();
                    }
                });

                facebookLoginLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginType = 1;
                        startFacebookLogin();
                    }
                });

            } else {
                target = getLayoutInflater().inflate(R.layout.pager_sign_up2, container, false);
                container.addView(target);

                emailSignUpLayout = target.findViewById(R.id.relative_layout_pager_signup_2_1);
                googleSignUpLayout = target.findViewById(R.id.relative_layout_pager_signup_2_2);
                facebookSignUpLayout = target.findViewById(R.id.relative_layout_pager_signup_2_3);

                // Email sign-up opens SignUpWithEmailActivity. The Google and Facebook sign-up
                // buttons run the same flows as on Log In, where the check step creates an account
                // that is not yet known.
                emailSignUpLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(LoginActivity_n1.this, SignUpWithEmailActivity.class);
                        startActivity(i);
                    }
                });

                googleSignUpLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginType = 2;
                        startGoogleSignIn();
                    }
                });

                facebookSignUpLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginType = 1;
                        startFacebookLogin();
                    }
                });

            }
            return target;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key returned by instantiateItem is the page view itself, so removing it undoes
            // the addView there.
            container.removeView((View)object);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_ = true;
        switch (item.getItemId()) {
            // The toolbar's home arrow, enabled in onCreate, closes the screen. Other items get
            // the default handling, and its answer is returned.
            case android.R.id.home:
                finish();
                break;
            default:
                return_ = super.onOptionsItemSelected(item);
        }
        return return_;
    }

}
