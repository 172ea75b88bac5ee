/*
 * Signs the user in with email and password, Facebook or Google, and recovers lost passwords. Each
 * path starts a background task (AuthenticationTask, ForgotPasswordTask or ProfileTask) and shows
 * the loading dialog. Results come back as broadcasts, caught by a receiver that exists only
 * between onResume and onPause and routed to handleBroadcast, which shows an error or moves on.
 * pendingRequest, set in onClick, decides how onActivityResult reads a returned result. When
 * launched with getProfile set, a successful login also fetches the profile, and the activity
 * finishes only after ACTION_GET_PROFILE arrives, returning reload=true to the caller.
 */
package com.soltelio.artplacemuseum.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.museum.task.AuthenticationTask;
import app.museum.task.ForgotPasswordTask;
import app.museum.task.ProfileTask;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.LoadingDialog;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.Arrays;

public class Act_login extends AppCompatActivity implements View.OnClickListener, FacebookCallback<LoginResult>{

    /**
     * Assigned to the newest instance in onCreate so other code can reach the running login
     * screen; cleared when that instance is destroyed.
     */
    public static Activity currentActivity;

    private Toolbar toolbar;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button facebookButton;
    private Button googleButton;
    private TextView registerText;
    private TextView lostPasswordText;
    private BroadcastReceiver actionReceiver;
    /**
     * Only googleRequestCode is passed to startActivityForResult; all three codes are stored in
     * pendingRequest to mark which login path the user chose last.
     */
    private static int emailRequestCode = 758;
    private static int facebookRequestCode = 759;
    private static int googleRequestCode = 760;
    private LoadingDialog loadingDialog;
    /**
     * Holds the last path chosen in onClick; onActivityResult checks this value, not the incoming
     * requestCode, to pick between the Facebook callback manager and Google sign-in parsing.
     */
    private int pendingRequest;
    private GoogleSignInOptions googleSignInOptions;
    private GoogleSignInClient googleSignInClient;
    private CallbackManager callbackManager;
    /**
     * Taken from the getProfile extra; while false, a successful login just closes the activity.
     */
    private boolean fetchProfile = false;
    private MixpanelAPI analyticsSession;



    //this method shows a dialog asking for the user email
    public void showLostPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(R.layout.dialog_lost_password, null);
        // The same manager both hides the keyboard in the button handlers and shows it in the
        // delayed runnable, so it is final for the inner classes.
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Act_login.this);
        alertDialogBuilderUserInput.setView(dialogView);
        final EditText lostPasswordEdit = (EditText) dialogView.findViewById(R.id.dialog_lost_password_edt);
        alertDialogBuilderUserInput
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogBox, int id) {
                        // The email is read when Confirm is tapped and passed as typed, even
                        // empty, with no format check; the outcome returns as an
                        // ACTION_FORGOT_PASSWORD broadcast.
                        String email = lostPasswordEdit.getText().toString();
                        new ForgotPasswordTask(getApplicationContext(), getApplication(), email).execute();
                        // The loading dialog stays up until handleBroadcast gets the
                        // forgot-password result or an error and dismisses it.
                        loadingDialog.show();
                        dialogBox.dismiss();
                        imm.hideSoftInputFromWindow(lostPasswordEdit.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox, int id) {
                                dialogBox.dismiss();
                                imm.hideSoftInputFromWindow(lostPasswordEdit.getWindowToken(), 0);
                            }
                        });
        // Showing the keyboard is posted 200 ms ahead, so it runs after the dialog below has been
        // built and its edit field attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(lostPasswordEdit, 0);
                lostPasswordEdit.requestFocus();
            }
        }, 200);
        alertDialogBuilderUserInput.show();
    }

    //this method shows a dialog that informs the user that password has been recovered
    public void showPasswordRecoveredDialog(){
        // A one-button notice whose only action is to dismiss itself; called from handleBroadcast
        // after a successful recovery request.
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Act_login.this);
        alertDialogBuilderUserInput
                .setMessage(R.string.password_recovered)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogBox, int id) {
                        dialogBox.dismiss();
                    }
                });
        alertDialogBuilderUserInput.show();

    }

    @Override
    public void onError(FacebookException error) {
        // Called through callbackManager when Facebook login fails; the loading dialog opened in
        // loginWithFacebook has to be closed here, or it would stay on screen.
        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        loadingDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook results go to callbackManager, which in turn calls onSuccess, onCancel or
        // onError on this activity, as registered in onCreate.
        if (pendingRequest == facebookRequestCode){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (pendingRequest == googleRequestCode){
            // getResult throws ApiException when Google sign-in failed or was cancelled; the catch
            // below logs the status code and shows the Google error.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String token = account.getIdToken();
                // A null ID token shows the error and starts nothing; a token goes to the
                // four-argument AuthenticationTask with true, the same form handleBroadcast uses
                // for ACTION_GETGOOGLETOKEN.
                if (token != null){
                    loadingDialog.show();
                    new AuthenticationTask(getApplicationContext(), getApplication(), token, true).execute();
                }else{
                    Toast.makeText(this, R.string.error_google, Toast.LENGTH_LONG).show();
                }
            } catch (ApiException e) {
                // The error string is used as the log tag and the numeric status code as the
                // message.
                Log.e(getString(R.string.error_google), String.valueOf(e.getStatusCode()));
                Toast.makeText(this, R.string.error_google, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancel() {
        // Shows the accept_facebook message and closes the loading dialog that loginWithFacebook
        // opened.
        Toast.makeText(this, R.string.accept_facebook, Toast.LENGTH_LONG).show();
        loadingDialog.dismiss();
    }

    @Override
    public void onClick(View view) {

        //checks if facebook button was clicked
        if (view.getId() == facebookButton.getId()){
            pendingRequest = facebookRequestCode;
            loginWithFacebook();
        }

        //checks if login button was clicked
        if (view.getId() == loginButton.getId()){
            pendingRequest = emailRequestCode;
            loginWithEmail();
        }

        //checks if google + button was clicked
        if (view.getId() == googleButton.getId()){
            pendingRequest = googleRequestCode;
            loginWithGoogle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        //gets the extras to check if the profile has to be fetched after login
        if (getIntent().getExtras() != null){
            // Read only when extras exist; a missing key gives false.
            fetchProfile = getIntent().getBooleanExtra("getProfile", false);
        }
        // A sign-in screen in front can outlive this instance; the path chosen before comes back.
        if (savedInstanceState != null) pendingRequest = savedInstanceState.getInt("pendingRequest");
        toolbar = findViewById(R.id.login_toolbar);
        emailField = findViewById(R.id.login_edt_email);
        passwordField = findViewById(R.id.login_edt_password);
        loginButton = findViewById(R.id.login_btn_login);
        facebookButton = findViewById(R.id.login_btn_facebook);
        googleButton = findViewById(R.id.login_btn_g_plus);
        registerText = findViewById(R.id.login_txt_register);
        lostPasswordText = findViewById(R.id.login_txt_lost_password);

        // LinkMovementMethod is needed for the ClickableSpans set below to receive taps in these
        // TextViews.
        registerText.setMovementMethod(LinkMovementMethod.getInstance());
        lostPasswordText.setMovementMethod(LinkMovementMethod.getInstance());

        //set on click listeners
        loginButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);

        //sets the text on clickable span (clicking in register goes to the register activity)
        SpannableStringBuilder registerSSBuilder = new SpannableStringBuilder(registerText.getText());

        ClickableSpan registerSpan = new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Act_register.class);
                startActivity(intent);
            }
        };

        // The span runs from 0 to the full text length, so a tap anywhere on the text opens
        // Act_register.
        registerSSBuilder.setSpan(registerSpan, 0, registerText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        registerText.setText(registerSSBuilder);

        //sets the text on clickable span (clicking in Lost password calls showLostPasswordDialog())
        SpannableStringBuilder lostPasswordSSBuilder = new SpannableStringBuilder(lostPasswordText.getText());
        ClickableSpan lostPasswordSpan = new ClickableSpan() {
            public void onClick(View view) {
                showLostPasswordDialog();
            }
        };
        // Covers the whole lost-password text, so any tap on it opens the recovery dialog.
        lostPasswordSSBuilder.setSpan(lostPasswordSpan, 0, lostPasswordText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lostPasswordText.setText(lostPasswordSSBuilder);

        //sets the application's toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loadingDialog = new LoadingDialog(this);

        currentActivity = this;

        //facebook login info
        callbackManager = CallbackManager.Factory.create();
        // Registering this activity means onSuccess, onCancel and onError run once
        // onActivityResult forwards a Facebook result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        //google + login info

        googleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        // The client requests the profile scope, an ID token and the email; its sign-in intent is
        // launched in loginWithGoogle, and the token read in onActivityResult depends on the
        // ID-token request.
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        // Labelled with the login string; kept in a field so onDestroy can reach it.
        analyticsSession = AppUtils.initMixpanel(this, getString(R.string.login));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pendingRequest", pendingRequest);
    }

    @Override
    public void onDestroy() {
        // Checked for null because the value comes from AppUtils.initMixpanel.
        if (analyticsSession !=null){
            analyticsSession.flush();
        }
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //checks if home button was clicked
        if (item.getItemId() == android.R.id.home) {
            //closes the activity and removes the soft keyboard
            InputMethodManager inputMethod = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the password field's window token before finishing,
            // so it does not stay open over the previous screen.
            inputMethod.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            finish();
        }
        // Returns true for every item, so no selection reaches the superclass handler.
        return true;
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; broadcasts sent while the activity is paused do
        // not reach handleBroadcast.
        unregisterReceiver(actionReceiver);
        super.onPause();
    }

    @Override
    protected void onResume(){

        //sets all actions that needs to be handled by broadcast receiver and sends them to method handleBroadcast
        IntentFilter filter = new IntentFilter();
        // These four actions cover every task result this screen reacts to; handleBroadcast
        // branches on the same strings.
        filter.addAction("com.soltelio.artplacemuseum.ACTION_GETGOOGLETOKEN");
        filter.addAction("com.soltelio.artplacemuseum.ACTION_LOGIN");
        filter.addAction("com.soltelio.artplacemuseum.ACTION_FORGOT_PASSWORD");
        filter.addAction("com.soltelio.artplacemuseum.ACTION_GET_PROFILE");
        // A new receiver is made on every resume and replaces the field, so onPause always
        // unregisters the one registered last.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //calls the handleBroadcast with intent
                handleBroadcast(intent);
            }
        };

        try{
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; an
            // IllegalArgumentException from registration is ignored.
            ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
            //do nothing
        }

        // Logged on every resume, not only the first time the screen opens.
        AppUtils.logScreenView(this, getString(R.string.analytics_act_login));
        super.onResume();
    }

    //this method creates a new AuthenticationTask to login with email and shows the loading dialog
    public void loginWithEmail(){
        // Email and password go to AuthenticationTask exactly as typed, with no empty or format
        // check; the result returns as ACTION_LOGIN.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        new AuthenticationTask(getApplicationContext(), getApplication(), email, password).execute();
        loadingDialog.show();
    }

    //this method logs into facebook
    public void loginWithFacebook(){
        // Asks for public_profile and email; the loading dialog opened next is closed by onCancel,
        // onError, onSuccess without a token, or handleBroadcast.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        loadingDialog.show();

    }

    //this method logs into google+
    public void loginWithGoogle(){
        // Started with googleRequestCode; onActivityResult handles the result only if
        // pendingRequest still equals googleRequestCode.
        startActivityForResult(googleSignInClient.getSignInIntent(), googleRequestCode);
    }

    //this method gets the facebook token
    @Override
    public void onSuccess(LoginResult loginResult) {
        // A null token shows the Facebook error and closes the loading dialog; otherwise the
        // three-argument AuthenticationTask runs and the dialog stays up until its broadcast
        // arrives.
        String token = loginResult.getAccessToken().getToken();
        //if user has token, creates a new AuthenticationTask
        if (token != null){
            new AuthenticationTask(getApplicationContext(), getApplication(), token).execute();
        }else{
            Toast.makeText(this, R.string.error_facebook, Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        }
    }

    //this method handles broadcast requests
    public void handleBroadcast(Intent intent){
        // Task broadcasts carry result and error extras; an intent with no extras at all is
        // handled as an unknown failure at the end.
        Bundle extras = intent.getExtras();

        //if there are extra keys, calls the showErrorDialog to construct error dialog
        if (extras != null){
            // A null return from DialogHelper.showErrorDialog is the success case and leads to the
            // action checks; a dialog means the task reported an error.
            Dialog errorDialog = DialogHelper.showErrorDialog(this, extras.getInt("result"), extras.getString("error"));
            if (errorDialog == null){
                // Each action is tested by its own if; an intent has one action, so at most one
                // branch runs.
                String action = intent.getAction();

                //checks if the action was to login
                if (action.equals("com.soltelio.artplacemuseum.ACTION_LOGIN")){
                    loadingDialog.dismiss();
                    //removes soft keyboard and closes activity
                    InputMethodManager inputMethod = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputMethod.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    // With fetchProfile set the activity stays open, and ProfileTask's result
                    // comes back as ACTION_GET_PROFILE; the loading dialog has already been
                    // dismissed.
                    if (fetchProfile){
                        new ProfileTask(this, getApplication()).execute();
                    }else{
                        finish();
                    }
                }

                //checks if a google token was received
                if (action.equals("com.soltelio.artplacemuseum.ACTION_GETGOOGLETOKEN")){
                    // The token from the broadcast goes to the Google form of AuthenticationTask;
                    // the loading dialog is left as it is, and its result arrives later as
                    // ACTION_LOGIN.
                    String token = intent.getStringExtra("token");
                    //creates authentication task
                    new AuthenticationTask(getApplicationContext(), getApplication(), token, true).execute();
                }

                //checks if the action was to recover the password
                if (action.equals("com.soltelio.artplacemuseum.ACTION_FORGOT_PASSWORD")){
                    // The success notice is shown first, then the loading dialog opened in
                    // showLostPasswordDialog is closed.
                    showPasswordRecoveredDialog();
                    loadingDialog.dismiss();
                }
                if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_PROFILE")){

                    ((MuseumSingleton) getApplication()).loadData(getApplicationContext());
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("reload", true);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }else{
                //if showErrorDialog returned a dialog, shows the dialog and removes the loading dialog
                errorDialog.show();
                loadingDialog.dismiss();
            }
        }else{
            //if there are no extra keys it means that an unknown error occurred
            Dialog errorDialog = DialogHelper.showGenericErrorDialog(this);
            errorDialog.show();
            loadingDialog.dismiss();
        }
    }
}
