/*
 * Changes the password. The new password must be at least 8 characters long; then
 * ChangePasswordTask runs with the old and new values while an indeterminate progress dialog
 * shows. A receiver is registered in each onResume, replacing the earlier one, and is removed only
 * in onDestroy. handlePasswordResult turns the broadcast either into an error dialog, which leaves
 * the screen open for another try, or into a success toast that closes the screen.
 */
package com.soltelio.artplacemuseum.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.museum.task.ChangePasswordTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;

/**
 * Screen for changing the password. The task reports back through the ACTION_CHANGE_PASSWORD
 * broadcast, which reaches this screen until it is destroyed, also while it is paused.
 */
public class Act_change_password extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced on each resume and unregistered in onDestroy.
     */
    private BroadcastReceiver passwordReceiver;
    private Toolbar toolbar;
    private Button confirmButton;
    private EditText oldPasswordField, newPasswordField;
    /**
     * Built once in onCreate and reused for every attempt.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        if (v.getId() == confirmButton.getId()) {
            // Only the new password's length is checked here: 7 characters are refused and 8 go
            // through, while the old password may even be empty.
            if (newPasswordField.getText().toString().length() < 8)
                Toast.makeText(getApplicationContext(), R.string.new_password_must_be_8, Toast.LENGTH_LONG).show();
            else {
                String oldPass = oldPasswordField.getText().toString();
                String newPass = newPasswordField.getText().toString();
                // The task gets the application context and application object, not this activity.
                ChangePasswordTask passwordTask = new ChangePasswordTask(getApplicationContext(), getApplication(), oldPass, newPass);
                passwordTask.execute();
                // The progress dialog is dismissed only by handlePasswordResult.
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_change_password);
        toolbar = (Toolbar) findViewById(R.id.change_password_toolbar);
        oldPasswordField = (EditText) findViewById(R.id.change_password_old);
        newPasswordField = (EditText) findViewById(R.id.change_password_new);
        confirmButton = (Button) findViewById(R.id.change_password_btn_confirm);
        confirmButton.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered by the latest onResume.
        unregisterReceiver(passwordReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Receiver; the one from an earlier resume is replaced
        if (passwordReceiver != null) unregisterReceiver(passwordReceiver);
        IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_CHANGE_PASSWORD");
        passwordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handlePasswordResult(intent);
            }
        };
        try {
            // A failed registration is ignored.
            ContextCompat.registerReceiver(this, passwordReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
        }
        super.onResume();
    }

    public void handlePasswordResult(Intent intent) {
        Bundle b = intent.getExtras();
        // Each outcome below dismisses the progress dialog before returning or finishing.
        if (b == null) {
            DialogHelper.showGenericErrorDialog(this).show();
            progressDialog.dismiss();
            return;
        }

        // A dialog from showErrorDialog marks a failed change; the screen stays open so the fields
        // can be edited and sent again.
        Dialog dialog = DialogHelper.showErrorDialog(Act_change_password.this, b.getInt("result"), b.getString("error"));
        if (dialog != null) {
            dialog.show();
            progressDialog.dismiss();
        } else {
            String action = intent.getAction();
            if (action.equals("com.soltelio.artplacemuseum.ACTION_CHANGE_PASSWORD")) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.password_changed_successfuly, Toast.LENGTH_LONG).show();
                // On success the screen closes right after the toast is queued.
                finish();
            }
        }
    }
}
