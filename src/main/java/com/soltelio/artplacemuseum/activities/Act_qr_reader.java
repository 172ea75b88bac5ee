/*
 * Ticket code entry, started by AppUtils.showBuyTicketDialog for a result. The camera scan is
 * stood in for by a text field: the code is typed, or handed in through the "code" extra, and
 * confirm returns it as the "code" extra with RESULT_OK.
 */
package com.soltelio.artplacemuseum.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltelio.artplacemuseum.R;

public class Act_qr_reader extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EditText codeEdit;
    private Button confirmButton;

    @Override
    public void onClick(View view) {
        if (view.getId() == confirmButton.getId()) {
            String code = codeEdit.getText().toString();
            // An empty field returns nothing to read.
            if (code.length() == 0)
                return;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", code);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_qr_reader);

        toolbar = findViewById(R.id.qr_reader_toolbar);
        codeEdit = findViewById(R.id.qr_reader_edt_code);
        confirmButton = findViewById(R.id.qr_reader_btn_confirm);

        // A code handed in by the caller fills the field.
        String code = getIntent().getStringExtra("code");
        if (code != null)
            codeEdit.setText(code);

        confirmButton.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
