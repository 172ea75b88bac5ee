/*
 * Profile of the logged-in user, started from Act_home with the "user" extra (UserProfile). It
 * shows the name, surname, email and photo, and leads to Act_settings or logs out. Logging out
 * clears the stored user data and closes the screen.
 */
package com.soltelio.artplacemuseum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.UserProfile;
import app.transform.CircleTransform;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.squareup.picasso.Picasso;

public class Act_profile extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageView photoImage;
    private TextView nameText;
    private TextView emailText;
    private TextView settingsText;
    private TextView logoutText;
    private UserProfile user;

    @Override
    public void onClick(View view) {
        if (view.getId() == settingsText.getId()) {
            startActivity(new Intent(Act_profile.this, Act_settings.class));
        }

        if (view.getId() == logoutText.getId()) {
            // No Google client is held here, so none is disconnected.
            AppUtils.clearUserData(getApplicationContext(), null);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_profile);

        toolbar = findViewById(R.id.profile_toolbar);
        photoImage = findViewById(R.id.profile_img_photo);
        nameText = findViewById(R.id.profile_txt_name);
        emailText = findViewById(R.id.profile_txt_email);
        settingsText = findViewById(R.id.profile_txt_settings);
        logoutText = findViewById(R.id.profile_txt_logout);

        settingsText.setOnClickListener(this);
        logoutText.setOnClickListener(this);

        // Act_home passes null until its profile broadcast has arrived; the cached user is used then.
        user = (UserProfile) getIntent().getSerializableExtra("user");
        if (user == null)
            user = AppUtils.loadUser(getApplicationContext());

        if (user != null) {
            nameText.setText(user.getName() + " " + user.getLastName());
            emailText.setText(user.getEmail());
            if (user.getImageUrl() != null && user.getImageUrl().length() != 0)
                Picasso.get()
                        .load(user.getImageUrl())
                        .transform(new CircleTransform())
                        .into(photoImage);
        }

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
}
