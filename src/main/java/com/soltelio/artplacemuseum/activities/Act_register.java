/*
 * Collects a new user's profile (names, email, password, city, birth date, gender and a square
 * profile photo), validates it and starts a RegisterTask, then reacts to broadcasts for the
 * outcome. The photo comes from the camera or the gallery through onActivityResult, is cropped to
 * a square and shown as a circle. Its Uri, the gender string and the birth date in seconds are the
 * shared state that submitRegistration reads. A receiver registered in onResume and unregistered
 * in onPause sends both the register and login actions to handleBroadcast, which turns a
 * successful registration into an AuthenticationTask and closes this screen and Act_login once
 * login completes.
 */
package com.soltelio.artplacemuseum.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.appcompat.view.ContextThemeWrapper;

import app.museum.task.AuthenticationTask;
import app.museum.task.RegisterTask;
import app.transform.CircleTransform;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;

public class Act_register extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

  private Toolbar toolbar;
  private ImageView photoImage;
  private ImageView photoPlusImage;
  private RelativeLayout photoLayout;

  private EditText nameEdit;
  private EditText surnameEdit;
  private EditText emailEdit;
  private EditText passwordEdit;
  private EditText confirmPasswordEdit;
  private EditText cityEdit;
  private TextView termsText;
  private TextView birthdateText;
  private Button confirmButton;
  private Button maleButton;
  private Button femaleButton;
  /**
   * Sent as-is to RegisterTask; only "M" and "F" are ever assigned, and "M" holds until a gender
   * button is pressed.
   */
  private String gender = "M";

  /**
   * Date fed back to the picker so it reopens on the last choice, or on today before any pick; the
   * month is zero-based, as Calendar and DatePicker use it.
   */
  private int birthYear, birthMonth, birthDay;
  /**
   * Birth date as Unix seconds, set in onDateSet; -1 means no date was picked and makes
   * submitRegistration stop with the birth date error.
   */
  private long birthdateSeconds = -1;

  private MixpanelAPI mixpanel;

  /**
   * Shown once a RegisterTask starts and dismissed by handleBroadcast on an error or after login.
   */
  private LoadingDialog progressDialog;

  // Upload dos dados
  private BroadcastReceiver receiver;

  // Fotografia
  private Uri photoUri;
  /**
   * Camera output target created in launchCamera; it must still be set in onActivityResult, which
   * rebuilds the same provider Uri from it.
   */
  private File photoFile;

  private void launchGalleryPicker() {
	// API abaixo de KitKat
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

	  Intent galleryIntent = new Intent();

	  galleryIntent.setType("image/jpeg");
	  galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	  // Request code 99 is matched in onActivityResult as the gallery result.
	  startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.gallery)), 99);
	  overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	} else { // API KitKat para cima

	  Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

	  startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.gallery)), 99);
	  overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
  }

  private void launchCamera() {
	// Objectivo da Intent
	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	if (intent.resolveActivity(getPackageManager()) != null) { // Camara

	  // If no file can be created, the camera is simply not started.
	  photoFile = DisplayUtils.createImageFile(); // FILE

	  if (photoFile != null) {

		// This authority must match the one used again in onActivityResult, so both calls resolve
		// the same file.
		Uri uri_file = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoFile); // URI

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_file); // Guardar no URI

		// Request code 89 marks the camera result; the picture is written to photoFile rather than
		// returned in the result Intent.
		startActivityForResult(intent, 89);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	  }
	}
  }

  // Resposta da Broadcast
  public void handleBroadcast(Intent intent) {
	Bundle bundle = intent.getExtras();

	// Processar a intent
	if (bundle != null) {

	  // Ver se existe código
	  Dialog dialog = DialogHelper.showErrorDialog(Act_register.this, bundle.getInt("result"), bundle.getString("error"));

	  // Acção da App

	  if (dialog == null) {

		final String action = intent.getAction();

		if (action.equals("com.soltelio.artplacemuseum.ACTION_REGISTER")) { // Autenticar o utilizador

		  // Registration succeeded, so the same email and password are used to log in; the result
		  // comes back later as the login action on this same receiver.
		  AuthenticationTask task = new AuthenticationTask(
				  getApplicationContext(),
				  getApplication(),
				  emailEdit.getText().toString(),
				  passwordEdit.getText().toString()
		  );

		  task.execute();
		}

		// Autenticação completa
		if (action.equals("com.soltelio.artplacemuseum.ACTION_LOGIN")) {

		  // Fechar o Act_login
		  if (Act_login.currentActivity != null) {
			// Act_login is finished first so that closing this screen does not return the user to
			// the login screen.
			Act_login.currentActivity.finish();
		  }

		  progressDialog.dismiss();

		  // Ir para a activity 'seguinte'
		  finish();
		}

	  } else {

		dialog.show();
		progressDialog.dismiss();
	  }

	} else { // Erro genérico

	  // An Intent without extras cannot say what failed, so only a generic error is shown.
	  Dialog dialog = DialogHelper.showGenericErrorDialog(Act_register.this);

	  dialog.show();
	  progressDialog.dismiss();
	}
  }

  // Alert Dialog com a opção de escolher imagem
  public void showImageSourceDialog() {

	// Builder
	AlertDialog.Builder builder;

	builder = new AlertDialog.Builder(this);

	// The positive button opens the camera and the negative one the gallery; both results come
	// back through onActivityResult.
	builder.setMessage(R.string.choose_image).setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		launchCamera();
		dialog.dismiss();
	  }
	}).setNegativeButton(R.string.gallery, new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		launchGalleryPicker();
		dialog.dismiss();
	  }
	});

	// Mostrar dialog
	builder.show();
  }

  public void showErrorDialog(int message) {

	// Builder
	AlertDialog.Builder builder;

	builder = new AlertDialog.Builder(this);

	builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	  }
	});

	// Mostrar dialog
	builder.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	if (requestCode == 89) { // CAMERA RESULT

	  if (resultCode == RESULT_OK) {

		if (photoFile != null) { // Ficheiro output

		  // URI
		  Uri output = FileProvider.getUriForFile(
				  getApplicationContext(),
				  getPackageName() + ".provider",
				  photoFile
		  );

		  // The captured file is cropped to a square, and that new Uri is what RegisterTask
		  // uploads; the cross icon shows that the next tap clears the photo through resetPhoto.
		  photoUri = AppUtils.cropToSquareFile(getApplicationContext(), output);

		  photoPlusImage.setImageResource(R.drawable.cross);

		  Picasso.get()
				  .load(photoUri)
				  .transform(new CircleTransform())
				  .into(photoImage);
		}
	  }

	} else if (requestCode == 99) { // GALLERY RESULT

	  if (resultCode == RESULT_OK) {

		Uri input = data.getData(); // URI
		// A gallery pick is cropped the same way as a camera shot.
		photoUri = AppUtils.cropToSquareFile(getApplicationContext(), input);

		photoPlusImage.setImageResource(R.drawable.cross);

		Picasso.get()
				.load(photoUri)
				.transform(new CircleTransform())
				.into(photoImage);
	  }
	}

	super.onActivityResult(requestCode, resultCode, data);
  }

  // Click Listener
  @Override
  public void onClick(View view) {

	// Reapplied after each background swap, since a new background drawable can change a view's
	// padding.
	int padding = getResources().getDimensionPixelOffset(R.dimen.padding_x_small);

	/// PHOTO ///
	if (view.getId() == photoImage.getId()) {

	  // Below API 33 the storage permission is checked; from 33 on, the media-image permission is
	  // checked and, if it is missing, requested with code 355.
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Api Level < 33

		// Permissões
		if (DisplayUtils.hasPermission(Act_register.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		  // When a photo is already set, a tap clears it instead of choosing another.
		  if (photoUri == null) {
			showImageSourceDialog();
		  } else {
			resetPhoto();
		  }

		} else {
		  // Without the permission on older releases, the source dialog still opens, so this path
		  // always picks a new image.
		  showImageSourceDialog();
		}

	  } else {

		// Permissões
		if (DisplayUtils.hasPermission(Act_register.this, Manifest.permission.READ_MEDIA_IMAGES)) {

		  if (photoUri == null) {
			showImageSourceDialog();
		  } else {
			resetPhoto();
		  }

		} else {
		  // The tap resumes in onRequestPermissionsResult with code 355, which repeats the
		  // choose-or-clear decision.
		  DisplayUtils.requestPermissions(Act_register.this,
				  new String[]{Manifest.permission.READ_MEDIA_IMAGES},
				  355
		  );
		}

	  }
	}

	/// DATE ///
	if (view.getId() == birthdateText.getId()) {

	  // On devices that DisplayUtils flags, the picker is wrapped in a Holo light dialog theme;
	  // otherwise an app style is used from Lollipop up and the default theme below it.
	  if (DisplayUtils.isSamsungLegacyDevice()) {

		Context dialog_context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
		DatePickerDialog dialog = new DatePickerDialog(dialog_context, this, birthYear, birthMonth, birthDay);

		dialog.show();
	  }
	  // API a partir do Lollipop
	  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

		DatePickerDialog dialog = new DatePickerDialog(
				this,
				R.style.AppCompatAlertDialogStyle,
				this,
				birthYear,
				birthMonth,
				birthDay
		);

		dialog.show();
	  }
	  else {

		DatePickerDialog dialog = new DatePickerDialog(this, this, birthYear, birthMonth, birthDay);

		dialog.show();
	  }
	}

	/// GENDER ///
	if (view.getId() == maleButton.getId()) {
	  // The chosen button gets the solid white background and black text, and the other one the
	  // outlined style and white text.
	  gender = "M";

	  maleButton.setBackgroundResource(R.drawable.c_button_solid_white);

	  // Texto
	  maleButton.setTextColor(getResources().getColor(R.color.black));

	  // Facebook style
	  femaleButton.setBackgroundResource(R.drawable.c_button_white_facebook);

	  // Texto
	  femaleButton.setTextColor(getResources().getColor(R.color.white));

	  maleButton.setPadding(padding, padding, padding, padding);
	  femaleButton.setPadding(padding, padding, padding, padding);
	}

	if (view.getId() == femaleButton.getId()) {
	  gender = "F";

	  femaleButton.setBackgroundResource(R.drawable.c_button_solid_white);

	  // Texto
	  femaleButton.setTextColor(getResources().getColor(R.color.black));

	  // Facebook style
	  maleButton.setBackgroundResource(R.drawable.c_button_white_facebook);

	  // Texto
	  maleButton.setTextColor(getResources().getColor(R.color.white));

	  maleButton.setPadding(padding, padding, padding, padding);
	  femaleButton.setPadding(padding, padding, padding, padding);
	}

	/// CONFIRM ///
	if (view.getId() == confirmButton.getId()) {
	  // Validation and the task start happen there; the outcome returns through handleBroadcast.
	  submitRegistration();
	}
  }

  // OnCreate
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.act_register);

	toolbar = findViewById(R.id.register_toolbar);
	photoLayout = findViewById(R.id.register_layout_photo);
	photoImage = findViewById(R.id.register_img_photo);
	photoPlusImage = findViewById(R.id.register_img_photo_plus);
	nameEdit = findViewById(R.id.register_edt_name);
	emailEdit = findViewById(R.id.register_edt_email);
	passwordEdit = findViewById(R.id.register_edt_password);
	surnameEdit = findViewById(R.id.register_edt_surname);
	confirmPasswordEdit = findViewById(R.id.register_edt_confirm_password);
	cityEdit = findViewById(R.id.register_edt_city);
	birthdateText = findViewById(R.id.register_txt_birthdate);
	termsText = findViewById(R.id.register_txt_terms);
	confirmButton = findViewById(R.id.register_btn_confirm);
	maleButton = findViewById(R.id.register_btn_gender_male);
	femaleButton = findViewById(R.id.register_btn_gender_female);

	// Medidas do ecrã
	int width = DisplayUtils.getScreenWidth(getApplicationContext());

	// The photo frame is a square a quarter of the screen wide, centred with medium margins; for
	// example, a 1080 px wide screen gives a 270 px square.
	int photo_size = width / 4;

	int padding = getResources().getDimensionPixelOffset(R.dimen.padding_medium);

	LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(photo_size, photo_size);

	// Alinhar
	ll_params.gravity = Gravity.CENTER_HORIZONTAL;

	ll_params.setMargins(padding, padding, padding, padding);

	// Redimensionar a foto de perfil
	photoLayout.setLayoutParams(ll_params);

	// Data
	Calendar calendar = Calendar.getInstance();

	// The birth fields start at today's date, so the first picker opens on the current day;
	// birthdateSeconds stays -1 until a date is picked.
	birthYear = calendar.get(Calendar.YEAR);
	birthMonth = calendar.get(Calendar.MONTH);
	birthDay = calendar.get(Calendar.DAY_OF_MONTH);

	confirmButton.setOnClickListener(this);
	photoImage.setOnClickListener(this);
	birthdateText.setOnClickListener(this);
	maleButton.setOnClickListener(this);
	femaleButton.setOnClickListener(this);

	// LinkMovementMethod makes the links in the HTML terms text clickable.
	termsText.setMovementMethod(LinkMovementMethod.getInstance());
	termsText.setText(Html.fromHtml(getResources().getString(R.string.accept_terms)));

	progressDialog = new LoadingDialog(Act_register.this);

	// Toolbar
	setSupportActionBar(toolbar);

	// Botão 'Back'
	getSupportActionBar().setHomeButtonEnabled(true);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// Título
	getSupportActionBar().setDisplayShowTitleEnabled(false);

	// Facebook style

	padding = getResources().getDimensionPixelOffset(R.dimen.padding_x_small);

	// This starting padding matches what onClick reapplies after each gender style change.
	maleButton.setPadding(padding, padding, padding, padding);
	femaleButton.setPadding(padding, padding, padding, padding);

	// Mixpanel
	mixpanel = AppUtils.initMixpanel(Act_register.this, getString(R.string.mixpanel_register));
  }

  // Utilizador seleccionou uma data
  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
	// Dois dígitos
	DecimalFormat formatter = new DecimalFormat("00");

	// Guardar a data seleccionada
	birthDay = day;
	birthMonth = month;
	birthYear = year;

	// Calendario com a data seleccionada
	Calendar cal = Calendar.getInstance();

	// Calendar.getInstance keeps the current time of day, so only the year, month and day change,
	// and the stored seconds include the time at which the pick was made.
	cal.set(birthYear, birthMonth, birthDay);

	birthdateText.setTextColor(getResources().getColor(R.color.white));

	// Mostrar o dia seleccionado
	String formatted_day = formatter.format(birthDay) + "/" + formatter.format(birthMonth + 1) + "/" + birthYear;

	// The month is zero-based, so one is added for display: picking 5 March 1990 gives month 2 and
	// the text "05/03/1990".
	birthdateText.setText(formatted_day);

	// Dividing the milliseconds by 1000 drops the sub-second part, leaving whole seconds for
	// RegisterTask.
	birthdateSeconds = cal.getTimeInMillis() / 1000; // Timestamp em segundos
  }

  // OnDestroy
  @Override
  public void onDestroy() {
	if (mixpanel != null) {
	  // Sends queued Mixpanel events before the activity goes away.
	  mixpanel.flush();
	}

	super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	// Voltar atrás
	if (item.getItemId() == android.R.id.home) {
	  finish();
	}

	// Returns true for every item, not only home, so no item falls through to the default
	// handling.
	return true;
  }

  @Override
  protected void onPause() {
	// Paired with the registration in onResume, so broadcasts are handled only while this screen
	// is in the foreground.
	unregisterReceiver(receiver);

	super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	if (requestCode == 355) {

	  // An empty result array is treated the same as a denial.
	  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permissão foi dada

		if (photoUri == null) {
		  showImageSourceDialog();
		} else {
		  resetPhoto();
		}

	  } else {
		DisplayUtils.showAlert(
				Act_register.this,
				getString(R.string.need_accept_permission_download)
		);
	  }
	}
  }

  @Override
  protected void onResume() {
	//Filter de Registo
	IntentFilter filter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_REGISTER");

	// Outras intenções
	filter.addAction("com.soltelio.artplacemuseum.ACTION_LOGIN");

	// Broadcast
	receiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// Both actions go to handleBroadcast, which tells them apart by the Intent action.
		handleBroadcast(intent);
	  }
	};

	try { // Registar o receiver
	  registerReceiver(receiver, filter);
	} catch (IllegalArgumentException e) {
	}

	// Tracking
	AppUtils.logScreenView(Act_register.this, getString(R.string.analytics_act_register));

	super.onResume();
  }

  // Repor a fotografia default
  public void resetPhoto() {
	photoImage.setImageResource(R.drawable.img_upload_photo);
	photoPlusImage.setImageResource(R.drawable.plus);

	// Clearing the Uri makes the next photo tap open the source dialog, and makes
	// submitRegistration reject the form until a new photo is chosen.
	photoUri = null;
  }

  public void submitRegistration() {
	// Validações
	String name = nameEdit.getText().toString();
	// The fields are checked in order (names, email, password, confirmation, date, city, photo)
	// and only the first failure is reported; lengths are not trimmed, so text made only of spaces
	// passes.
	String surname = surnameEdit.getText().toString();
	String email = emailEdit.getText().toString();
	String password = passwordEdit.getText().toString();
	String confirm_password = confirmPasswordEdit.getText().toString();
	String city = cityEdit.getText().toString();

	// NOME e APELIDO
	if (name.length() != 0 && surname.length() != 0) {

	  // EMAIL
	  if (email.length() != 0) {

		// PASSWORD
		if (password.length() != 0) {

		  // CONFIRMAR PASSWORD
		  if (password.equals(confirm_password)) { // igual

			// DATE
			if (birthdateSeconds != -1) {

			  // CITY
			  if (city.length() != 0) {

				// PHOTO
				if (photoUri != null) {

				  // All checks passed: the task uploads the fields and the cropped photo, and its
				  // outcome arrives as the register action broadcast.
				  RegisterTask registerTask = new RegisterTask(
						  getApplicationContext(),
						  getApplication(),
						  name,
						  surname,
						  email,
						  password,
						  city,
						  gender,
						  birthdateSeconds,
						  photoUri
				  );

				  registerTask.execute();
				  // The dialog stays up until handleBroadcast dismisses it on an error or after
				  // login.
				  progressDialog.show();
				} else {

				  // Photo
				  showErrorDialog(R.string.error_register_photo);
				}

			  } else {

				// CITY
				showErrorDialog(R.string.error_register_no_city);
			  }
			} else {

			  // DATE
			  showErrorDialog(R.string.error_register_no_birthdate);
			}

		  } else { // Confirmar password

			// Passwords não iguais
			showErrorDialog(R.string.error_register_password_confirm);
		  }
		} else { // Password

		  // PASSWORD
		  showErrorDialog(R.string.error_register_password);
		}
	  } else { // Email

		// EMAIL
		showErrorDialog(R.string.error_register_email);
	  }
	} else {

	  // NOME
	  showErrorDialog(R.string.error_register_username);
	}
  }
}
