/*
 * Runs the app's sign-in screen. It reads the stored login state from shared preferences to show
 * either the account summary with a logout button or the sign-in form, then runs one of three
 * sign-in paths. An email login posts the account to an existence check and, if it is found,
 * fetches the account info. Google and Facebook sign-ins first get the user's profile from the
 * provider, then check whether the account exists and either log in or register a new account with
 * a generated identify. All paths share the account, password and userName fields and chain Volley
 * requests from inside each response callback; on success they write preferences and finish, while
 * logout clears those keys and restarts the activity.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below live only as long as this activity instance. A restart through finish and
 * startActivity creates a fresh instance whose onCreate rereads everything from preferences.
 */
public class LoginActivity extends AppCompatActivity {

    private Button loginButton, skipButton, createAccountButton, logoutButton;
    private SignInButton googleLoginButton;
    private EditText accountInput, passwordInput;
    private TextView titleText, subtitleText, accountText, greetingText;
    private SharedPreferences preferences;
    private GoogleSignInClient googleSignInClient;
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    private LoginButton facebookLoginButton;
    /**
     * Request code passed to startActivityForResult for the Google sign-in intent.
     * onActivityResult only hands a result to handleGoogleSignIn when the returned code equals
     * this value, so the two uses must stay in step.
     */
    private final int googleRequestCode = 9030;
    /**
     * Obtained from VolleyQueueHolder with the application context in onCreate; every request sent
     * by this class is added to this queue.
     */
    RequestQueue requestQueue;
    /**
     * loggedIn is derived once in onCreate from accountType. keepScreenOn mirrors the
     * screenOnDuringCook preference, which defaults to true when the key is missing.
     */
    boolean loggedIn, keepScreenOn;

    //loginType -> 0: none; 1: facebook; 2: google.
    //accountType -> -1: not logged in; 0: email; 1: facebook; 2: google.
    int loginType = 0, accountType = -1;

    /**
     * Credentials of the sign-in in progress, filled by the email form, the Google result or the
     * Facebook Graph reply. The later response callbacks read these fields when they build
     * follow-up bodies and write preferences, so they see the values current when they run, not
     * the values at the time the first request was sent.
     */
    String account = "", password = "", userName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The application id is set and the SDK is initialized before super.onCreate and
        // setContentView, so the SDK is ready when the layout holding the Facebook LoginButton is
        // inflated.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        requestQueue = VolleyQueueHolder.getInstance(getApplicationContext()).getRequestQueue();
        // This CallbackManager receives the Facebook results forwarded by onActivityResult, and
        // startFacebookLogin registers its callback on the same instance, so the two must be the
        // same object.
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        accountInput = (EditText) findViewById(R.id.editText501);
        passwordInput = (EditText) findViewById(R.id.editText502);
        loginButton = (Button) findViewById(R.id.button501);
        skipButton = (Button) findViewById(R.id.button502);
        createAccountButton = (Button) findViewById(R.id.button503);
        logoutButton = (Button) findViewById(R.id.button504);
        googleLoginButton = (SignInButton) findViewById(R.id.buttonGoogleLogin);

        titleText = (TextView) findViewById(R.id.textView501);
        subtitleText = (TextView) findViewById(R.id.textView502);
        accountText = (TextView) findViewById(R.id.textView503);
        greetingText = (TextView) findViewById(R.id.textView504);
        facebookLoginButton = (LoginButton) findViewById(R.id.buttonFBLogin);

        // Missing keys fall back to the not-logged-in sentinel account, the "---" name and account
        // type -1. The -1 is the value that later marks the user as logged out.
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        account = preferences.getString("userAccount", "MeatStickUserDoesNotLogin");
        userName = preferences.getString("userName", "---");
        accountType = preferences.getInt("userAccountType", -1);
        keepScreenOn = preferences.getBoolean("screenOnDuringCook", true);

        //Keep screen on during cooking.
        if (keepScreenOn) {
            // The flag only affects this activity's window. It is reapplied on every onCreate, so
            // a restart picks up a changed preference.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //Google sign-in client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.d)
                .b()
                .build();

        // The client built from these options later supplies both the sign-in intent in
        // startGoogleSignIn and the sign-out task in clearLoginAndRestart.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Any stored type other than -1 counts as logged in. For example, a stored 2 (Google)
        // shows the account and greeting texts with only the logout button visible.
        loggedIn = accountType == -1 ? false : true;

        //Show the account info or the registration page depending on the login status.
        if (loggedIn) {
            // Each branch sets the visibility of every view explicitly, so the form views and the
            // account views are never shown together.
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            accountText.setVisibility(View.VISIBLE);
            accountText.setText("Your account: " + account);
            greetingText.setVisibility(View.VISIBLE);
            greetingText.setText("Hello! " + userName + ".");
            accountInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            createAccountButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            googleLoginButton.setVisibility(View.GONE);
            facebookLoginButton.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            subtitleText.setVisibility(View.VISIBLE);
            accountText.setVisibility(View.GONE);
            greetingText.setVisibility(View.GONE);
            accountInput.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
            createAccountButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            googleLoginButton.setVisibility(View.VISIBLE);
            facebookLoginButton.setVisibility(View.VISIBLE);
        }

        //Login function.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is taken exactly as typed, and an empty account still produces a
                // request. JSONObject.quote escapes the value: an account typed as a"b becomes
                // "a\"b" in the body, so the body still parses in checkAccountExists.
                account = accountInput.getText().toString();
                password = passwordInput.getText().toString();

                String bodyStr = "{\n" +
                        "\t\"Account\":" + JSONObject.quote(account) + "\n" +
                        "}";

                // 0 marks an email login. The value is passed on as a parameter and captured by
                // the request callbacks, which finally store it as userAccountType.
                accountType = 0;

                checkAccountExists("https://account-check.example/AccountExist", bodyStr, accountType);
            }
        });

        //Skip this login page for now and don't prompt again from next time.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the skip is recorded; finish closes this screen without touching any of the
                // login keys.
                preferences.edit().putBoolean("dontAskForLogin", true).apply();

                finish();
            }
        });

        //Create a new account.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This activity stays in the back stack underneath. Its login state is only read
                // in onCreate, so returning here does not refresh the views.
                Intent intent = new Intent(LoginActivity.this, CreateAccActivity.class);
                startActivity(intent);
            }
        });

        //Logout and change login button back.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Sign out from google.
                if (accountType == 2) {

                    // A Google logout has to wait for the sign-out task, so clearLoginAndRestart
                    // clears the keys and restarts only inside that task's completion listener.
                    clearLoginAndRestart();

                } else if(accountType == 1){

                    // A Facebook logout is synchronous, so logOutFacebookAndClear clears the keys
                    // and restarts straight away.
                    logOutFacebookAndClear();

                }else {

                    // An email account has no provider session, so the keys are reset here
                    // directly. The values match those written by clearLoginAndRestart and
                    // logOutFacebookAndClear, and userAccountType -1 is what makes the next
                    // onCreate show the form.
                    preferences.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
                    preferences.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
                    preferences.edit().putBoolean("dontAskForLogin", false).apply();
                    preferences.edit().putString("userIdentify", "0").apply();
                    preferences.edit().putString("userName", "---").apply();
                    preferences.edit().putInt("recipeIndex", 0).apply();
                    preferences.edit().putInt("userAccountType", -1).apply();

                    // Reusing the launching intent with the no-animation flag, finishing, then
                    // starting it again rebuilds the activity. Its onCreate then reads the cleared
                    // preferences and shows the sign-in form without a visible transition.
                    Intent restart = getIntent();
                    restart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    startActivity(restart);
                }
            }
        });

        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result of the sign-in arrives later through onActivityResult, which uses
                // loginType to decide which provider the result belongs to. That is why it is set
                // before the sign-in starts.
                loginType = 2;

                startGoogleSignIn();
            }
        });

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same routing flag as the Google button. With 1, onActivityResult forwards every
                // result to callbackManager.
                loginType = 1;

                startFacebookLogin();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routing depends on the last provider button pressed, not only on the request code.
        // Google results also need googleRequestCode, while with loginType 1 every result goes to
        // the CallbackManager, which picks out the Facebook login result. While loginType is still
        // 0, nothing is handled.
        if (loginType == 2) {

            if (requestCode == googleRequestCode) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignIn(task);
            }

        } else if (loginType == 1) {

            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleGoogleSignIn(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when the sign-in did not succeed. That skips the rest
            // of the method and shows the failure toast instead.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            Log.d("GOOGLE_INFO", "Display Name: " + account.e() + ", Email: " + account.c());

            // The local variable account shadows the field, so the field is written through
            // this.account. These three values become the shared credentials that
            // checkAccountAndApply's callbacks read later.
            userName = account.e();

            this.account = account.c();

            password = account.a();

            String bodyStr = "{\n" +
                    "\t\"Account\":" + JSONObject.quote(this.account) + "\n" +
                    "}";

            // 2 is carried through the request chain and finally stored as userAccountType, so a
            // later logout takes the Google branch.
            accountType = 2;

            checkAccountAndApply("https://account-check.example/AccountExist", bodyStr, accountType);

        } catch (ApiException e) {
            Log.d("DANA-1", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, "Login failed. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    private void startGoogleSignIn() {

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The outcome comes back through onActivityResult under googleRequestCode, and is handled
        // only while loginType is 2.
        startActivityForResult(signInIntent, googleRequestCode);
    }

    private void startFacebookLogin() {

        // Read permissions requested from Facebook. The Graph callback later reads the email
        // field; if it is absent, getString throws a JSONException there and the flow stops.
        List<String> permissionsList= new ArrayList<>();
        permissionsList.add("public_profile");
        permissionsList.add("email");
        permissionsList.add("user_friends");

        // The callback is registered after the login call. This still works because the result
        // reaches it only later, when onActivityResult passes the data to callbackManager.
        loginManager.logInWithReadPermissions(this, permissionsList);
        loginManager.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {

                // The callback is a raw FacebookCallback, so the success value arrives as Object
                // and is cast to LoginResult here.
                handleLoginResult((LoginResult) o);
            }

            @Override
            public void onCancel() {

                // Cancel and error only log. loginType stays 1 and no field or preference changes.
                Log.d("DANA-1", "FB Login: User cancel.");

            }

            @Override
            public void onError(FacebookException e) {

                Log.d("DANA-1", "FB Login: Error --> " + e.toString());
            }

            // Asks the Graph API for the current user with the access token from the login,
            // limited to the fields set below. The reply arrives asynchronously in onCompleted.
            public void handleLoginResult (LoginResult loginResult){


                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {

                                try {
                                    userName =  object.getString("name");
                                    account = object.getString("email");
                                    // The numeric Facebook id is used as the password: for
                                    // example, id 123456 becomes the string "123456", which is
                                    // later sent as TID and stored as userPassword.
                                    password = String.valueOf(object.getLong("id"));

                                    Log.d("DANA-1", "FB Login success: name -> " + userName + ", account -> " + account);

                                    String bodyStr = "{\n" +
                                            "\t\"Account\":" + JSONObject.quote(account) + "\n" +
                                            "}";

                                    // 1 is carried through checkFacebookAccount and finally stored
                                    // as userAccountType, so a later logout takes the Facebook
                                    // branch.
                                    accountType = 1;

                                    checkFacebookAccount("https://account-check.example/AccountExist", bodyStr, accountType);

                                } catch (JSONException e) {
                                    // A missing name, email or id ends the flow here with only a
                                    // stack trace; no account request is sent.
                                    e.printStackTrace();
                                }
                            }
                        });
                // Request Graph API
                Bundle parameters = new Bundle();
                // Limits the reply to id, name and email, which are the three fields onCompleted
                // reads.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }
        });
    }

    private void clearLoginAndRestart(){

        // The listener is registered with this activity and runs when the sign-out task completes.
        // The failure paths of the Google flow call this method as well, so a failed Google login
        // signs out of Google and returns to the form.
        googleSignInClient.b().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                // Same reset as the email logout branch. recipeIndex is reset to 0 here, although
                // no login path in this class writes it.
                preferences.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
                preferences.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
                preferences.edit().putBoolean("dontAskForLogin", false).apply();
                preferences.edit().putString("userIdentify", "0").apply();
                preferences.edit().putString("userName", "---").apply();
                preferences.edit().putInt("recipeIndex", 0).apply();
                preferences.edit().putInt("userAccountType", -1).apply();

                Intent restart = getIntent();
                restart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(restart);
            }
        });
    }

    private void logOutFacebookAndClear(){

        // logOut is immediate, so the keys are cleared and the activity restarted without waiting
        // for any task.
        loginManager.logOut();

        preferences.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
        preferences.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
        preferences.edit().putBoolean("dontAskForLogin", false).apply();
        preferences.edit().putString("userIdentify", "0").apply();
        preferences.edit().putString("userName", "---").apply();
        preferences.edit().putInt("recipeIndex", 0).apply();
        preferences.edit().putInt("userAccountType", -1).apply();

        Intent restart = getIntent();
        restart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(restart);
    }

    /**
     * First step of the email path. Volley's JsonObjectRequest sends a POST because a body is
     * given. On Result 1 it builds the login body with the typed password as TID and RecipeIndex 1
     * and hands it to loginExistingAccount; any other Result shows a toast. Network errors and
     * JSON failures are only logged, so the form stays as it is.
     */
    private void checkAccountExists(String urlString, String bodyStr, final int accountType){

        try {

            // The body string is parsed back into a JSONObject. A malformed string throws here and
            // is caught below, so nothing is sent.
            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        // getInt throws a JSONException when Result is missing or not numeric,
                        // which lands in the catch block with only a stack trace.
                        if(response.getInt("Result") == 1){

                            // Built from the field values at response time, so the account and
                            // password are those current when the existence check answers.
                            String bodyStr = "{\n" +
                                    "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                    "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                    "\t\"RecipeIndex\":1\n" +
                                    "}";

                            loginExistingAccount("https://account-info.example/MyAccountInfo", bodyStr, accountType);
                            return;

                        }else {
                            Toast.makeText(LoginActivity.this, "Account does not exist.", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                }
            });

            // Caching is off, and DefaultRetryPolicy(20000 ms, 0 retries, multiplier 1.0) allows a
            // single attempt with a 20-second timeout. With zero retries the multiplier has no
            // effect, and a timeout arrives in onErrorResponse.
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + bodyStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the account info for the email path. On Result 1 it stores the account, the
     * password, the Identify and Name found in AccountInfo, dontAskForLogin true and the given
     * accountType, then finishes. Any other Result only shows a toast and leaves the form open.
     */
    private void loginExistingAccount(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            Toast.makeText(LoginActivity.this, "Login successful.", Toast.LENGTH_SHORT).show();

                            String userIdentify = response.getJSONObject("AccountInfo").getString("Identify");
                            // This local userName shadows the field, so the stored name is the
                            // server's Name rather than anything typed.
                            String userName = response.getJSONObject("AccountInfo").getString("Name");
                            preferences.edit().putString("userAccount", account).apply();
                            preferences.edit().putString("userPassword", password).apply();
                            preferences.edit().putBoolean("dontAskForLogin", true).apply();
                            preferences.edit().putString("userIdentify", userIdentify).apply();
                            preferences.edit().putString("userName", userName).apply();
                            preferences.edit().putInt("userAccountType", accountType).apply();

                            finish();

                        }else {
                            Toast.makeText(LoginActivity.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + urlString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Existence check for the Google path. Result 1 leads to loginWithPassword; any other Result
     * registers a new account through applyForAccount. Every failure here and further down the
     * chain calls clearLoginAndRestart, which signs out of Google and resets the stored keys.
     */
    private void checkAccountAndApply(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            String bodyStr = "{\n" +
                                    "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                    "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                    "\t\"RecipeIndex\":1\n" +
                                    "}";

                            loginWithPassword("https://account-info.example/MyAccountInfo", bodyStr, accountType);
                            return;

                        }else {
                            // Identify is inserted without JSONObject.quote. generateIdentify
                            // returns only digits and at most a minus sign, which need no escaping
                            // inside the literal quotes. Name and the other values are quoted, so
                            // provider names containing quotes still parse.
                            String identify = generateIdentify();
                            String bodyStr = "{\n" +
                                    "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                    "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                    "\t\"Class\":\"0\",\n" +
                                    "\t\"Name\":" + JSONObject.quote(userName) + ",\n" +
                                    "\t\"Identify\":\"" + identify + "\"\n" +
                                    "}";

                            applyForAccount("https://account-apply.example/ApplyAccount", bodyStr, accountType);
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed response also signs out and resets, rather than leaving a
                        // half-finished Google session.
                        clearLoginAndRestart();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                    // Network failures and the 20-second timeout take the same reset path.
                    clearLoginAndRestart();
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + bodyStr);

        } catch (JSONException e) {
            e.printStackTrace();
            clearLoginAndRestart();
        }
    }

    /**
     * Fetches the account info for an existing Google account and stores it in the same way as
     * loginExistingAccount. It differs in that a non-1 Result, a JSON error or a network error
     * also calls clearLoginAndRestart.
     */
    private void loginWithPassword(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            Toast.makeText(LoginActivity.this, "Login successful.", Toast.LENGTH_SHORT).show();

                            String userIdentify = response.getJSONObject("AccountInfo").getString("Identify");
                            // This local userName shadows the field, so the server's Name
                            // overwrites the Google display name in the stored preferences.
                            String userName = response.getJSONObject("AccountInfo").getString("Name");
                            preferences.edit().putString("userAccount", account).apply();
                            preferences.edit().putString("userPassword", password).apply();
                            preferences.edit().putBoolean("dontAskForLogin", true).apply();
                            preferences.edit().putString("userIdentify", userIdentify).apply();
                            preferences.edit().putString("userName", userName).apply();
                            preferences.edit().putInt("userAccountType", accountType).apply();

                            finish();

                        }else {
                            Toast.makeText(LoginActivity.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                            // Besides the toast, the user is signed out of Google and returned to
                            // the form.
                            clearLoginAndRestart();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        clearLoginAndRestart();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                    clearLoginAndRestart();
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + urlString);

        } catch (JSONException e) {
            e.printStackTrace();
            clearLoginAndRestart();
        }
    }

    /**
     * Registers a new Google account. Identify is read from the top level of the response, not
     * from AccountInfo. The stored name is the userName field, which still holds the Google
     * display name because this response provides no name that is read.
     */
    private void applyForAccount(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            String userIdentify = response.getString("Identify");
                            preferences.edit().putString("userAccount", account).apply();
                            preferences.edit().putString("userPassword", password).apply();
                            preferences.edit().putBoolean("dontAskForLogin", true).apply();
                            preferences.edit().putString("userIdentify", userIdentify).apply();
                            preferences.edit().putString("userName", userName).apply();
                            preferences.edit().putInt("userAccountType", accountType).apply();

                            finish();

                        }else {
                            Toast.makeText(LoginActivity.this, "Account creation failed.", Toast.LENGTH_SHORT).show();
                            // A refused registration signs out of Google and resets, like the
                            // other Google failures.
                            clearLoginAndRestart();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        clearLoginAndRestart();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                    clearLoginAndRestart();
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + urlString);

        } catch (JSONException e) {
            e.printStackTrace();
            clearLoginAndRestart();
        }
    }

    /**
     * Facebook version of checkAccountAndApply, with the same request bodies and branching.
     * Failures here only log, and no logout or reset is called, so preferences and the Facebook
     * session stay as they were.
     */
    private void checkFacebookAccount(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            String bodyStr = "{\n" +
                                    "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                    "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                    "\t\"RecipeIndex\":1\n" +
                                    "}";

                            // The Facebook id string stored in password is sent as TID.
                            loginFacebookAccount("https://account-info.example/MyAccountInfo", bodyStr, accountType);
                            return;

                        }else {
                            String identify = generateIdentify();
                            String bodyStr = "{\n" +
                                    "\t\"Account\":" + JSONObject.quote(account) + ",\n" +
                                    "\t\"TID\":" + JSONObject.quote(password) + ",\n" +
                                    "\t\"Class\":\"0\",\n" +
                                    "\t\"Name\":" + JSONObject.quote(userName) + ",\n" +
                                    "\t\"Identify\":\"" + identify + "\"\n" +
                                    "}";

                            // Registration uses the Graph name as Name and a fresh generated
                            // identify.
                            applyFacebookAccount("https://account-apply.example/ApplyAccount", bodyStr, accountType);
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + bodyStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the account info for an existing Facebook account and stores it like
     * loginExistingAccount. A non-1 Result shows a toast, and errors are only logged.
     */
    private void loginFacebookAccount(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            Toast.makeText(LoginActivity.this, "Login successful.", Toast.LENGTH_SHORT).show();

                            String userIdentify = response.getJSONObject("AccountInfo").getString("Identify");
                            // This local userName shadows the field, so the server's Name is
                            // stored instead of the Facebook name.
                            String userName = response.getJSONObject("AccountInfo").getString("Name");
                            preferences.edit().putString("userAccount", account).apply();
                            preferences.edit().putString("userPassword", password).apply();
                            preferences.edit().putBoolean("dontAskForLogin", true).apply();
                            preferences.edit().putString("userIdentify", userIdentify).apply();
                            preferences.edit().putString("userName", userName).apply();
                            preferences.edit().putInt("userAccountType", accountType).apply();

                            finish();

                        }else {
                            Toast.makeText(LoginActivity.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + urlString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a new Facebook account. Identify is read from the top level of the response, and
     * the stored name is the Facebook name held in the userName field. A refusal only shows a
     * toast.
     */
    private void applyFacebookAccount(String urlString, String bodyStr, final int accountType){

        try {

            JSONObject httpPostBody = new JSONObject(bodyStr);
            JsonObjectRequest request = new JsonObjectRequest(urlString, httpPostBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("Dana","Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1){

                            String userIdentify = response.getString("Identify");
                            preferences.edit().putString("userAccount", account).apply();
                            preferences.edit().putString("userPassword", password).apply();
                            preferences.edit().putBoolean("dontAskForLogin", true).apply();
                            preferences.edit().putString("userIdentify", userIdentify).apply();
                            preferences.edit().putString("userName", userName).apply();
                            preferences.edit().putInt("userAccountType", accountType).apply();

                            // finish runs only after the preferences have been applied, so the
                            // screen that launched this one can read the new login state.
                            finish();

                        }else {
                            Toast.makeText(LoginActivity.this, "Account creation failed.", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Dana", "There is a volley error --> " + error.toString());
                }
            });

            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
            requestQueue.add(request);
            Log.d("Dana", "Volley post --> " + urlString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The expression is evaluated left to right: nextInt(9000) + 1000 is integer addition giving
     * 1000 to 9999, and only then is the result concatenated with the seconds difference as a
     * string. For example, drawing 234 with a difference of 200000000 gives "1234200000000".
     * Reordering the terms or adding parentheses around the last two would turn part of it into a
     * numeric sum.
     */
    private String generateIdentify() {

        return new Random().nextInt(9000) + 1000 + Long.toString(System.currentTimeMillis() / 1000 - 1483228800);
    }
}
