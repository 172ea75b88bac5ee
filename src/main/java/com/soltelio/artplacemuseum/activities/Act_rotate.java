/*
 * Shows an image passed as the "uri" extra and lets the user rotate it in 90-degree steps. On OK,
 * the rotated picture is written as a JPEG into a cache file, and the caller gets that file's Uri
 * as the "outputUri" string extra. rotationDegrees is the shared state: applyRotation reads it for
 * the preview, and saveRotatedImage applies it again to a freshly decoded bitmap. Cancel, or a
 * failed save, ends with RESULT_CANCELED.
 */
package com.soltelio.artplacemuseum.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.soltelio.artplacemuseum.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Act_rotate extends AppCompatActivity implements View.OnClickListener {

  private ImageView imageView, rotateButton;

  private Button cancelButton, okButton;

  /**
   * The current angle, used for both the on-screen preview and the saved file.
   */
  private int rotationDegrees = 0;

  private Uri sourceUri,outputUri;

  @Override
  public void finish() {
	super.finish();
  }

  @Override
  public void onClick(View v) {

	if (v.getId() == cancelButton.getId()) {
	  setResult(Activity.RESULT_CANCELED, new Intent());
	  finish();
	}

	if (v.getId() == okButton.getId()) {

	  // The same cache file name that saveRotatedImage writes, so the Uri built here points at the
	  // saved image.
	  File outputFile = new File(getCacheDir(),"redimensioned");

	  outputUri = FileProvider.getUriForFile(
			  getApplicationContext(),
			  getPackageName() + ".provider",
			  outputFile
	  );

	  // A failed save returns a cancel, as the cancel button does, instead of a missing or stale file.
	  if (!saveRotatedImage()) {
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
		return;
	  }

	  Intent result = new Intent();

	  result.putExtra("outputUri",outputUri.toString());

	  setResult(Activity.RESULT_OK,result);

	  finish();
	}

	if (v.getId() == rotateButton.getId()) {

	  // The angle cycles 0, 90, 180, 270 and back to 0, so it stays within one turn.
	  if (rotationDegrees == 270) {
		rotationDegrees = 0;
	  } else {
		rotationDegrees += 90;
	  }

	  applyRotation();
	}
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.act_rotate);

	// Imagem para Rodar
	Bundle extras = getIntent().getExtras();

	// Without extras the layout is shown, but no listeners are attached and no image is loaded.
	if (extras == null) return;

	final String uriExtra = extras.getString("uri");

	cancelButton = findViewById(R.id.rotate_img_cancel);
	okButton = findViewById(R.id.rotate_img_ok);
	rotateButton = findViewById(R.id.rotate_img_rotate);
	imageView = findViewById(R.id.rotate_img_image);

	// Clicks
	cancelButton.setOnClickListener(this);
	okButton.setOnClickListener(this);
	rotateButton.setOnClickListener(this);

	imageView.setScaleType(ImageView.ScaleType.MATRIX);

	sourceUri = Uri.parse(uriExtra);

	imageView.setImageURI(sourceUri);

	ViewTreeObserver vto = imageView.getViewTreeObserver();

	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	  @Override
	  @SuppressLint("NewApi")
	  public void onGlobalLayout() {
		// Runs after the first layout, when the drawable has bounds, so the matrix branch has a
		// real size to pivot on; the listener then removes itself and does not run again.
		applyRotation();

		// Remover o listener
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		  imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
		  imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	  }
	});
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	return super.onOptionsItemSelected(item);
  }

  @SuppressLint("NewApi")
  public void applyRotation() {

	// rotationDegrees -> {0,90,180,270}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	  imageView.setRotation(rotationDegrees);
	} else {

	  // Trabalhar a View
	  Matrix matrix = new Matrix();

	  // The pivot is the drawable's centre; for example, a 400x300 drawable rotates about
	  // (200,150).
	  int viewWidth = imageView.getDrawable().getBounds().width();
	  int viewHeight = imageView.getDrawable().getBounds().height();

	  int pivotX = viewWidth / 2,
			  pivotY = viewHeight / 2;

	  // Valores
	  matrix.postRotate(rotationDegrees, pivotX, pivotY);

	  // Aplicar
	  imageView.setImageMatrix(matrix);
	}
  }

  public boolean saveRotatedImage() {

	Matrix matrix = new Matrix();

	// Rodar de acordo com o valor actual da imagem
	matrix.postRotate(rotationDegrees);

	// Reduzir a memória necesária
	BitmapFactory.Options options = new BitmapFactory.Options();

	options.inSampleSize = 1;

	// Each failed attempt raises inSampleSize by one so a smaller bitmap is decoded, for at most
	// eight tries, after which false is returned.
	while (options.inSampleSize <= 8) {
	  try {
		// Bitmap original
		Bitmap originalBitmap;
		try (InputStream in = getApplicationContext().getContentResolver().openInputStream(sourceUri)) {
		  originalBitmap = BitmapFactory.decodeStream(in, null, options);
		}

		// The rotation is applied to the decoded pixels here, because the preview only rotated the
		// view.
		Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

		try (FileOutputStream fOut = new FileOutputStream(new File(Act_rotate.this.getCacheDir(),"redimensioned"))) {

		  // Qualidade 80%
		  rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		}

		// Free some memory
		originalBitmap.recycle();
		// Both bitmaps are recycled only after the JPEG has been written.
		rotatedBitmap.recycle();

		// Limpar lixo
		System.gc();

		return true;

	  } catch (IOException e) {
		e.printStackTrace();
	  } catch (OutOfMemoryError e) {
		e.printStackTrace();
	  }

	  options.inSampleSize++;
	}

	return false;
  }
}
