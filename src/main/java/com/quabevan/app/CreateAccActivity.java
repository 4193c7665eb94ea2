/*
 * Runs the sign-up screen. A tap on create checks the four fields locally, then asks the server
 * whether the email is taken. Only on a Result of 0 does it send a second request that applies for
 * the account. The two requests are chained through Volley callbacks, and both callbacks read the
 * email, password and name that the click handler last stored in fields. A success saves the login
 * details into the shared "sharedVariables" preferences and returns to FirstActivity.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccActivity extends AppCompatActivity {

    TextView headerText;
    EditText emailField, passwordField, confirmPasswordField, nameField;
    Button createButton, cancelButton;
    /**
     * Filled on each create tap and read later by the asynchronous response handlers, so they hold
     * the values of the most recent tap.
     */
    String email, password, confirmPassword, name;
    int companyId;

    private SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_acc);

        headerText = (TextView) findViewById(R.id.textView510);
        emailField = (EditText) findViewById(R.id.editText510);
        passwordField = (EditText) findViewById(R.id.editText511);
        confirmPasswordField = (EditText) findViewById(R.id.editText512);
        nameField = (EditText) findViewById(R.id.editText513);

        createButton = (Button) findViewById(R.id.button510);
        cancelButton = (Button) findViewById(R.id.button511);

        sharedPrefs = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // Only the exact value 1, which is also the default when nothing is saved, selects the
        // first host of each pair; every other value selects the second.
        companyId = sharedPrefs.getInt("CompanyIden", 1); //Selects which set of server endpoints to use

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                name = nameField.getText().toString();

                // Checks run in order and only the first failure is reported. For example, an
                // empty email with mismatched passwords shows only the email prompt. The email
                // test only requires an "@" somewhere in the text.
                if (email.equals("")){
                    Toast.makeText(CreateAccActivity.this, "Please input your email.", Toast.LENGTH_SHORT).show();
                } else if (password.equals("")){
                    Toast.makeText(CreateAccActivity.this, "Please input your password.", Toast.LENGTH_SHORT).show();
                } else if (confirmPassword.equals("")){
                    Toast.makeText(CreateAccActivity.this, "Please input your password again into the confirm password space.", Toast.LENGTH_SHORT).show();
                } else if (name.equals("")){
                    Toast.makeText(CreateAccActivity.this, "Please input your name.", Toast.LENGTH_SHORT).show();
                } else if (!email.contains("@")){
                    Toast.makeText(CreateAccActivity.this, "Invalid email.", Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirmPassword)){
                    Toast.makeText(CreateAccActivity.this, "Your password is not confirmed. Please input the same password in both spaces.", Toast.LENGTH_SHORT).show();
                } else {
                    String url = "https://api-one.example/AccountExist";
                    if (companyId != 1) {
                        url = "https://api-two.example/AccountExist";
                    }
                    String jsonPostBody = "{\n"
                            + "\t\"Account\":" + JSONObject.quote(email) + "\n"
                            + "}";

                    checkAccountExists(url, jsonPostBody);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a numeric id from a random four-digit prefix followed by the current time in seconds
     * minus a fixed offset. nextInt(9000) gives 0..8999, and adding 1000 gives 1000..9999. A
     * prefix 4821 and a time difference of 12345 give "482112345", and the length grows with the
     * time part.
     */
    private String generateIdentifier(){
        Random rand = new Random();
        int tid = rand.nextInt(9000)+1000;
        String thisIdentifier = Integer.toString(tid) + Long.toString(System.currentTimeMillis()/1000 - 1483228800);
        return thisIdentifier;
    }

    /**
     * Posts the existence query; Volley sends a POST because the request body is not null. A new
     * request queue is created on every call. The response arrives on the main thread, where it
     * either chains to applyAccount or shows a toast.
     */
    private void checkAccountExists(String urlString, String jsonPostRequestBody){
        try{
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            // Parsing the hand-built string can throw JSONException, which is caught below and
            // ends the call without sending anything.
            JSONObject jsonObject = new JSONObject(jsonPostRequestBody);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString,
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response){
                    Log.d("DevLog", "Volley response --> " + response.toString());
                    try {
                        // getInt throws JSONException when "Result" is missing; the exception is
                        // caught below and nothing is shown to the user.
                        int resultVal = response.getInt("Result");

                        // Only 0 leads on to the application request; any other integer is
                        // reported as an existing account.
                        if (resultVal == 0) { //Account doesn't exist, so create it.
                            String newIdentifier = generateIdentifier();

                            String url = "https://api-three.example/ApplyAccount";
                            if (companyId != 1) {
                                url = "https://api-four.example/ApplyAccount";
                            }
                            // Identify is quoted by hand rather than with JSONObject.quote because
                            // generateIdentifier returns only the output of Integer.toString and
                            // Long.toString, which needs no JSON escaping.
                            String jsonPostBody = "{\n"
                                    + "\t\"Account\":" + JSONObject.quote(email) + ",\n"
                                    + "\t\"TID\":" + JSONObject.quote(password) + ",\n"
                                    + "\t\"Class\":\"0\",\n"
                                    + "\t\"Name\":" + JSONObject.quote(name) + ",\n"
                                    + "\t\"Identify\":\"" + newIdentifier + "\"\n"
                                    + "}";

                            applyAccount(url, jsonPostBody);
                        } else {
                            Toast.makeText(CreateAccActivity.this, "Account already exists.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error){
                            // Network failures and timeouts are only logged; no message reaches
                            // the user.
                            Log.d("DevLog", "There is a volley error --> " + error.toString());
                        }
                    }) {
            };
            // Disables the response cache so each tap reaches the server.
            jsonObjectRequest.setShouldCache(false);
            // Sets a 20-second timeout, zero retries and a backoff multiplier of 1, so a request
            // that times out is not sent a second time.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsonObjectRequest);
            Log.d("DevLog", "Volley post --> " + jsonPostRequestBody);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the account application built in checkAccountExists. When the server answers Result 1,
     * it stores the session and leaves the sign-up flow.
     */
    private void applyAccount(String urlString, String jsonPostRequestBody){
        try{
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            JSONObject jsonObject = new JSONObject(jsonPostRequestBody);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString,
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response){
                    Log.d("DevLog", "Volley response --> " + response.toString());
                    try {
                        int resultVal = response.getInt("Result");

                        // Any other integer Result shows the failure toast and keeps the user on
                        // this screen.
                        if (resultVal == 1) { //Right apply
                            Toast.makeText(CreateAccActivity.this, "Account has been successfully created.", Toast.LENGTH_SHORT).show();

                            String accountID = response.getString("Identify");

                            // Each value gets its own editor and apply(), which updates the
                            // in-memory preferences at once and writes to disk in the background.
                            sharedPrefs.edit().putString("userAccount", email).apply();
                            sharedPrefs.edit().putString("userPassword", password).apply();
                            sharedPrefs.edit().putBoolean("dontAskForLogin", true).apply();
                            sharedPrefs.edit().putString("userIdentify", accountID).apply();
                            sharedPrefs.edit().putString("userName", name).apply();

                            Intent myIntent = new Intent(CreateAccActivity.this, FirstActivity.class);
                            // With CLEAR_TOP, if FirstActivity is already in the task, the
                            // activities above it, this one included, are closed.
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);

                        } else {
                            Toast.makeText(CreateAccActivity.this, "Account creation failed.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error){
                            Log.d("DevLog", "There is a volley error --> " + error.toString());
                        }
                    }) {
            };
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsonObjectRequest);
            Log.d("DevLog", "Volley post --> " + urlString);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
